/*
 * Records release as a flag that only code in the same module, such as Handles, can set.
 * LatestValue overwrites its value on each post, so only the most recent one survives.
 */
package ca

/** A handle that can be released once it is no longer needed. */
class ReleasableHandle {
    var released = false
        internal set
}

/** Operations on [ReleasableHandle] handles. */
object Handles {
    /** Releases [handle]. */
    @JvmStatic
    fun release(handle: ReleasableHandle) { handle.released = true }
}

/** Takes the values posted to it and keeps the latest. */
class LatestValue {
    var latest: da.PostedValue? = null
        private set

    fun post(value: da.PostedValue?) { latest = value }
}
