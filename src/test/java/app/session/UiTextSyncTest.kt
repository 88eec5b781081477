/*
 * Exercises DynamicHolder's many constructor forms under Robolectric. Each test feeds in one kind
 * of input and checks what comes back through primaryValue to quaternaryValue or through a method.
 * The inputs include an emoji metadata flatbuffer parsed into a code-point trie, span attributes
 * made into a SpannableString, ActionMode callbacks whose wrappers must be reused, a once-only
 * sync, a channel closed by its job, and a flow relaying a listener source. The tests share only
 * the Robolectric application.
 */
package app.session

import android.text.style.*
import android.view.*
import blocks.Block
import boxes.Box
import com.google.protobuf.Empty
import consumers.Consumer
import emoji.MetadataNode
import flags.Options
import flatbuf.MetadataList
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import items.CompatMenuItem
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jobs.Scope
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import loader.LibraryLoader
import menus.MenuModel
import modes.Mode
import modes.ModeWrapper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.*
import sources.Source
import storage.SyncManager

@RunWith(RobolectricTestRunner::class)
class UiTextSyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun emojiMetadataFromFlatbuffer() {
        // One vtable (slots 4, 6, 16 at 4, 8, 12), a root with two entries, each with an id and code points.
        val ints = intArrayOf(24, 0x100012, 0x80004, 0, 0, 12, 20, 0, 8, 0, 2, 8, 28, 48, 0x1F600, 0, 4, 1, 0x1F600,
            72, 0x1F44D, 0, 4, 2, 0x1F44D, 0x1F3FB)
        // Builds a fresh buffer on each call so that a later edit of ints is seen; the 26 ints
        // fill the 104 bytes exactly, little-endian as flatbuffers are.
        fun list() = MetadataList(ByteBuffer.allocate(104).also { it.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(ints) })
        val h = DynamicHolder(null, list())
        assertEquals(String(Character.toChars(0x1F600)) + String(Character.toChars(0x1F44D)), String(h.secondaryValue as CharArray))
        val root = h.tertiaryValue as MetadataNode
        assertEquals(0, root.get(0x1F600)!!.data!!.index)
        // The second entry is reached through its base code point and then the 0x1F3FB modifier,
        // and index matches each entry's order in the list.
        assertEquals(1, root.get(0x1F44D)!!.get(0x1F3FB)!!.data!!.index)
        // Zeroing this single int must make the constructor reject the buffer.
        ints[17] = 0
        assertThrows(IllegalArgumentException::class.java) { DynamicHolder(null, list()) }
    }

    @Test fun spannableString() {
        val spans = listOf(StringAttribute(0, 5, StringAttribute.Type.SPELLOUT), LocaleStringAttribute(6, 11, "de"))
        // The "fr" argument adds a LocaleSpan beside the "de" one, and the URL adds a URLSpan;
        // span ends are exclusive, so the TtsSpan over "hello" ends at 5.
        val s = DynamicHolder(spans, "fr", "hello world", "https://a", 0, false).toSpannableString()!!
        assertEquals(5, s.getSpanEnd(s.getSpans(0, 11, TtsSpan::class.java).single()))
        assertEquals(listOf("de", "fr"), s.getSpans(0, 11, LocaleSpan::class.java).map { it.locale!!.language }.sorted())
        assertEquals("https://a", s.getSpans(0, 11, URLSpan::class.java).single().url)
        assertNull(DynamicHolder(null, null, null, null, 0, false).toSpannableString())
    }

    @Test fun actionModeWrappersAreReused() {
        val got = ArrayList<Any>()
        // Records every mode, menu and item it receives, so identity checks can show which
        // wrappers are reused.
        val cb = object : ActionMode.Callback {
            override fun onCreateActionMode(m: ActionMode, menu: Menu): Boolean { got += m; got += menu; return true }
            override fun onActionItemClicked(m: ActionMode, i: MenuItem): Boolean { got += m; got += i; return true }
            override fun onPrepareActionMode(m: ActionMode, menu: Menu) = false
            override fun onDestroyActionMode(m: ActionMode) {}
        }
        val h = DynamicHolder(app, cb); val mode = Mode(RoboMenu()); val menu = object : RoboMenu(), MenuModel {}
        assertTrue(h.createActionMenu(mode, menu)); h.createActionMenu(mode, menu)
        assertSame(got[0], got[2]); assertSame(got[1], got[3]); assertSame(mode, (got[0] as ModeWrapper).mode)
        assertNotSame(got[0], h.getOrCreateHolder(Mode(RoboMenu())))
        // The item is both a RoboMenuItem and a CompatMenuItem; the click reuses the same mode
        // wrapper and keeps the item id 7.
        assertTrue(h.dispatchActionItem(mode, object : RoboMenuItem(7), CompatMenuItem {}))
        assertSame(got[0], got[4]); assertEquals(7, (got[5] as MenuItem).itemId)
    }

    @Test fun nativeLibraryFile() {
        assertEquals(File(app.getDir("lib", 0), "libflutter.so"), DynamicHolder(0, false).getNativeLibraryFile(app))
    }

    @Test fun logFormattedOnlyWhenSet() {
        // messages is reached through the class, not an instance, so lines from earlier runs are
        // cleared first.
        FlutterJNI.messages.clear()
        DynamicHolder(null, null, null, null, 0, false).logFormatted("%d", 1)
        // Only this holder, whose fourth argument is set, logs, with the format applied to give
        // "1.5 x".
        DynamicHolder(null, null, null, Empty.getDefaultInstance(), 0, false).logFormatted("%.1f %s", 1.5, "x")
        assertEquals(listOf("1.5 x"), FlutterJNI.messages)
    }

    @Test fun syncRunsOnce() = runBlocking {
        val m = SyncManager(); val h = DynamicHolder(m, listOf<Any?>("a", "b"))
        (1..3).map { launch { h.awaitCompletion() } }.joinAll(); h.awaitCompletion()
        assertEquals(listOf("a", "b"), m.items); assertEquals(m.items, m.state.value!!.items)
        // After state is emptied, runSuspend on a new holder must bring state back in line with
        // items.
        m.state.update(storage.SyncResult(listOf())); DynamicHolder(m, listOf()).runSuspend()
        assertEquals(m.items, m.state.value!!.items)
    }

    @Test fun channelClosesWithScopeJob() {
        val job = Job(); val h = DynamicHolder(Scope(job), androidx.fragment.app.Fragment(), Block(DynamicHolder(0, false), null, 1))
        val ch = h.tertiaryValue as Channel<Any?>
        // All 100 sends succeed with nobody receiving, so the channel never refuses a send while
        // open.
        assertTrue((1..100).all { ch.trySend(it).isSuccess }); assertEquals(6, (h.quaternaryValue as Box).value)
        job.complete(); assertTrue(ch.isClosedForSend)
    }

    @Test fun flowRelaysSource() = runBlocking {
        val s = Source(); val seen = ArrayList<Any?>(); val job = Job()
        val f = DynamicHolder(s, Consumer { seen += it }, job).quaternaryValue as Flow<Any?>
        val got = async { f.toList() }
        // The flow subscribes only once it is collected, so the emits wait until the collector has
        // added its listener to s.
        while (s.listeners.isEmpty()) yield()
        // Completing the job ends the flow, letting toList return.
        s.emit(1); s.emit(2); job.complete()
        assertEquals(listOf(1, 2), got.await()); assertEquals(listOf<Any?>(1, 2), seen); assertTrue(s.listeners.isEmpty())
    }

    @Test fun loaderHolder() {
        val h = DynamicHolder(27)
        assertTrue((h.primaryValue as HashSet<*>).isEmpty() && h.secondaryValue is LibraryLoader)
        assertEquals(11, (h.tertiaryValue as Options).value)
    }
}
