/*
 * Wraps a Kotlin function so callers can pass a value through accept.
 */
package n0

/** A consumer: accept(value) performs its action with the value. */
class ValueConsumer(private val action: (Any?) -> Unit) {
    fun accept(value: Any?) = action(value)
}
