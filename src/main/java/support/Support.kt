/*
 * Shared helpers: single-method interfaces, a Status factory, a main-thread check, lazily created
 * executors, and formatted debug logging.
 */
package support

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.api.Status
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Something that supplies a value. */
interface Supplier {
    fun get(): Any?
}

/** Maps one value to another. */
interface Mapper {
    fun apply(input: Any?): Any?
}

/** Turns a backend error message into a Status that carries it. */
object StatusFactory {
    const val INTERNAL_ERROR = 17499

    @JvmStatic
    fun fromMessage(message: String) = Status(INTERNAL_ERROR, message)
}

/** Guards code that must run on the main thread. */
object MainThread {
    @JvmStatic
    fun check() {
        // Compares loopers, so a background thread with a looper of its own still fails; the
        // failure is an IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

/** The executors that camera work and its callbacks run on. */
object ExecutorSource {
    /**
     * Created on first use; a cached pool reuses idle threads and starts new ones as needed.
     */
    private val background: Executor by lazy { Executors.newCachedThreadPool() }
    /**
     * Posts each task to the main looper, so a task runs later and in submission order, even when
     * submitted from the main thread.
     */
    private val main: Executor by lazy { Executor { Handler(Looper.getMainLooper()).post(it) } }

    @JvmStatic
    fun defaultExecutor() = background

    @JvmStatic
    fun callbackExecutor() = main
}

/** Debug logging with a format string. */
object Logger {
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        // A format string whose specifiers do not match args throws rather than logging.
        Log.d(tag, String.format(format, *args))
    }
}
