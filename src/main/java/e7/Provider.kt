/*
 * A single-method provider interface that both Kotlin and Java lambdas can implement.
 */
package e7

/** Provides an instance when asked. */
fun interface Provider {
    fun get(): Any?
}
