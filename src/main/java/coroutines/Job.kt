/*
 * Wraps a kotlinx Job so that completion handlers may return any value, which is discarded.
 */
package coroutines

/** A coroutine job as the camera code sees it: completion handlers get the cause it ended with (null on success). */
class Job(private val job: kotlinx.coroutines.Job) {
    fun invokeOnCompletion(handler: (Throwable?) -> Any?) {
        job.invokeOnCompletion { handler(it) }
    }
}
