// Stand-in for R8's renamed kotlin.text.StringsKt members; hands on to kotlin-stdlib.
package a;

import kotlin.text.StringsKt;

public final class ty {
    /** isBlank */
    public static boolean P(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** trim */
    public static CharSequence S(CharSequence text) {
        return StringsKt.trim(text);
    }
}
