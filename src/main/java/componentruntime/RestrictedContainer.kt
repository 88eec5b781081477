/*
 * Answers component lookups from a fixed list of key-instance pairs compared by Qualified
 * equality. A bare type becomes an unqualified key, getQualified returns the first match and setOf
 * gathers every match.
 */
package componentruntime

import components.ComponentContainer
import components.Qualified
import e7.Provider

/** A container over registered (key, instance) pairs; a key registered more than once makes a set. */
class RestrictedContainer(private vararg val registered: Pair<Qualified, Any?>) : ComponentContainer {
    override fun get(type: Class<*>): Any? = getQualified(Qualified.unqualified(type))

    override fun getQualified(qualified: Qualified): Any? = registered.firstOrNull { it.first == qualified }?.second

    /**
     * Equal instances under one key collapse into a single element of the HashSet.
     */
    fun setOf(qualified: Qualified): Set<Any?> = registered.filter { it.first == qualified }.mapTo(HashSet()) { it.second }

    /**
     * The provider looks the type up again on each get, so it returns whatever get finds then,
     * null when nothing matches.
     */
    fun getProvider(type: Class<*>) = Provider { get(type) }
}
