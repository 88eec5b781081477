/*
 * Drives MultiHandler around a scanner controller, camera objects and futures, with scan results
 * and errors landing in the ScanRec log. Main-looper time is advanced by hand. Frames are
 * synthetic YUV_420_888 images whose luminance plane draws a real QR code, so the scanner decodes
 * text from them. Cases cover surface setup, throttled, inverted and failing analysis, zoom, frame
 * counting, a frame ring buffer, CameraX shutdown, and futures bridged from jobs and lambdas.
 */
package app.bridge

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.media.Image
import android.os.Looper.getMainLooper
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import app.dispatch.ScanRec
import cameracore.*
import camerax.*
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import futureadapter.Completer
import futures.ResultFuture
import imageinfo.*
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executors
import lambdas.SwitchLambda
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import scanconfig.DetectionSpeed
import scanner.*
import util.FutureAdapters

@RunWith(RobolectricTestRunner::class)
class ScannerCameraHandlerTest {
    private val r = ScanRec()
    /**
     * Builds a plane over b with row stride n and pixel stride 1, and each getBuffer call wraps b
     * afresh.
     */
    private fun plane(b: ByteArray, n: Int): Image.Plane = object : Image.Plane() {
        override fun getRowStride() = n
        override fun getPixelStride() = 1
        override fun getBuffer() = ByteBuffer.wrap(b)
    }
    private fun frame(text: String?, inv: Boolean = false, cut: Boolean = false): CameraFrame {
        val n = 120; val m = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, n, n) }
        // Byte index k is pixel x = k % n, y = k / n. Set modules become 0 and the rest -1 (0xFF),
        // swapped when inv. cut keeps only the top half of the rows, which makes decoding fail.
        val y = ByteArray(if (cut) n * n / 2 else n * n) { if ((m?.get(it % n, it / n) == true) != inv) 0 else -1 }
        // Both chroma planes share one quarter-size buffer with a half-width stride.
        val uv = plane(ByteArray(n * n / 4) { -128 }, n / 2)
        return CameraFrame(object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = n
            override fun getHeight() = n
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane(y, n), uv, uv)
            override fun close() {}
        }, ImageInfo(0))
    }
    /**
     * Reads rawValue of the first barcode in each logged event, so it only works when every log
     * entry is an event map.
     */
    private fun texts() = r.log.map { (((it as Map<*, *>)["data"] as List<*>)[0] as Map<*, *>)["rawValue"] }
    private fun ctl(speed: DetectionSpeed = DetectionSpeed.NORMAL, inv: Boolean = false) =
        ScannerController(BarcodeScanner(), f8.BarcodeStream(r), speed, 500, inv)

    @Test fun surfaceRequestCtor13() {
        val s = Surface(SurfaceTexture(0)); val log = ArrayList<Any?>()
        val p = object : TextureRegistry.SurfaceProducer {
            override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback?) { log += callback != null }
            override fun setSize(width: Int, height: Int) { log += "${width}x$height" }
            override val surface get() = s.also { log += it }
        }
        // The producer must receive a callback, then the requested size, and then be asked for its
        // surface, which the request ends up holding.
        val q = SurfaceRequest(Size(640, 480)); MultiHandler(ctl(), p).onSurfaceRequested(q)
        assertEquals(listOf(true, "640x480", s), log); assertSame(s, q.surface)
    }
    @Test fun analyze14() {
        val c = ctl(); val h = MultiHandler(c, 14); val f = listOf(frame("hi"), frame("no"), frame(null))
        h.analyze(AnalysisImage(f[0])); h.analyze(AnalysisImage(f[1])); shadowOf(getMainLooper()).idle()
        // The second frame arrives while the first is still being handled, so it is closed without
        // producing a result.
        assertEquals(listOf("hi"), texts()); assertTrue(f[0].isClosed && f[1].isClosed && c.isProcessing)
        // Processing stays flagged until 500 ms of main-looper time pass, the value ctl passes to
        // the controller.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); assertFalse(c.isProcessing)
        h.analyze(AnalysisImage(f[2])); shadowOf(getMainLooper()).idle(); assertEquals(1, r.log.size)
    }
    @Test fun analyzeFailureFreesFrame() {
        val f = frame("x", cut = true); MultiHandler(ctl(), 14).analyze(AnalysisImage(f)); shadowOf(getMainLooper()).idle()
        // Scanning the truncated frame fails, yet the frame is still closed and the failure is
        // reported once.
        assertTrue(f.isClosed); assertTrue((r.log.single() as String).startsWith("MOBILE_SCANNER_BARCODE_ERROR/"))
    }
    @Test fun analyzeInvertedUnrestricted() {
        val c = ctl(DetectionSpeed.UNRESTRICTED, true); MultiHandler(c, 14).analyze(AnalysisImage(frame("inv", true)))
        // Unrestricted speed leaves no processing flag set after a result.
        shadowOf(getMainLooper()).idle(); assertEquals(listOf("inv"), texts()); assertFalse(c.isProcessing)
    }
    @Test fun analyzeElseForwards() {
        // The outer handler passes the frame on to the inner one.
        MultiHandler(MultiHandler(ctl(), 14), 3).analyze(AnalysisImage(frame("fw")))
        shadowOf(getMainLooper()).idle(); assertEquals(listOf("fw"), texts())
    }
    @Test fun setZoom() {
        val c = ctl(); val h = MultiHandler(ZoomHandler(c), 0); val z = ZoomableControl(); assertFalse(h.setZoom(2f))
        c.camera = BoundCamera(z); assertTrue(h.setZoom(2f)); assertEquals(2f, z.zoom)
        // A bound camera without a zoom control still reports success.
        c.camera = BoundCamera(null); assertTrue(h.setZoom(3f))
    }
    @Test fun countsFrames18() {
        val got = ArrayList<ImageProxy>(); val c = CountingImageHandler { got += it }
        val rd = FrameReader(); val f = frame(null); rd.onFrame(f); MultiHandler(c, 18).onImageAvailable(rd)
        assertEquals(1, c.imageCount); assertEquals(listOf(f), got)
    }
    @Test fun ringBufferElse() {
        val rb = RingBufferHolder.RingBuffer(Any()); val h = MultiHandler(RingBufferHolder(rb), 0); val rd = FrameReader()
        val ok = CaptureMetadata(AfState.LOCKED_FOCUSED, AeState.CONVERGED, AwbState.CONVERGED)
        val f = List(5) { CameraFrame(null, CaptureResultImageInfo(if (it == 1) null else ok)) }
        f.forEach { rd.onFrame(it); h.onImageAvailable(rd) }; h.onImageAvailable(rd)
        // The second of the five frames has no capture metadata. The three newest frames stay
        // held, newest first, and the two oldest end closed. The extra call with no new frame
        // changes nothing.
        assertEquals(listOf(f[4], f[3], f[2]), rb.images.toList()); assertEquals(listOf(true, true, false), f.take(3).map { it.isClosed })
        // A reader that throws is caught and logged once under the CXCP tag.
        h.onImageAvailable { throw IllegalStateException() }; assertEquals(1, ShadowLog.getLogsForTag("CXCP").size)
    }
    @Test fun shutdown16() {
        val q = ArrayList<Runnable>(); val repo = CameraRepository(); val init = Executors.newSingleThreadExecutor()
        repo.cameras["0"] = CameraInternal { q += it }; repo.cameras["1"] = CameraInternal { q += it }
        val t = RotationTracker(object : OrientationEventListener(getApplication()) { override fun onOrientationChanged(o: Int) {} })
        // Forcing the lazy value creates the tracker before shutdown, so its reset can be
        // observed.
        t.lastRotation = 1; t.listeners[1] = 1; val lazy = LazyHolder { t }; lazy.getValue()
        val f = ResultFuture(); val x = CameraXInstance(init, lazy, repo) { it.run() }
        // Shutdown work happens inside attachCompleter, but the future waits for each camera's
        // release step.
        assertEquals("CameraX shutdownInternal", MultiHandler(x, 16).attachCompleter(Completer(f)))
        assertTrue(init.isShutdown && repo.cameras.isEmpty() && t.listeners.isEmpty() && t.lastRotation == -1)
        // Each camera queues one release step, and the future completes only after both have run,
        // after which the deinit future is cleared.
        q[0].run(); assertFalse(f.isDone); q[1].run(); assertTrue(f.isDone); assertNull(repo.deinitFuture)
        // A second shutdown with nothing left completes immediately.
        val g = ResultFuture(); MultiHandler(x, 16).attachCompleter(Completer(g)); assertTrue(g.isDone)
    }
    @Test fun keepsCompleterElse() {
        val repo = CameraRepository(); val c = Completer(ResultFuture())
        // The repository hands back its tag and keeps the completer it was given.
        assertEquals("CameraRepository-deinit", MultiHandler(repo, 20).attachCompleter(c)); assertSame(c, repo.deinitCompleter)
    }
    @Test fun jobFuture0() {
        val j = kotlinx.coroutines.Job(); val f = FutureAdapters.getFuture(MultiHandler(coroutines.Job(j), 0))
        assertFalse(f.isDone); j.complete(); assertNull(f.get())
        // A job that is already cancelled yields a future that is already cancelled.
        val k = kotlinx.coroutines.Job(); k.cancel(); assertTrue(FutureAdapters.getFuture(MultiHandler(coroutines.Job(k), 0)).isCancelled)
    }
    @Test fun applyAsync() {
        val f = ResultFuture(); val out = MultiHandler(SwitchLambda({ x: Any? -> f.also { it.set(x) } }, 0), 0).apply(5)
        // apply returns the lambda's own future, which the lambda set to the input 5.
        assertSame(f, out); assertEquals(5, f.get())
    }
}
