// Stand-in for R8's renamed kotlinx.coroutines.Job.Key.
package a;

import kotlinx.coroutines.Job;

public final class l2 {
    public static final l2 i = new l2();
    final Job.Key key = Job.Key;
}
