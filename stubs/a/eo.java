// Stand-in for R8's renamed kotlin.collections.MapsKt.mapOf; hands on to kotlin-stdlib.
package a;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class eo {
    /** mapOf */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> V(wq[] pairs) {
        Pair<String, Object>[] kotlinPairs = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            kotlinPairs[i] = (Pair<String, Object>) (Pair<?, ?>) pairs[i].pair;
        }
        return MapsKt.mapOf(kotlinPairs);
    }
}
