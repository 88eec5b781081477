// Stand-in for the Flutter engine's accessibility string attributes (spell-out and locale spans).
package io.flutter.view

/** An attribute of accessibility text from [start] to [end] (end exclusive), of [type]. */
open class StringAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
    /** Attribute types by ordinal: 0 spell-out, 1 locale. */
    enum class Type { SPELLOUT, LOCALE }
}

/** A locale attribute: its text is in the language tagged [locale]. */
class LocaleStringAttribute(start: Int, end: Int, @JvmField val locale: String) : StringAttribute(start, end, Type.LOCALE)
