/*
 * When run, completes its stored completer with a null result, whatever kind or CameraX instance
 * it was built with.
 */
package tasks

import camerax.CameraXInstance
import futureadapter.Completer

/** A CameraX step run on its executor; kind 25 ends shutdownInternal by completing the caller's completer. */
class TaskRunnable(kind: Int, cameraX: CameraXInstance, private val completer: Completer) : Runnable {
    override fun run() {
        completer.set(null)
    }
}
