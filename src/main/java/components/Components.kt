/*
 * Defines the key a component is looked up by, and the lookup and factory contracts that
 * containers and factories implement; the typealiases only give the same types more names.
 */
package components

/** The key of a component: its [type], optionally narrowed by a [qualifier] class. */
data class Qualified(val qualifier: Class<*>?, val type: Class<*>) {
    companion object {
        /**
         * The null qualifier makes two unqualified keys of one type equal, because data class
         * equality compares both fields.
         */
        @JvmStatic
        fun unqualified(type: Class<*>) = Qualified(null, type)
    }
}

/** Looks up components by type or by qualified key. */
interface ComponentContainer {
    fun get(type: Class<*>): Any?
    fun getQualified(qualified: Qualified): Any?
}

/** Builds a component from its container. */
interface ComponentFactory {
    fun create(container: ComponentContainer): Any?
}

typealias InstanceContainer = ComponentContainer
typealias InstanceFactory = ComponentFactory
typealias QualifiedType = Qualified
