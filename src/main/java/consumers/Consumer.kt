/*
 * Declared as a fun interface, so a lambda can implement it directly.
 */
package consumers

/** Takes values one at a time. */
fun interface Consumer {
    fun accept(value: Any?)
}
