// Capture imaging types; ReaderSurface stands in for a camera image reader (in memory, no camera here).
package imaging

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import app.session.CompositeHandler
import cameracore.ImageAvailableListener
import capture.ImageSource
import futures.ResultFuture
import surface.CameraUnit
import java.util.concurrent.Executor

/** Dynamic range of an output surface. */
class ColorRange

/** Camera-facing surface of a given size and format; [closeFuture] completes once it is closed. */
class FormatSurface(val surface: Surface, val size: Size, val format: Int) {
    /**
     * Starts incomplete, and close is the only thing here that completes it.
     */
    val closeFuture = ResultFuture()

    // Nothing in memory keeps the surface in use, so it is closed at once.
    fun close() {
        // A second close leaves the first completion in place.
        closeFuture.set(null)
    }
}

/** Consumer of an edge into the capture node [node]; [kind] says which input it takes. */
class NodeCallback(val node: CompositeHandler, val kind: Int)

/** Where and how one camera's frames land in an output: crop, rotation, mirroring. */
class OutputTarget(val resolution: Size, val cropRect: Rect, val camera: CameraUnit?, val rotationDegrees: Int, val mirroring: Boolean)

/** Holds a capture node's image source until it is released. */
class ReaderHolder(val source: ImageSource) {
    /**
     * Forwards to the source, so for a ReaderSurface this releases its Surface.
     */
    fun close() = source.close()
}

/** In-memory image reader: a real Surface the camera would draw into, its capture results and its listener. */
class ReaderSurface(val width: Int, val height: Int, val format: Int, val maxImages: Int) : ImageSource {
    /**
     * Created with the object, so each reader owns one Surface from construction until close.
     */
    override val surface = Surface(SurfaceTexture(0))
    val results = ArrayList<Any?>()
    /**
     * Used as a capture callback, it appends each result to results in call order.
     */
    val captureCallback: (Any?) -> Unit = { results.add(it) }
    /**
     * Both fields stay null until setListener sets them together, and nothing here invokes the
     * listener.
     */
    var listener: ImageAvailableListener? = null
    var executor: Executor? = null

    override fun setListener(listener: ImageAvailableListener, executor: Executor) {
        this.listener = listener
        this.executor = executor
    }

    override fun close() = surface.release()
}
