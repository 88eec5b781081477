/*
 * Configuration and helper types for capture. A config answers option lookups by string key, a
 * quirks list answers lookups by class, and small holders describe modes, sources and streams.
 * ImageSource defines what a frame source provides: a surface, notification of new images through
 * a listener on an executor, and close.
 */
package capture

import android.view.Surface
import cameracore.ImageAvailableListener
import java.util.concurrent.Executor

/** Config of a capture use case: its options by key and the format the camera delivers. */
class CaptureConfig(val options: Map<String, Any?>, private val format: Int) {
    /**
     * Tests for key presence, so an option stored as null returns null rather than the default.
     */
    fun retrieveOption(option: String, default: Any?): Any? = if (option in options) options[option] else default

    fun inputFormat() = format

    companion object {
        const val BUFFER_FORMAT_OPTION = "capture.bufferFormat"
        const val UNSUPPORTED_OPTION = "capture.unsupported"
    }
}

/** Option keys every use case has. */
object UseCaseOptions {
    const val UNPACKER_OPTION = "useCase.unpacker"
}

/** Option keys of image capture. */
object ImageOptions {
    const val DUAL_OUTPUT_OPTION = "image.dualOutput"
    const val INPUT_FORMAT_OPTION = "image.outputFormat"
}

/** Camera a session captures from. */
class CameraSource

/** Capture mode of a camera. */
class CaptureMode(val supported: Boolean) {
    companion object {
        @JvmStatic
        fun isSupported(mode: CaptureMode?) = mode?.supported == true
    }
}

/** Options of the captures a stream makes. */
class CaptureOptions

/** Source of camera frames: the surface the camera draws into, and who hears of new images. */
interface ImageSource {
    val surface: Surface?

    fun setListener(listener: ImageAvailableListener, executor: Executor)

    fun close()
}

/** Quirks of a device, looked up by class. */
class Quirks(val items: MutableList<Any>) {
    /**
     * Returns the first quirk that is an instance of the class, subclasses included, or null if
     * none matches.
     */
    fun get(quirkClass: Class<*>): Any? = items.firstOrNull { quirkClass.isInstance(it) }

    fun contains(quirkClass: Class<*>) = get(quirkClass) != null
}

/** Identity of a stream: its id and the camera it comes from. */
class StreamInfo(val streamId: Int, val cameraId: String)
