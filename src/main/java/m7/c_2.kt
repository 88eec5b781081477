package m7

/** Registrations kept beside a listener registry's own; [c] is the shared one. */
class c_2 {
    val items = HashSet<Any?>()

    fun a(item: Any?) {
        items.remove(item)
    }

    companion object {
        val c = c_2()
    }
}
