// Stand-in for R8's renamed kotlin.collections.ArraysKt members; hands on to kotlin-stdlib.
package a;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class m3 {
    /** joinToString(separator, transform = ...); the int is the Kotlin default-argument mask */
    public static String M(byte[] bytes, CharSequence separator, Function1<? super Byte, ? extends CharSequence> transform, int mask) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }

    /** asList */
    public static <T> List<T> N(T[] array) {
        return ArraysKt.asList(array);
    }

    /** copyOfRange */
    public static byte[] L(byte[] bytes, int fromIndex, int toIndex) {
        return ArraysKt.copyOfRange(bytes, fromIndex, toIndex);
    }
}
