/*
 * Holds a capture node's callback list and a Runnable that closes a reader holder when run; with a
 * null holder, running it does nothing.
 */
package pipeline

import imaging.ReaderHolder

/** The capture callbacks of a capture node's readers. */
class CallbackSet {
    val callbacks = ArrayList<Any>()
}

/** Releases a reader holder once its surface has closed; with no holder there is nothing to release. */
class CloseAction(private val holder: ReaderHolder?, kind: Int) : Runnable {
    override fun run() {
        holder?.close()
    }
}

/** Camera pipeline a stream belongs to. */
class PipelineHandle
