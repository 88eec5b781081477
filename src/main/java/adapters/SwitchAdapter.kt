/*
 * Adapts one object to two callback roles chosen by its argument. With a ClipData it forwards link
 * URI, extras and build calls to a platform ContentInfo.Builder created once at construction.
 */
package adapters

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import contentinfo.ContentInfoBuilder
import io.flutter.view.TextureRegistry

/** Kind 12: a surface producer callback for a camera request; for a ClipData: a platform content-info builder. */
class SwitchAdapter(val arg: Any, val kind: Int) : ContentInfoBuilder, TextureRegistry.SurfaceProducer.Callback {
    // For a ClipData the second argument is the content source (2: input method), as in ContentInfo.Builder.
    private val builder = (arg as? ClipData)?.let { ContentInfo.Builder(it, kind) }

    /**
     * Without a ClipData argument the builder is null, and each of these calls throws
     * NullPointerException.
     */
    override fun setLinkUri(uri: Uri?) { builder!!.setLinkUri(uri) }
    override fun setExtras(extras: Bundle?) { builder!!.setExtras(extras) }
    override fun build(): Any = builder!!.build()
}
