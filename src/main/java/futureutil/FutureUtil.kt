/*
 * Defines the step function that transformAsync calls, and a shared future that is already done
 * with null.
 */
package futureutil

import futures.ListenableResult
import futures.ResultFuture

/** Makes the future of the next step from a value. */
fun interface AsyncFunction {
    /**
     * Returning null makes transformAsync fail its output.
     */
    fun apply(input: Any?): ListenableResult?
}

/** Futures that are done from the start. */
object ImmediateFuture {
    /** Already completed with null. */
    val NULL_FUTURE: ListenableResult = ResultFuture().apply { set(null) }
}
