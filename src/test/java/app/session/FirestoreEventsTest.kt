/*
 * Checks the Firestore-side DynamicHolder. It registers itself on its LocalStore, starts at
 * OnlineState.UNKNOWN, hands each view snapshot to the listeners kept for its query and notifies
 * the EventListeners kept in tertiaryValue.
 */
package app.session

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.local.LocalStore
import docmodel.MutableDocument
import listen.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreEventsTest {
    private var told = 0
    /**
     * told counts calls where both value and error are null, which is the observer notification.
     */
    private fun holder() = DynamicHolder(LocalStore()).also { (it.tertiaryValue as HashSet<Any?>).add(EventListener { v, e -> if (v == null && e == null) told++ }) }
    @Test fun registersOnLocalStore() {
        val st = LocalStore(); val h = DynamicHolder(st)
        assertSame(h, st.m); assertEquals(OnlineState.UNKNOWN, h.quaternaryValue)
    }
    @Test fun dispatchesToQueryListeners() {
        val h = holder(); val q = Query("u"); val got = ArrayList<Any?>()
        val ls = QueryListeners().apply { repeat(2) { listeners.add(QueryListener { got.add(it) }) } }
        (h.secondaryValue as HashMap<Any?, Any?>)[q] = ls
        val v = ViewSnapshot(q, listOf(MutableDocument("u/1")))
        h.dispatchChanges(listOf(v, ViewSnapshot(Query("x"), listOf())))
        assertEquals(listOf(v, v), got); assertSame(v, ls.lastSnapshot); assertEquals(1, told)
        val same = v.copy()
        // An equal snapshot is not delivered again but still replaces lastSnapshot, and the
        // observers are not told.
        h.dispatchChanges(listOf(same))
        assertEquals(2, got.size); assertSame(same, ls.lastSnapshot); assertEquals(1, told)
    }
    @Test fun notifiesObservers() { holder().notifyObservers(); assertEquals(1, told) }
    /**
     * The first argument is printed as resolvedLimboDocuments, and the next four are printed in
     * order starting from snapshotVersion.
     */
    @Test fun describesRemoteEvent() = assertEquals(
        "RemoteEvent{snapshotVersion=v, targetChanges=t, targetMismatches=m, documentUpdates=d, resolvedLimboDocuments=l}",
        MultiRoleHandler("l", "v", "t", "m", "d", 19).toString()
    )
}
