// Stand-in for R8's renamed kotlin.Pair, built from Java; eo.V hands it on as a kotlin.Pair.
package a;

import kotlin.Pair;

public final class wq {
    final Pair<Object, Object> pair;

    public wq(Object first, Object second) {
        this.pair = new Pair<>(first, second);
    }
}
