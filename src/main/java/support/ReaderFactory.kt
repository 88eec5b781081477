/*
 * Static factory, callable from Java, for a ReaderSurface of a given width, height, image format
 * and maximum image count.
 */
package support

import imaging.ReaderSurface

/** Makes the image readers of effect-mode capture nodes. */
object ReaderFactory {
    @JvmStatic
    fun create(width: Int, height: Int, format: Int, maxImages: Int) = ReaderSurface(width, height, format, maxImages)
}
