/*
 * Routes a call by kind: kind 11 settles a Completer from the input, and any other kind passes the
 * input to the function held in arg.
 */
package lambdas

import futureadapter.Completer
import java.util.concurrent.CancellationException

/** A lambda in one of several roles: kind 11 completes a Completer from a job's end cause; other kinds call [arg]. */
class SwitchLambda(private val arg: Any?, private val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        if (kind != 11) return (arg as (Any?) -> Any?)(input)
        val completer = arg as Completer
        // A null cause completes with null, a cancellation cancels, and any other cause fails the
        // completer with it.
        return when (input) {
            null -> completer.set(null)
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(input as Throwable)
        }
    }
}
