// Stand-in for R8's renamed kotlin.text.Charsets; hands on to kotlin-stdlib.
package a;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class q5 {
    public static final Charset a_3 = Charsets.UTF_8;
}
