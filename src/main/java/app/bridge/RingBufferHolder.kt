/*
 * Wraps a buffer whose deque holds the newest frame at the front, so dequeueOldest polls from the
 * back.
 */
package app.bridge

/** Owns the ring buffer of recent settled camera frames. */
class RingBufferHolder(val ringBuffer: RingBuffer) {
    /** Up to a few frames, newest first in [images]; frames dropped while [listener] is set get closed. */
    class RingBuffer(val listener: Any? = null) {
        val lock = Any()
        val images = java.util.ArrayDeque<Any?>()

        fun dequeueOldest(): Any? = images.pollLast()
    }
}
