/*
 * Builds listenable futures on CompletableFuture. Listeners hook in through whenComplete and run
 * on their own executor. settle copies another future's outcome, unwrapping ExecutionException to
 * its cause. transformAsync waits for its input, runs the function on the executor and then copies
 * the future the function returns; wrap copies one future into a fresh one. CallbackRunnable reads
 * a finished future and reports success or failure.
 */
package futures

import futureutil.AsyncFunction
import util.DirectExecutors
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future

/** A future that runs listeners, each on its executor, once it completes. */
interface ListenableResult : Future<Any?> {
    fun addListener(executor: Executor, listener: Runnable)
}

/** A future its owner completes with set or setException. */
open class ResultFuture : CompletableFuture<Any?>(), ListenableResult {
    override fun addListener(executor: Executor, listener: Runnable) {
        // whenComplete fires at once on a future that is already complete, so a listener added
        // late still runs.
        whenComplete { _, _ -> executor.execute(listener) }
    }

    /**
     * complete returns false on a future that is already done and keeps the first outcome.
     */
    fun set(value: Any?) = complete(value)
    fun setException(t: Throwable) = completeExceptionally(t)

    /** Completes with what [source] gives: its value, or the cause it fails with. */
    internal fun settle(source: () -> Any?) {
        try {
            set(source())
        } catch (e: Exception) {
            // For example, a source future that failed with IOException throws
            // ExecutionException(IOException), and the result fails with the IOException itself;
            // an Error from source is not caught.
            setException(if (e is ExecutionException) e.cause ?: e else e)
        }
    }
}

/** Receives a future's outcome. */
interface FutureCallback {
    fun onSuccess(result: Any?)
    fun onFailure(t: Throwable)
}

/** Passes a done future's outcome to its callback (kind 0 is the only role). */
class CallbackRunnable(kind: Int, private val future: ListenableResult, private val callback: FutureCallback) : Runnable {
    override fun run() {
        // get blocks until the future is done, so running this early stalls its thread.
        val value = try {
            future.get()
        } catch (e: ExecutionException) {
            // Only ExecutionException is unwrapped, and CancellationException reaches onFailure
            // unchanged.
            return callback.onFailure(e.cause ?: e)
        } catch (e: RuntimeException) {
            return callback.onFailure(e)
        }
        callback.onSuccess(value)
    }
}

/** Chains futures. */
object FutureTransforms {
    /** The future [function] makes, on [executor], from [input]'s value; a failure anywhere fails the result. */
    fun transformAsync(input: ListenableResult, function: AsyncFunction, executor: Executor): ListenableResult {
        val out = ResultFuture()
        input.addListener(executor) {
            try {
                // The !! turns a null result from function into a NullPointerException, which the
                // catch below uses to fail out.
                val next = function.apply(input.get())!!
                next.addListener(DirectExecutors) { out.settle { next.get() } }
            } catch (e: Exception) {
                // A throwing source sends e to setException, unwrapped when it is an
                // ExecutionException from input.get().
                out.settle { throw e }
            }
        }
        return out
    }
}

/** Future helpers. */
object Futures {
    /** A future that follows [future]; cancelling it does not cancel [future]. */
    fun wrap(future: ListenableResult): ListenableResult =
        ResultFuture().also { out -> future.addListener(DirectExecutors) { out.settle { future.get() } } }
}
