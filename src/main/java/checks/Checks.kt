/*
 * Precondition helpers. checkNotNull throws NullPointerException, checkNotEmpty throws
 * IllegalArgumentException for a null or empty string, and the state check delegates to
 * Conditions.
 */
package checks

import preconditions.Conditions

/** Argument checks that throw at once. */
object Preconditions {
    @JvmStatic
    fun checkNotNull(value: Any?) {
        if (value == null) throw NullPointerException("null reference")
    }

    @JvmStatic
    fun checkNotEmpty(value: String?) {
        require(!value.isNullOrEmpty()) { "Given String is empty or null" }
    }
}

typealias NullChecks = Preconditions

/** State checks that throw IllegalStateException. */
object StateChecks {
    @JvmStatic
    fun check(message: String, condition: Boolean) = Conditions.checkState(message, condition)
}
