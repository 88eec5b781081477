// Stand-in for the Flutter engine's accessibility string attributes (spell-out and locale spans).
package io.flutter.view

/** An attribute of accessibility text from [a] to [b] (end exclusive), of type [c]. */
open class p_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Type) {
    /** Attribute types by ordinal: 0 spell-out, 1 locale. */
    enum class Type { SPELLOUT, LOCALE }
}

/** A locale attribute: its text is in the language tagged [d]. */
class n_2(a: Int, b: Int, @JvmField val d: String) : p_2(a, b, Type.LOCALE)
