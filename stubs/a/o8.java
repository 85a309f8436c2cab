// Stand-in for R8's renamed kotlinx.coroutines.CoroutineScope: a scope of kotlinx-coroutines whose
// d() is its context and i(key) reads the context's Job.
package a;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class o8 implements CoroutineScope {
    private final CoroutineContext context;

    o8(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }

    /** coroutineContext: this scope stands for its own context */
    public o8 d() {
        return this;
    }

    /** coroutineContext[Job] */
    public lk i(l2 key) {
        Job job = context.get(key.key);
        return job == null ? null : new lk(job);
    }
}
