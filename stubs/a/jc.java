// Stand-in for R8's renamed kotlin.collections.EmptyList; hands on to kotlin-stdlib.
package a;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class jc {
    public static final List d = CollectionsKt.emptyList();
}
