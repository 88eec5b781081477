/*
 * Gathers stateless helpers: a pixel inverter, an error-level log check for the CXCP tag, an
 * inline executor and a bridge that hands a future's completer to a callback-style resolver.
 */
package util

import android.graphics.Bitmap
import android.util.Log
import futureadapter.Completer
import futureadapter.FutureResolver
import futures.ListenableResult
import futures.ResultFuture
import java.util.concurrent.Executor

/** Pixel operations on bitmaps. */
object BitmapFilters {
    /** A new bitmap with every pixel's colour inverted (alpha kept). */
    fun invert(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // XOR with 0xFFFFFF flips the three colour bytes and leaves the alpha byte, so 0xFF102030
        // becomes 0xFFEFDFCF.
        for (k in pixels.indices) pixels[k] = pixels[k] xor 0xFFFFFF
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}

/** Whether the camera pipeline (tag "CXCP") logs errors. */
object DebugLog {
    fun isEnabled() = Log.isLoggable("CXCP", Log.ERROR)
}

/** Runs each task at once on the calling thread. */
object DirectExecutors : Executor {
    /**
     * The command runs before execute returns, and any exception it throws reaches the caller of
     * execute.
     */
    override fun execute(command: Runnable) = command.run()
    fun instance(): Executor = this
}

/** Bridges callback-style work to futures. */
object FutureAdapters {
    /** A future that [resolver] completes through the completer it is handed here, before this returns. */
    fun getFuture(resolver: FutureResolver): ListenableResult = ResultFuture().also { resolver.attachCompleter(Completer(it)) }
}
