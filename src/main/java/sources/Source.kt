/*
 * Delivers each value to every listener in turn; the copy-on-write list lets listeners change
 * during an emit without disturbing that emit.
 */
package sources

import consumers.Consumer
import java.util.concurrent.CopyOnWriteArrayList

/** Pushes each value it emits to its current listeners. */
class Source {
    val listeners = CopyOnWriteArrayList<Consumer>()

    fun emit(value: Any?) { for (listener in listeners) listener.accept(value) }
}
