/*
 * Appends a callback to the set's list, so adding the same one twice keeps both entries.
 */
package support

import pipeline.CallbackSet

/** Adds capture callbacks to a [CallbackSet]. */
object CallbackSets {
    @JvmStatic
    fun add(set: CallbackSet, callback: Any) {
        set.callbacks.add(callback)
    }
}
