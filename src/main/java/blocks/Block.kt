/*
 * Acts as a channel producer for a holder's flow. For kind 1 it subscribes a listener to the
 * holder's source, forwards each value both into the flow and to the holder's consumer, and closes
 * the flow when the holder's job completes.
 */
package blocks

import app.session.DynamicHolder
import consumers.Consumer
import jobs.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import sources.Source

/** A producer body for a holder's flow, chosen by [kind]. */
class Block(private val owner: DynamicHolder, second: Any?, private val kind: Int) {
    suspend fun invoke(scope: ProducerScope<Any?>) {
        when (kind) {
            // Kind 1 relays the values of the holder's source to the flow and to its consumer, and
            // ends the flow when the holder's job ends.
            1 -> {
                val source = owner.primaryValue as Source
                val consumer = owner.secondaryValue as Consumer
                // trySend never suspends. When the channel is full or closed, the flow misses the
                // value but the consumer still gets it.
                val listener = Consumer { scope.trySend(it); consumer.accept(it) }
                source.listeners.add(listener)
                val handle = (owner.tertiaryValue as Job).invokeOnCompletion { scope.close() }
                scope.awaitClose { source.listeners.remove(listener); handle.dispose() }
            }
        }
    }
}
