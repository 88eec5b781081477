/*
 * Forwards every call to the platform InputContentInfo it wraps; the class and requestPermission
 * are open, so subclasses can change how permission is taken.
 */
package inputcontentimpl

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** IME content backed by the platform's InputContentInfo (API 25+). */
open class InputContentImpl(private val info: InputContentInfo) {
    /** Takes temporary read access to the content URI; throws when that fails. */
    open fun requestPermission() = info.requestPermission()

    /**
     * Returns the wrapped object untyped, for callers that pass it back to platform APIs.
     */
    fun unwrap(): Any? = info

    fun description(): ClipDescription = info.description

    fun contentUri(): Uri = info.contentUri

    fun linkUri(): Uri? = info.linkUri
}
