// Stand-in for R8's renamed kotlin.io.FilesKt members (UTF-8 defaults); hands on to kotlin-stdlib.
package a;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class oa {
    /** readBytes */
    public static byte[] D(File file) {
        return FilesKt.readBytes(file);
    }

    /** readText */
    public static String F(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    /** writeText */
    public static void N(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
