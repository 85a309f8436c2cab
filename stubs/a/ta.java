// Stand-in for R8's renamed kotlinx.coroutines.Dispatchers.IO; hands on to kotlinx-coroutines.
package a;

import kotlinx.coroutines.Dispatchers;

public final class ta {
    public static final va f = new va(Dispatchers.getIO());
}
