/*
 * Carries one barcode scan's outcome back to Flutter. A scan Task's success or failure listener
 * hands the result to ScanResultHandler, which turns barcodes into maps and queues an event or
 * error message onto the main thread through ScannerController.publish. It then releases the
 * frame. The controller holds the scan settings, the bound camera and the isProcessing flag.
 */
package scanner

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.dispatch.TaskRunner
import cameracore.BoundCamera
import camerax.AnalysisImage
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import kotlin.jvm.internal.Ref
import scanconfig.DetectionSpeed

/** One barcode-scanning camera session: its scan settings, the bound camera and the event stream results go to. */
class ScannerController(
    val barcodeScanner: BarcodeScanner?,
    val events: f8.BarcodeStream,
    val detectionSpeed: DetectionSpeed = DetectionSpeed.NORMAL,
    val detectionTimeout: Long = 250,
    val invertImage: Boolean = false,
) {
    /**
     * It is volatile so that a write by one thread, such as ScannerRunnable clearing it, is seen
     * by the thread that reads it next.
     */
    @Volatile
    var isProcessing = false
    var camera: BoundCamera? = null

    /** Sends an event (TaskRunner kind 14) or an error message (kind 15) to Flutter on the main thread. */
    fun publish(kind: Int, event: Any?) {
        // Posting to the main looper keeps events in the order of the publish calls.
        Handler(Looper.getMainLooper()).post(TaskRunner(kind, events, event))
    }
}

/** Reports one frame's barcodes as a "barcode" event, or its scan's failure, then frees the frame and its inverted copy. */
class ScanResultHandler(
    private val controller: ScannerController,
    private val image: AnalysisImage,
    private val inputImage: InputImage,
    private val bitmapRef: Ref.ObjectRef<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    fun onResult(barcodes: Any?) {
        // Each barcode becomes a map of its raw value and numeric format, so a list of two codes
        // gives two maps in list order.
        val data = (barcodes as List<Barcode>).map { mapOf("rawValue" to it.rawValue, "format" to it.format) }
        // A frame without codes sends no event.
        if (data.isNotEmpty()) {
            val size = mapOf("width" to inputImage.source.width, "height" to inputImage.source.height)
            controller.publish(14, mapOf("name" to "barcode", "data" to data, "image" to size))
        }
        // publish only queues the event, and the event holds plain values rather than the frame,
        // so freeing the frame right away is allowed.
        release()
    }

    /** A failed scan is reported as an error event, and its frame is freed all the same. */
    fun onError(e: Exception) {
        // With no message, the exception's toString is used instead, so the error text is never
        // null.
        controller.publish(15, e.message ?: e.toString())
        release()
    }

    /**
     * Recycles the bitmap in bitmapRef when there is one, then closes the analysis image. Both
     * paths call this once per scan result.
     */
    private fun release() {
        (bitmapRef.element as Bitmap?)?.recycle()
        image.close()
    }
}

/** Success listener of a scan task; kind 0 hands the barcodes to a [ScanResultHandler]. */
class SuccessAdapter(private val handler: ScanResultHandler, kind: Int) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = handler.onResult(result)
}

/** Failure listener of a scan task; kind 0 hands the failure to a [ScanResultHandler]. */
class FailureAdapter(private val handler: ScanResultHandler, kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) = handler.onError(e)
}

/** Target of ML Kit's zoom suggestions: the scanner whose camera is zoomed. */
class ZoomHandler(val controller: ScannerController)

/** Thrown when an operation needs the camera and none is bound. */
class CameraClosedException : Exception()
