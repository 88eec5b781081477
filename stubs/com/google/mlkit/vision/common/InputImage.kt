// Stand-in for ML Kit's InputImage: keeps the frame's luminance for the ZXing-backed barcode scanner.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource

/** An image to scan: its pixels as ZXing luminance, and how far it is rotated. */
class InputImage private constructor(val source: LuminanceSource, val rotationDegrees: Int) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            return InputImage(RGBLuminanceSource(w, h, pixels), rotationDegrees)
        }

        /** Takes the Y plane of a YUV_420_888 frame. */
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            // ML Kit accepts only JPEG or YUV_420_888 images and throws otherwise, but this stub
            // never checks the format.
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val w = image.width
            val h = image.height
            return InputImage(PlanarYUVLuminanceSource(bytes, plane.rowStride, h, 0, 0, w, h, false), rotationDegrees)
        }
    }
}
