/*
 * Groups the camera back-end parts that teardown deals with: an executor, a handler thread and a
 * presence tracker built from a lazy slot, shared state and a flow collector. These are plain
 * holders with public fields. The lock object and atomic flags only guard anything when every user
 * goes through the same ones. A recorder keeps the last state update and a step wraps a lambda.
 */
package h0

import android.os.HandlerThread
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

/** The camera back end that stopCamera tears down: presence tracking [g], camera executor [d], handler thread [f]. */
class CameraBackend(val g: PresenceTracker, val d: Executor, val f: HandlerThread?)

/** Camera executor running work on [b]; [a] guards its shutdown. */
class CameraExecutor(val b: ExecutorService) : Executor {
    /**
     * A plain lock object that holds no state.
     */
    val a = Any()

    /**
     * Work goes straight to b, which may throw RejectedExecutionException once it is shut down.
     */
    override fun execute(command: Runnable) = b.execute(command)
}

/** Tracks which cameras are present; [j] turns true once tracking was stopped. */
class PresenceTracker(val a: LazySlot, val e: PresenceState, val f: IdFlowCollector) {
    /**
     * Starts false, and being atomic it lets a single compareAndSet decide who performs the stop.
     */
    val j = AtomicBoolean()
}

/** A value made on first use; a() tells whether it exists yet. */
class LazySlot(init: () -> Any?) : Lazy<Any?> by lazy(init) {
    /**
     * isInitialized checks without creating the value, so a() never forces initialization.
     */
    fun a() = isInitialized()
}

/** What tracking presents: [f] active, [c] the current value, [e] its version, [d] pending updates; guarded by [b]. */
class PresenceState {
    var f = false
    val b = Any()
    var c: Any? = null
    /**
     * The version starts at 0.
     */
    var e = 0
    val d = ArrayList<Any?>()
}

/** Collection of the camera-ID flow: [h] is true while job [i] collects it. */
class IdFlowCollector(var i: Job? = null) {
    /**
     * h starts true only when a job was passed in, and assigning i later does not update h.
     */
    val h = AtomicBoolean(i != null)
}

/** Camera state handed to state consumers. */
class CameraState

/** One camera state update. */
class CameraStateUpdate

/** Keeps the [latest] camera state update. */
class CameraStateRecorder {
    var latest: CameraStateUpdate? = null

    fun record(update: CameraStateUpdate?) {
        // Passing null clears the kept update.
        latest = update
    }
}

/** A camera step run on demand by run(). */
class CameraStep(private val step: () -> Unit) {
    /**
     * The lambda runs on every call, not only once.
     */
    fun run() = step()
}

/** The camera state type TaskRunner kind 10 expects. */
class TrackedCameraState

/** Holds the camera [state]. */
class CameraStateHolder(val state: Any?)
