// Stand-in for R8's renamed main-dispatcher holder: a_3.h is Dispatchers.Main.immediate, handed on to
// kotlinx-coroutines-android.
package a;

import kotlinx.coroutines.Dispatchers;

public final class xn {
    public static final xn a_3 = new xn();
    public final va h = new va(Dispatchers.getMain().getImmediate());
}
