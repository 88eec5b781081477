package i4

/** Argument checks. */
object w_2 {
    /** [value], which must not be null. */
    fun <T> g(value: T?): T = value ?: throw NullPointerException()
}
