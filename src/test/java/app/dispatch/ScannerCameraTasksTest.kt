/*
 * Runs TaskRunner kinds against scanner and camera objects and records every reply or event in
 * ScanRec. The cases cover queued and pending replies, barcode and orientation events, one-shot
 * analyze answers and start-error codes. They also cover camera-state checks, consumer hand-offs,
 * chained camera steps and a full camera stop.
 */
package app.dispatch

import a0.*
import android.os.HandlerThread
import app.session.QueuedReply
import h0.*
import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import n0.ValueConsumer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Serves as both a method result and an event sink, logging errors as code/message so tests can
 * match them by prefix.
 */
class ScanRec : MethodChannel.Result, EventChannel.EventSink {
    val log = ArrayList<Any?>()
    override fun success(result: Any?) { log += result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { log += "$errorCode/$errorMessage" }
}

@RunWith(RobolectricTestRunner::class)
class ScannerCameraTasksTest {
    private val r = ScanRec()
    private val bad = "MOBILE_SCANNER_BARCODE_ERROR/"

    /**
     * Kind 1 sends its value straight through the queued reply.
     */
    @Test fun sendsQueuedReply() { TaskRunner(1, QueuedReply(r), "x").run(); assertEquals(listOf("x"), r.log) }
    @Test fun sendsPendingCallItems() { TaskRunner(4, c8.PendingScannerCall(r), arrayListOf(1)).run(); assertEquals(listOf(listOf(1)), r.log) }
    @Test fun sendsBarcodeEventToListener() {
        // A stream built without a sink drops its event, so only 1 is logged.
        TaskRunner(14, f8.BarcodeStream(r), 1).run(); TaskRunner(14, f8.BarcodeStream(), 2).run(); assertEquals(listOf(1), r.log)
    }
    @Test fun sendsBarcodeError() { TaskRunner(15, f8.BarcodeStream(r), "m").run(); assertEquals(listOf(bad + "m"), r.log) }
    @Test fun sendsOrientationName() {
        TaskRunner(16, f8.OrientationStream(r), DeviceOrientation.LANDSCAPE_LEFT).run(); assertEquals(listOf("LANDSCAPE_LEFT"), r.log)
    }
    @Test fun answersAnalyzeOnceWithBarcodes() {
        val s = f8.ScannerPlugin(r); TaskRunner(18, s, listOf(1)).run(); TaskRunner(18, s, listOf(2)).run()
        // Only the first analyze answer is sent, and the second run sends nothing.
        assertEquals(listOf(mapOf("name" to "barcode", "data" to listOf(1))), r.log); assertNull(s.k)
    }
    @Test fun mapsStartErrors() {
        // Each exception type maps to its own code, and a plain Exception and null both map to
        // GENERIC.
        listOf(f8.AlreadyStartedException(), f8.CameraOpenException(), f8.NoCameraException(), Exception(), null).forEach { TaskRunner(19, it, r).run() }
        val codes = listOf("ALREADY_STARTED", "CAMERA", "NO_CAMERA", "GENERIC", "GENERIC").map { "MOBILE_SCANNER_${it}_ERROR" }
        assertEquals(codes, r.log.map { "$it".substringBefore('/') })
    }
    @Test fun answersAnalyzeOnceWithError() {
        val s = f8.ScannerPlugin(r); TaskRunner(20, s, "a").run(); TaskRunner(20, s, "b").run()
        assertEquals(listOf(bad + "a"), r.log); assertNull(s.k)
    }
    @Test fun checksCameraStateType() {
        TaskRunner(10, j0.CameraIdGroup(listOf(1)), CameraStateHolder(TrackedCameraState())).run()
        // A state that is not a TrackedCameraState fails with ClassCastException.
        assertThrows(ClassCastException::class.java) { TaskRunner(10, null, CameraStateHolder(Any())).run() }
    }
    @Test fun handsListenerAndStateToConsumer() {
        val got = ArrayList<Any?>(); val c = ValueConsumer { got += it }; val l = a8.CameraListener(); val s = CameraState()
        // Kinds 24 and 27 each hand their first argument to the consumer.
        TaskRunner(24, l, c).run(); TaskRunner(27, s, c).run(); assertEquals(listOf(l, s), got)
    }
    @Test fun runsCameraSteps() {
        val l = ArrayList<Int>()
        // The first step runs before the second, and a null second step is skipped.
        TaskRunner(26, CameraStep { l += 1 }, CameraStep { l += 2 }).run(); TaskRunner(26, CameraStep { l += 3 }, null).run()
        assertEquals(listOf(1, 2, 3), l)
    }
    /**
     * Kind 28 keeps the exact update instance it was given.
     */
    @Test fun recordsStateUpdate() { val l = CameraStateRecorder(); val b = CameraStateUpdate(); TaskRunner(28, l, b).run(); assertSame(b, l.latest) }
    @Test fun stopCamera() {
        val res = f0.CameraResource(); val y = ResourceTeardown(ResourceRef(res)); val slot = LazySlot { y }; slot.value
        val job = kotlinx.coroutines.Job(); val st = PresenceState().apply { f = true; c = 1; e = 2; d += 3 }
        val g = PresenceTracker(slot, st, IdFlowCollector(job)); val ex = Executors.newSingleThreadExecutor()
        val t = HandlerThread("cam").apply { start() }; val x = CameraBackend(g, CameraExecutor(ex), t)
        // Two completion requests are issued, each through kind 25.
        val reqs = List(2) { g1.CompletionRequest() }; reqs.forEach { TaskRunner(25, x, it).run() }
        // Stopping ends the camera thread, shuts its executor down, cancels the job and releases
        // the resource.
        t.join(5000); assertFalse(t.isAlive); assertTrue(ex.isShutdown && job.isCancelled && res.released && y.d)
        assertTrue(!st.f && st.c == null && st.e == 0 && st.d.isEmpty() && g.f.i == null && !g.f.h.get())
        // Both requests complete with null.
        assertTrue(reqs.all { it.isDone && it.get() == null })
    }
}
