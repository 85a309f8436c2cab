// Stand-in for R8's renamed kotlinx.coroutines.CoroutineDispatcher as MainActivity holds it: a
// coroutine context element of kotlinx-coroutines.
package a;

import kotlin.coroutines.CoroutineContext;

public class va {
    final CoroutineContext context;

    va(CoroutineContext context) {
        this.context = context;
    }
}
