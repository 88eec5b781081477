package ca

/** A handle that can be released once it is no longer needed. */
class d0_2 {
    var released = false
        internal set
}

/** Operations on [d0_2] handles. */
object h0_2 {
    /** Releases [handle]. */
    @JvmStatic
    fun e(handle: d0_2) { handle.released = true }
}

/** Takes the values posted to it and keeps the latest. */
class n_2 {
    var latest: da.e_2? = null
        private set

    fun B(value: da.e_2?) { latest = value }
}
