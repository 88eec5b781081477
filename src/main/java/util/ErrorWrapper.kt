/*
 * The code is the AuthError code when there is one, else the simple class name; details are always
 * null.
 */
package util

import authmodel.AuthError

/** Turns an exception into the error list a Dart reply carries: code, message, details. */
object ErrorWrapper {
    @JvmStatic
    fun wrapError(e: Exception): ArrayList<Any?> = arrayListOf((e as? AuthError)?.errorCode ?: e.javaClass.simpleName, e.message, null)
}
