// Stand-in for R8's renamed kotlin.jvm.internal.Ref.IntRef: a mutable int captured by a lambda.
package a;

public final class cu {
    public int d;
}
