/*
 * A resolver gets a Completer around a ResultFuture and later finishes it with a value, an
 * exception or a cancellation.
 */
package futureadapter

import futures.ResultFuture

/** Completes the future a [FutureResolver] was handed. */
class Completer(private val future: ResultFuture) {
    fun set(value: Any?) = future.set(value)
    fun setException(t: Throwable) = future.setException(t)
    /**
     * Completes the future as cancelled, so its get throws CancellationException.
     */
    fun setCancelled() = future.cancel(false)
}

/** Starts the work behind a future and keeps the completer that finishes it; returns a label for the future. */
fun interface FutureResolver {
    fun attachCompleter(completer: Completer): Any?
}
