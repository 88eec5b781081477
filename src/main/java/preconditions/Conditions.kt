/*
 * Throws IllegalStateException or IllegalArgumentException with the message when the condition is
 * false; the message comes first in the parameter list.
 */
package preconditions

/** State and argument checks that throw with the given message. */
object Conditions {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}
