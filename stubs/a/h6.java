// Stand-in for R8's renamed kotlin.collections.CollectionsKt.plus; hands on to kotlin-stdlib.
package a;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class h6 {
    /** plus */
    public static <T> List<T> P(Collection<? extends T> first, Iterable<? extends T> second) {
        return CollectionsKt.plus(first, second);
    }
}
