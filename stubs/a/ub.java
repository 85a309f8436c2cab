// Stand-in for R8's renamed kotlinx.coroutines.Dispatchers.Default; hands on to kotlinx-coroutines.
package a;

import kotlinx.coroutines.Dispatchers;

public final class ub {
    public static final va a_3 = new va(Dispatchers.getDefault());
}
