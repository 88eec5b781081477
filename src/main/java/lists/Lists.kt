/*
 * Gives Java callers a new ArrayList holding the given list's elements in order.
 */
package lists

/** List copies. */
object Lists {
    @JvmStatic
    fun toMutable(list: List<Any?>): MutableList<Any?> = ArrayList(list)
}
