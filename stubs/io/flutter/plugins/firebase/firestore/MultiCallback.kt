// Stand-in for a shared class of the Flutter Firestore plug-in: failure reporting, and an image-available listener.
package io.flutter.plugins.firebase.firestore

import cameracore.ImageAvailableListener
import cameracore.ImageReaderProxy
import errors.Errors

/** Kind 12 listens for new images on a reader and forwards each event to [target] when it listens too. */
class MultiCallback(val target: Any?, val kind: Int) : ImageAvailableListener {
    override fun onImageAvailable(reader: ImageReaderProxy) {
        (target as? ImageAvailableListener)?.onImageAvailable(reader)
    }

    companion object {
        /** Reports a misuse or a missing value; the caller goes on. */
        @JvmStatic
        fun reportFailure(message: String) = Errors.fail(message)

        /** Refuses an argument of the wrong kind. */
        @JvmStatic
        fun throwIllegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
    }
}
