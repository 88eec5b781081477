/*
 * Records with a flag that release was called; later calls change nothing.
 */
package f0

/** A camera resource; release() releases it. */
class CameraResource {
    var released = false
        private set

    fun release() {
        released = true
    }
}
