/*
 * Checks MultiHandler as a view-class matcher and as the commit-content hook of a ContentEditText.
 * Content comes from a fake input-content wrapper whose permission request can be made to throw.
 * The cases cover delivery through the platform receive-content listener and, with SDK_INT faked,
 * through the compat receiver.
 */
package app.bridge

import android.content.ClipDescription
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.inputmethod.InputContentInfo
import android.widget.Button
import android.widget.TextView
import inputcontent.InputContentWrapper
import inputcontentimpl.InputContentImpl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers.setStaticField
import widgets.ContentEditText
import contentinfo.CompatContent

@RunWith(RobolectricTestRunner::class)
class ViewContentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://a/img")
    private val link = Uri.parse("https://a/l")

    @Test fun matchesListedClasses() {
        val v = TextView(app)
        // A view matches when it is an instance of any listed class, and an empty list matches
        // nothing.
        assertTrue(MultiHandler(arrayOf(Button::class.java, TextView::class.java), 0).matches(v))
        assertFalse(MultiHandler(arrayOf<Class<*>>(Button::class.java), 0).matches(v))
        assertFalse(MultiHandler(arrayOf<Class<*>>(), 0).matches(v))
    }

    private fun content(fail: Boolean) = InputContentWrapper(
        object : InputContentImpl(InputContentInfo(uri, ClipDescription("img", arrayOf("image/png")), link)) {
            override fun requestPermission() { if (fail) throw SecurityException() }
        },
    )

    @Test fun commitReachesReceiver() {
        val e = ContentEditText(app); var got: ContentInfo? = null
        e.setOnReceiveContentListener(arrayOf("image/*")) { _, c -> got = c; null }
        val b = Bundle().apply { putString("k", "v") }
        assertTrue(MultiHandler(e, 0).onCommitContent(content(false), 1, b))
        val c = got!!
        // The receiver gets the clip URI, source 2, the link URI and a copy of the extras with the
        // input-content info added. The caller's bundle stays unchanged.
        assertEquals(uri, c.clip.getItemAt(0).uri); assertEquals(2, c.source); assertEquals(link, c.linkUri)
        assertEquals("v", c.extras!!.getString("k"))
        assertNotNull(c.extras!!.getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", InputContentInfo::class.java))
        assertFalse(b.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        got = null
        // When the permission request throws, the commit reports false and the receiver never
        // runs.
        assertFalse(MultiHandler(e, 0).onCommitContent(content(true), 1, null)); assertEquals(null, got)
    }

    @Test fun commitBelow31ReachesCompatReceiver() {
        val e = ContentEditText(app); var got: CompatContent? = null; e.receiver = { got = it; null }
        // Faking SDK_INT 30 sends delivery to the ContentEditText receiver instead of the platform
        // listener.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try { assertTrue(MultiHandler(e, 0).onCommitContent(content(false), 0, null)) }
        finally { setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        val c = got!!; assertEquals(uri, c.clip.getItemAt(0).uri); assertEquals(2, c.source); assertEquals(link, c.linkUri)
    }
}
