// Stand-in for R8's renamed kotlin.collections.CollectionsKt.collectionSizeOrDefault(10); hands on to
// kotlin-stdlib.
package a;

import kotlin.collections.CollectionsKt;

public final class j6 {
    /** collectionSizeOrDefault(10) */
    public static int L(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
