/*
 * fail always throws GeneralSecurityException, and its Nothing type lets it end any expression.
 */
package appcheck

import java.security.GeneralSecurityException

/** Refuses an invalid key serialization. */
object KeyErrors {
    @JvmStatic
    fun fail(message: String): Nothing = throw GeneralSecurityException(message)
}
