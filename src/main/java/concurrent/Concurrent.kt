/*
 * Value types that place each camera of a pair into one output, plus a processor that collects the
 * outputs it receives.
 */
package concurrent

import android.graphics.Rect

/** How one camera's frames go into a dual-camera output. */
class OutputConfig(val format: Int, val cropRect: Rect, val rotationDegrees: Int, val mirroring: Boolean)

/** Output of a dual-camera processor: the primary and secondary camera's configs. */
class DualOutputConfig(val primary: OutputConfig, val secondary: OutputConfig)

/** Dual-camera surface processor; keeps the outputs it is handed. */
class DualProcessor {
    /**
     * The list is untyped, and entries stay in the order they were added.
     */
    val outputs = ArrayList<Any?>()
}
