// Stand-in for R8's renamed kotlinx.coroutines.CoroutineScopeKt and kotlin.io.CloseableKt members; each
// hands on to kotlinx-coroutines or kotlin-stdlib.
package a;

import java.io.Closeable;

import kotlin.io.CloseableKt;
import kotlinx.coroutines.CoroutineScopeKt;

public final class v00 {
    /** CoroutineScope(context) */
    public static o8 a(va context) {
        return new o8(CoroutineScopeKt.CoroutineScope(context.context).getCoroutineContext());
    }

    /** context + context */
    public static va x(va first, va second) {
        return new va(first.context.plus(second.context));
    }

    /** closeFinally */
    public static void e(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
