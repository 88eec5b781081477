/*
 * Runs TaskRunner with selector 17 on a ScannerStartInfo and checks that the recorder gets exactly
 * one map reply holding those fields under fixed keys.
 */
package app.dispatch

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartReplyTest {
    @Test fun repliesWithStartInfo() {
        val r = ScanRec()
        TaskRunner(17, r, g8.ScannerStartInfo(640, 480, "portraitUp", 90, true, 0, 7L, 2, 1)).run()
        // Width and height are nested under size, and the other arguments map by position, for
        // example 7L to textureId and 2 to numberOfCameras.
        val size = mapOf("width" to 640, "height" to 480)
        val expected = mapOf(
            "textureId" to 7L, "size" to size, "naturalDeviceOrientation" to "portraitUp", "handlesCropAndRotation" to true,
            "sensorOrientation" to 90, "currentTorchState" to 0, "numberOfCameras" to 2, "cameraDirection" to 1,
        )
        assertEquals(listOf(expected), r.log)
    }
}
