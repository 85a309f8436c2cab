// Stand-in for R8's renamed kotlin.jvm.internal.Intrinsics.stringPlus; hands on to kotlin-stdlib.
package a;

import kotlin.jvm.internal.Intrinsics;

public final class xr {
    /** stringPlus */
    public static String e(String first, Object second) {
        return Intrinsics.stringPlus(first, second);
    }
}
