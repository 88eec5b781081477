// CameraX-side types; CameraFrame stands in for a camera frame (in memory, made by the caller).
package camerax

import android.media.Image
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import cameracore.CameraRepository
import cameracore.ImageReaderProxy
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.function.Consumer

/** Metadata of one frame. */
open class ImageInfo(private val rotation: Int) {
    fun rotationDegrees() = rotation
}

/** A camera frame lent to the app; close() gives it back. */
interface ImageProxy {
    fun imageInfo(): ImageInfo
    fun toImage(): Image?
    fun close()
}

/** An in-memory frame from the camera stand-in: its pixels (if any) and the metadata it was captured with. */
class CameraFrame(private val image: Image?, private val info: ImageInfo) : ImageProxy {
    var isClosed = false
        private set

    override fun imageInfo() = info
    override fun toImage() = image
    /**
     * The flag is set before the Image is closed, so isClosed is true even if Image.close throws.
     */
    override fun close() {
        isClosed = true
        image?.close()
    }
}

/** A frame handed to an analyzer. */
class AnalysisImage(val proxy: ImageProxy) {
    /**
     * Reads through to the proxy on each access.
     */
    val imageInfo get() = proxy.imageInfo()
    fun close() = proxy.close()
}

/** Counts the frames a reader signals and passes the newest frame of each signal to [consumer]. */
class CountingImageHandler(private val consumer: (ImageProxy) -> Unit) {
    val lock = Any()
    var imageCount = 0

    fun handleImage(reader: ImageReaderProxy) {
        // A null frame skips the consumer. An IllegalStateException from acquireLatestImage is not
        // caught and propagates to the caller.
        reader.acquireLatestImage()?.let(consumer)
    }
}

/** Follows the device rotation; [listeners] are told of each change and [lastRotation] is the last one seen. */
class RotationTracker(val orientationListener: OrientationEventListener) {
    val lock = Any()
    val listeners = HashMap<Any?, Any?>()
    /**
     * Holds -1 until a rotation is recorded.
     */
    var lastRotation = -1
}

/** A value made on first getValue(); isInitialized() tells whether it exists yet. */
class LazyHolder(init: () -> Any?) {
    /**
     * Kotlin's lazy defaults to synchronized mode, so init runs at most once across threads. If
     * init throws, the next getValue tries again.
     */
    private val lazy = lazy(init)
    fun isInitialized() = lazy.isInitialized()
    fun getValue() = lazy.value
}

/** One CameraX instance: its initializer executor, rotation tracker, cameras and the executor its steps run on. */
class CameraXInstance(
    val initializer: ExecutorService,
    val rotationTrackerHolder: LazyHolder,
    val cameraRepository: CameraRepository,
    val executor: Executor,
)

/** Gives the camera a surface to draw preview frames into. */
fun interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
}

/** The camera's request for a preview surface of [resolution]. */
class SurfaceRequest(val resolution: Size) {
    var surface: Surface? = null
        private set
    private var done: Runnable? = null

    /**
     * Stores the surface immediately but only prepares the callback; the callback is posted to the
     * executor when release runs.
     */
    fun provideSurface(surface: Surface, executor: Executor, callback: Consumer<Surface>) {
        this.surface = surface
        done = Runnable { executor.execute { callback.accept(surface) } }
    }

    /** The camera calls this once it no longer draws into the surface; the callback then runs on its executor. */
    fun release() = done?.run()
}
