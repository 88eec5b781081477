/*
 * Pairs a frame's image info with the AfState, AeState and AwbState of its capture; captureResult
 * is null when none came, and rotation defaults to 0.
 */
package imageinfo

import cameracore.AeState
import cameracore.AfState
import cameracore.AwbState
import camerax.ImageInfo

/** The 3A states of the capture a frame came from. */
class CaptureMetadata(private val af: AfState, private val ae: AeState, private val awb: AwbState) {
    fun afState() = af
    fun aeState() = ae
    fun awbState() = awb
}

/** Frame metadata carrying its capture result, or null when the camera gave none. */
class CaptureResultImageInfo(val captureResult: CaptureMetadata?, rotation: Int = 0) : ImageInfo(rotation)
