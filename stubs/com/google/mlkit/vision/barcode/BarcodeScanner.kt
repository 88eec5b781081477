// Stand-in for ML Kit's barcode scanning API: decodes with ZXing instead of the on-device model.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/** One detected barcode: its text and its format's name (e.g. "QR_CODE"). */
class Barcode(val rawValue: String?, val format: String)

/** Finds barcodes in images. */
class BarcodeScanner {
    /** A task of every barcode in [image]; an empty list when there is none, and a failed task when detection fails. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        // ML Kit orients the image by its rotationDegrees before detecting, but this stub ignores
        // the rotation and scans the pixels as stored.
        val results = GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(image.source)))
        Tasks.forResult(results.map { Barcode(it.text, it.barcodeFormat.name) })
    } catch (e: NotFoundException) {
        Tasks.forResult(emptyList())
    } catch (e: RuntimeException) {
        Tasks.forException(e)
    }
}

/** Options for ML Kit's zoom suggestions. */
class ZoomSuggestionOptions {
    /** Applies a suggested zoom; false when it could not. */
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
