/*
 * Checks the camera-side DynamicHolder and MultiRoleHandler roles: capture node building, executor
 * choice, surface release, stream and output configs, output linking and render-queue draining.
 * Where work is posted to the main looper, idle runs it before the assertions.
 */
package app.session

import android.util.Size
import capture.*
import concurrent.*
import imaging.*
import java.util.concurrent.*
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import processing.*
import shared.*
import stream.*
import surface.*

@RunWith(RobolectricTestRunner::class)
class CapturePipelineTest {
    private val sz = Size(8, 6)
    // o adds options to the CaptureConfig, fx switches the primary reader to the ReaderAdapter
    // path, and u = null leaves out the unpacker.
    private fun dh(vararg o: Pair<String, Any?>, fx: Boolean = false, u: Any? = ConfigUnpacker()) = DynamicHolder(
        CaptureConfig(mapOf(UseCaseOptions.UNPACKER_OPTION to u, *o), 35), sz, ShadowCameraCharacteristics.newCameraCharacteristics(), fx)
    private val DynamicHolder.c get() = secondaryValue as CompositeHandler
    private fun src(v: Any?) = (v as ReaderHolder).source
    private fun idle() = Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    @Test fun captureNode() {
        val c = dh(ImageOptions.DUAL_OUTPUT_OPTION to 1).c
        // With dual output the input edge lists 32 then 256, while the readers come the other way
        // round, with 256 primary and 32 secondary.
        assertEquals(listOf(32, 256), (c.tertiaryValue as pipeline.InputEdge).formats)
        assertEquals(listOf(256, 32), listOf(c.primaryValue, c.secondaryValue).map { (src(it) as ReaderSurface).format })
        (c.tertiaryValue as pipeline.InputEdge).cameraCaptureCallback.callbacks.forEach { (it as (Any?) -> Unit)("r") }
        assertEquals(listOf("r", "r"), listOf(c.primaryValue, c.secondaryValue).flatMap { (src(it) as ReaderSurface).results })
        assertNull(dh(CaptureConfig.BUFFER_FORMAT_OPTION to 34).c.secondaryValue)
        assertTrue(src(dh(fx = true).c.primaryValue) is readers.ReaderAdapter)
        // A missing unpacker or an unsupported option fails construction with
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { dh(u = null) }
        assertThrows(NullPointerException::class.java) { dh(CaptureConfig.UNSUPPORTED_OPTION to 1) }
    }
    @Test fun lowMemoryQuirk() {
        val p = Executors.newFixedThreadPool(4); val q = quirks.DeviceQuirks.QUIRKS.items
        fun ex() = (dh(options.ExecutorOptions.EXECUTOR_OPTION to p).tertiaryValue as StateTriple).second as Executor
        assertSame(p, ex())
        q.add(androidx.camera.core.internal.compat.quirk.LowMemoryQuirk())
        val s = try { ex() } finally { q.clear() }
        val l = LinkedBlockingQueue<Int>()
        repeat(9) { i -> s.execute { l.add(i); Thread.sleep(1); l.add(i) } }
        // Each task's two entries stay adjacent and tasks finish in submit order 0 to 8 despite
        // the four-thread pool, so the quirk's executor runs them one at a time.
        assertEquals((0..8).flatMap { listOf(it, it) }, List(18) { l.poll(5, TimeUnit.SECONDS) })
    }
    @Test fun commitPending() {
        val h = dh(ImageOptions.DUAL_OUTPUT_OPTION to 1); val c = h.c
        val a = src(c.primaryValue).surface!!; val b = src(c.secondaryValue).surface!!
        // After commitPending and idling the main looper, both reader surfaces are invalid.
        h.commitPending(); idle()
        assertFalse(a.isValid || b.isValid)
    }
    @Test fun ctor20() {
        val c = CameraSource()
        assertSame(c, DynamicHolder(c, Selector(), Provider(), config.Settings()).primaryValue)
    }
    @Test fun streamConfig() {
        val p = pipeline.PipelineHandle()
        val s = MultiRoleHandler(p, StreamInfo(7, "0"), null, ModeRegistry(ModeLookup(mapOf("0" to CaptureMode(true)))), CaptureOptions())
            .createStreamConfig(StreamRequest(), mapOf(1 to 2), mapOf(3 to 4))
        // streamId comes from StreamInfo, extraParameters comes from the third map, and
        // modeSupported comes from the CaptureMode stored under StreamInfo's id 0.
        assertTrue(s.pipeline === p && s.streamId == 7 && s.extraParameters[3] == 4 && s.modeSupported)
    }
    @Test fun outputConfig() {
        val h = MultiRoleHandler(0); h.tertiary = 1
        // With only tertiary set, building returns null and logs the missing fields: surface,
        // sharedSurfaces, surfaceGroupId and dynamicRange.
        assertNull(h.buildOutputConfig())
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith(": surface sharedSurfaces surfaceGroupId dynamicRange") })
        val d = DeferredSurface(); h.primary = d; h.quaternary = listOf(d); h.secondary = 2; h.quinary = ColorRange()
        val o = h.buildOutputConfig()!!
        assertTrue(o.surface === d && o.mirrorMode == 1 && o.surfaceGroupId == 2)
    }
    @Test fun linkOutputEdge() {
        val f = futures.ResultFuture(); val e = SurfaceEdge(StreamSpec(sz), true, SettableSurface(f))
        val oc = OutputConfig(34, android.graphics.Rect(), 90, false); val pr = DualProcessor(); val u = CameraUnit()
        val h = MultiRoleHandler(u, u, pr); val x = mapOf(DualOutputConfig(oc, oc) to e).entries.first()
        // The surface reaches the processor once the future is set and the main looper has run,
        // and linking the same entry again throws.
        h.linkOutputEdge(u, u, e, e, x); f.set("s"); idle()
        assertEquals("s", (pr.outputs.single() as LinkedOutput).surface)
        assertThrows(IllegalStateException::class.java) { h.linkOutputEdge(u, u, e, e, x) }
    }
    @Test fun renderQueue() = runBlocking {
        val fl = ArrayList<Any>(); val tk = ArrayList<Any>(); val r = List(4) { render.RenderRequest() }
        val h = MultiRoleHandler({ fl.addAll(it) }, { q -> if (q.size > 1) tk.add(q.removeFirst()) })
        val j = launch { runCatching { MultiRoleHandler.runBatches(h) } }
        assertTrue(r.take(3).all(h::enqueue))
        yield()
        // The take lambda removes the head only while more than one request waits, so r[2] stays
        // queued and nothing is flushed.
        assertEquals(r.take(2), tk); assertTrue(fl.isEmpty())
        repeat(2) { h.closeQueue(Exception()) }
        // Closing flushes the leftover r[2] once even though closeQueue ran twice, and enqueue
        // then returns false.
        assertEquals(listOf(r[2]), fl); assertFalse(h.enqueue(r[3])); j.join()
    }
}
