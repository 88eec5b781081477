package i4

/** Argument checks. */
object Preconditions {
    /** [value], which must not be null. */
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}
