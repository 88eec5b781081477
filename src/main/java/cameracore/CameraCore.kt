// Camera core types; the camera device, its frame reader and its zoom control are plain in-memory stand-ins (no camera here).
package cameracore

import camerax.ImageProxy
import futureadapter.Completer
import futures.ListenableResult
import futures.ResultFuture
import java.util.concurrent.Executor

/** Auto-focus state of a capture. */
enum class AfState { INACTIVE, PASSIVE_FOCUSED, LOCKED_FOCUSED }

/** Auto-exposure state of a capture. */
enum class AeState { SEARCHING, CONVERGED }

/** Auto-white-balance state of a capture. */
enum class AwbState { SEARCHING, CONVERGED }

/** Told when a reader has a new frame. */
fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderProxy)
}

/** A source of camera frames; acquireLatestImage may throw IllegalStateException when too many are held. */
fun interface ImageReaderProxy {
    fun acquireLatestImage(): ImageProxy?
}

/** In-memory image reader: the camera stand-in queues frames, and taking the newest closes the older ones, as ImageReader does. */
class FrameReader : ImageReaderProxy {
    /**
     * Oldest frame at the head, newest at the tail, guarded by the deque's own monitor.
     */
    private val frames = java.util.ArrayDeque<ImageProxy>()

    /**
     * Frames are never dropped on arrival; they accumulate until the next acquire.
     */
    fun onFrame(frame: ImageProxy) = synchronized(frames) { frames.addLast(frame) }

    override fun acquireLatestImage(): ImageProxy? = synchronized(frames) {
        // With frames A, B and C queued, this returns C, closes A and B, and leaves the deque
        // empty. An empty deque returns null.
        val newest = frames.pollLast()
        frames.onEach { it.close() }.clear()
        newest
    }
}

/** A camera device stand-in: release() closes it on its [executor]; the returned future completes once it is closed. */
class CameraInternal(private val executor: Executor) {
    /**
     * The future is returned before the close runs. With an executor that runs tasks inline, the
     * future is already done when release returns.
     */
    fun release(): ListenableResult = ResultFuture().also { executor.execute { it.set(null) } }
}

/** The cameras CameraX knows, and the pending deinit while they are being released. */
class CameraRepository {
    val lock = Any()
    val cameras = LinkedHashMap<String, CameraInternal>()
    var deinitFuture: ListenableResult? = null
    val releasingCameras = HashSet<CameraInternal>()
    var deinitCompleter: Completer? = null
}

/** Camera control stand-in that keeps the zoom ratio it was given. */
class ZoomableControl {
    /**
     * Starts at 1 until setZoomRatio is called. Any ratio is stored unchecked, including zero or
     * negative values.
     */
    var zoom = 1f

    fun setZoomRatio(ratio: Float) {
        zoom = ratio
    }
}

/** A camera bound to the scanner; its control is null until the camera takes commands. */
class BoundCamera(private val control: ZoomableControl?) {
    /**
     * Typed as Any?, so callers must cast the result and handle null.
     */
    fun cameraControl(): Any? = control
}
