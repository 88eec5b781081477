/*
 * Names kotlinx coroutine pieces: a Job alias, the key that reads a Job out of a context, a scope
 * holder and a one-shot completion flag built on CompletableDeferred.
 */
package jobs

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred

/** A coroutine job. */
typealias Job = kotlinx.coroutines.Job

/** Keys for reading elements out of a coroutine context. */
object JobKeys {
    /**
     * Job's companion object is its own context key, so context[JobKeys.JOB] gives the context's
     * job, or null.
     */
    val JOB: CoroutineContext.Key<Job> = kotlinx.coroutines.Job
}

/** A coroutine scope whose context is read through [context]. */
class Scope(private val context: CoroutineContext) {
    fun context(): CoroutineContext = context
}

/** Marks that some work has finished. */
class CompletableResult {
    private val deferred = CompletableDeferred<Unit>()
    val isCompleted get() = deferred.isCompleted

    /**
     * Returns true only the first time; later calls return false and change nothing.
     */
    fun complete(value: Unit) = deferred.complete(value)
}
