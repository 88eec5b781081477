// Stand-in for a Kotlin-internal mutable reference holder (a class the Kotlin library lacks).
package kotlin.jvm.internal;

/** Holds one object, as a captured mutable variable does. */
public final class r_2 {
    public Object a;
}
