// Stand-in for R8's renamed kotlinx.coroutines.Job; hands on to kotlinx-coroutines.
package a;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public final class lk {
    private final Job job;

    lk(Job job) {
        this.job = job;
    }

    /** cancel */
    public void b(CancellationException cause) {
        job.cancel(cause);
    }
}
