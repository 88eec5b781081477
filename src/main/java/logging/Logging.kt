/*
 * Logs a warning whose text is the message followed by the detail, so a null detail shows as the
 * text null.
 */
package logging

import android.util.Log

/** A named log tag. */
class Logger(val tag: String?)

/** Warning logs with a detail. */
object LogHelper {
    @JvmStatic
    fun warn(message: String, detail: String?, tag: String) {
        Log.w(tag, message + detail)
    }
}
