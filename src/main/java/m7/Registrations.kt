/*
 * Keeps registrations in a HashSet, so an item is held at most once and removing an absent one
 * does nothing.
 */
package m7

/** Registrations kept beside a listener registry's own; [SHARED] is the shared one. */
class Registrations {
    val items = HashSet<Any?>()

    fun remove(item: Any?) {
        items.remove(item)
    }

    companion object {
        val SHARED = Registrations()
    }
}
