// Stand-in for R8's renamed kotlin.jvm.internal.Ref.ObjectRef: a mutable reference captured by a lambda.
package a;

public final class fu {
    public Object d;
}
