/*
 * Static helpers for Java callers: aliases to support types, an exception factory, the main-thread
 * callback executor, logging, and AtomicBoolean creation.
 */
package shared

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import support.ExecutorSource

typealias StatusMapper = support.StatusFactory

typealias ThreadChecks = support.MainThread

/** Builds the exception for a broken internal assumption; the caller throws it. */
object Assertions {
    @JvmStatic
    fun fail(message: String) = IllegalStateException(message)
}

/** The executor that completion callbacks run on. */
object CallbackExecutors {
    @JvmStatic
    fun get(): Executor = ExecutorSource.callbackExecutor()
}

/** Debug logging. */
object DebugLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}

/** Makes shared boolean flags. */
object Flags {
    @JvmStatic
    fun of(value: Boolean) = AtomicBoolean(value)
}

/** Error logging with a message prefix. */
object Logs {
    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        // The message is appended to the prefix, so a null message is logged as the prefix
        // followed by null.
        Log.e(tag, prefix + message)
    }
}
