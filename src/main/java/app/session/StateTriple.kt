/*
 * Holds three untyped mutable slots, each null until assigned; callers cast them on use.
 */
package app.session

/** Three loose values kept together (a capture node's quirk state). */
class StateTriple {
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
}
