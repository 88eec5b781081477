/*
 * Logs failures under one tag and never throws, so the flow of control stays with the caller.
 */
package errors

import android.util.Log

/** Reports a failure in the log and returns; each caller decides whether it goes on or stops. */
object Errors {
    const val TAG = "Errors"

    @JvmStatic
    fun fail(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun failWith(name: String?, message: String) = fail(message + name)

    @JvmStatic
    fun unsupported() = fail("Unsupported capture option")
}
