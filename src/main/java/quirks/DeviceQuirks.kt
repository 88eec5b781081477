/*
 * Exposes one shared Quirks instance built over a new, empty list.
 */
package quirks

import capture.Quirks

/** Quirks of this device; the in-memory camera device starts with none. */
object DeviceQuirks {
    @JvmField
    val QUIRKS = Quirks(ArrayList())
}
