/*
 * Builds the content an IME commit delivers and routes it to a view. From API 31 a platform
 * ContentInfo goes to the view's own performReceiveContent. Below that, CompatContentInfoBuilder
 * makes a CompatContent for the view's receiver lambda, and with no receiver the whole content
 * comes back as left over. The builder's clip must be set before build.
 */
package contentinfo

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import widgets.ContentEditText

/** Builds the content info an IME commit hands to a view. */
interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    /** An android.view.ContentInfo from API 31, a [CompatContent] below. */
    fun build(): Any
}

/** Content for a view below API 31: the clip, its source, an optional link and extras. */
class CompatContent(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

/** [ContentInfoBuilder] below API 31. */
class CompatContentInfoBuilder : ContentInfoBuilder {
    /**
     * build throws UninitializedPropertyAccessException when clip was never assigned.
     */
    lateinit var clip: ClipData
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) { linkUri = uri }
    override fun setExtras(extras: Bundle?) { this.extras = extras }
    /**
     * Each build makes a new CompatContent from the current fields, so setter calls after it leave
     * earlier results unchanged.
     */
    override fun build(): Any = CompatContent(clip, source, linkUri, extras)
}

/** Hands content to a view's receive-content handling. */
object ViewContent {
    /** Returns what the view left of [content], null when it consumed all. */
    @JvmStatic
    fun performReceiveContent(view: ContentEditText, content: Any): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) view.performReceiveContent(content as ContentInfo)
        else view.receiver.let { if (it == null) content else it(content as CompatContent) }
}
