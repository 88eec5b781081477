package e7

/** Provides an instance when asked. */
fun interface b_2 {
    fun get(): Any?
}
