/*
 * Converts each pixel separately, from its own luma sample and a chroma sample shared across a 2x2
 * block.
 */
package shared

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import camerax.AnalysisImage

/** Converts camera frames to bitmaps. */
object ImageConversions {
    /** The frame's YUV_420_888 pixels as an ARGB bitmap (BT.601 full range). */
    fun toBitmap(image: AnalysisImage): Bitmap {
        val frame = image.proxy.toImage()!!
        val (y, u, v) = frame.planes
        val w = frame.width
        val pixels = IntArray(w * frame.height) {
            val col = it % w
            val row = it / w
            val l = y.at(col, row)
            // Chroma planes are half size in both directions, so pixel (5,3) reads chroma sample
            // (2,1); subtracting 128 centres the samples on zero.
            val cb = u.at(col / 2, row / 2) - 128
            val cr = v.at(col / 2, row / 2) - 128
            Color.rgb(clamp(l + 1.402 * cr), clamp(l - 0.344 * cb - 0.714 * cr), clamp(l + 1.772 * cb))
        }
        return Bitmap.createBitmap(pixels, w, frame.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The index uses row and pixel stride, because planes can be padded or interleaved; masking
     * with 0xFF reads the byte as unsigned.
     */
    private fun Image.Plane.at(col: Int, row: Int) = buffer.get(row * rowStride + col * pixelStride).toInt() and 0xFF

    /**
     * Truncates toward zero and then clamps, so 260.7 gives 255 and -3.2 gives 0.
     */
    private fun clamp(value: Double) = value.toInt().coerceIn(0, 255)
}
