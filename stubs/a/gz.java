// Stand-in for R8's renamed kotlinx.coroutines.SupervisorJob(); hands on to kotlinx-coroutines.
package a;

import kotlinx.coroutines.SupervisorKt;

public final class gz extends va {
    public gz() {
        super(SupervisorKt.SupervisorJob(null));
    }
}
