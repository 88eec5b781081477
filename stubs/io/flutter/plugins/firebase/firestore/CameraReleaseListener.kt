// Stand-in for a lambda class of the plug-ins' shrunk code; kind 15 is CameraX's camera-released listener.
package io.flutter.plugins.firebase.firestore

import cameracore.CameraInternal
import cameracore.CameraRepository

/** Runs once [camera] is released (kind 15): when no camera is still releasing, the repository's deinit completes. */
class CameraReleaseListener(kind: Int, private val repository: CameraRepository, private val camera: CameraInternal) : Runnable {
    override fun run() {
        synchronized(repository.lock) {
            repository.releasingCameras.remove(camera)
            if (repository.releasingCameras.isEmpty()) {
                repository.deinitCompleter?.set(null)
                repository.deinitCompleter = null
                repository.deinitFuture = null
            }
        }
    }
}
