/*
 * Concatenates three strings; a null middle part appears as the text null.
 */
package text

/** String building. */
object Texts {
    @JvmStatic
    fun concat(a: String, b: String?, c: String) = a + b + c
}
