/*
 * Checks MultiHandler around Firestore objects, each paired with the integer the test passes. The
 * cases cover query and field-filter matching against one document, credential wiring to an auth
 * provider, and index backfill from a local store. They also turn finished Tasks into snapshots,
 * transaction lookups, read-version checks and commit results. Besides fs and d, each test builds
 * its own stores and transactions.
 */
package app.bridge

import authinternal.IdTokenListener
import authinternal.InternalAuthProvider
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.*
import com.google.firebase.firestore.local.CompositeHolder
import com.google.firebase.firestore.local.LocalStore
import com.google.firebase.firestore.local.LocalStoreHolder
import credentials.AuthCredentialsProvider
import docmodel.*
import mutations.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import protos.*
import querycore.*
import querycore.Query
import remote.Datastore

@RunWith(RobolectricTestRunner::class)
class FirestoreHandlerTest {
    private val fs = FirebaseFirestore(RuntimeEnvironment.getApplication(), "db", "k")
    /**
     * Passing null for the data builds a document with no contents, which lookups report as
     * absent.
     */
    private fun doc(k: String, v: Long, d: Map<String, Any?>? = mapOf("a" to 1)) = MutableDocument(k, SnapshotVersion(v), d)
    private fun t(v: Any?) = Tasks.forResult(v)
    private fun fails(c: FirebaseFirestoreException.Code) = Tasks.forException<Any?>(FirebaseFirestoreException("x", c))
    private val d = doc("u/x", 1, mapOf("a" to 1, "b" to 2))
    /**
     * Against d at u/x with a=1, the same collection and value match, while a different value or
     * collection does not.
     */
    @Test fun matchesQuery() = assertEquals(listOf(true, false, false),
        listOf(Query("u", mapOf("a" to 1)), Query("u", mapOf("a" to 2)), Query("v")).map { MultiHandler(it, 7).applyFunction(d) })
    /**
     * The map sharing b=2 with d yields true, and the map holding only a=5 yields false.
     */
    @Test fun filterYields() = assertEquals(listOf(true, false),
        listOf(mapOf("a" to 5, "b" to 2), mapOf("a" to 5)).map { MultiHandler(FieldFilter(it), 8).applyFunction(d) })
    @Test fun installsAuthProvider() {
        val ls = ArrayList<IdTokenListener>(); val c = AuthCredentialsProvider()
        val auth = object : InternalAuthProvider { override var uid: String? = "u1"; override fun addIdTokenListener(listener: IdTokenListener) { ls.add(listener) } }
        // handle copies the provider's uid at once and registers the provider's own token listener
        // with auth.
        MultiHandler(c, 0).handle { auth }
        assertEquals("u1", c.uid); assertSame(c.tokenListener, ls.single())
        // A token change after uid turns null clears the cached uid.
        auth.uid = null; ls[0].onIdTokenChanged(null); assertNull(c.uid)
    }
    @Test fun backfillsEachGroupOnce() {
        val st = LocalStore(); val im = st.indexManager
        for ((k, v) in listOf("p/1" to 1L, "u/1" to 1L, "u/2" to 2L, "u/3" to 3L)) st.localDocuments.remoteDocumentCache.docs[k] = doc(k, v)
        st.localDocuments.documentOverlayCache.overlays["u/1"] = Overlay(4, PatchMutation("u/1", mapOf("b" to 9)))
        st.localDocuments.documentOverlayCache.overlays["u/9"] = Overlay(5, Mutation("u/9", mapOf("c" to 1)))
        im.offsets["p"] = IndexOffset(SnapshotVersion.NONE, "", -1); im.offsets["u"] = IndexOffset(SnapshotVersion(1), "u/1", -1)
        // Five keys exist: p/1, u/1, u/2, u/3 and the overlay-only u/9. All five are indexed, u/1
        // with its patch applied. The u offset moves to version 3, key u/3 and batch id 5, the
        // larger of the two overlay batches.
        assertEquals(5, MultiHandler(CompositeHolder(LocalStoreHolder(st), LocalStoreHolder(st), 10), 0).get())
        assertEquals(IndexOffset(SnapshotVersion(3), "u/3", 5), im.offsets["u"])
        assertEquals(mapOf("a" to 1, "b" to 9), im.entries["u/1"]); assertEquals(5, im.entries.size)
    }
    @Test fun cachedDocumentSnapshot() {
        val local = MutableDocument("u/1", SnapshotVersion(1), mapOf(), localMutations = true)
        val s = MultiHandler(DocumentReference("u/1", fs), 3).then(t(local)) as DocumentSnapshot
        // A document with local mutations yields a snapshot flagged both as cached and as having
        // pending writes.
        assertTrue(s.isFromCache && s.hasPendingWrites); assertSame(local, s.document)
    }
    @Test fun querySnapshot() {
        val q = com.google.firebase.firestore.Query(Query("u"), fs); val v = ViewSnapshot(Query("u"), listOf())
        val p = MultiHandler(q, 4).then(t(v)) as QuerySnapshot
        // The snapshot carries a new public query that wraps the same core query.
        assertNotSame(q, p.query); assertEquals(q.query, p.query.query); assertSame(v, p.snapshot)
    }
    @Test fun documentLookup() {
        val h = MultiHandler(Transaction(fs), 5)
        assertSame(d, (h.then(t(listOf(d))) as DocumentSnapshot).document)
        assertNull((h.then(t(listOf(doc("u/2", 2, null)))) as DocumentSnapshot).document)
        // An empty list, or a document built from a key alone, is rejected with
        // IllegalStateException.
        for (bad in listOf(listOf(), listOf(MutableDocument("u/3"))))
            assertThrows(IllegalStateException::class.java) { h.then(t(bad)) }
        assertThrows(FirebaseFirestoreException::class.java) { h.then(fails(FirebaseFirestoreException.Code.ABORTED)) }
    }
    @Test fun recordsReadVersions() {
        val tx = CoreTransaction(); val h = MultiHandler(tx, 22); val task = t(listOf(doc("u/1", 3), doc("u/2", 4, null)))
        assertSame(task, h.then(task))
        assertEquals(mapOf("u/1" to SnapshotVersion(3), "u/2" to SnapshotVersion.NONE), tx.readVersions)
        // u/2 is missing at both reads, so it passes despite versions 4 and 7. u/1 read at version
        // 5 after 3 was recorded aborts.
        h.then(t(listOf(doc("u/1", 3), doc("u/2", 7, null))))
        assertEquals(FirebaseFirestoreException.Code.ABORTED, assertThrows(FirebaseFirestoreException::class.java) { h.then(t(listOf(doc("u/1", 5)))) }.code)
    }
    @Test fun decodesCommit() {
        val c = AuthCredentialsProvider(); val h = MultiHandler(Datastore(c), 0); val v = SnapshotVersion(7)
        assertEquals(listOf(MutationResult(v, listOf(1)), MutationResult(v, listOf())),
            h.then(t(CommitResponse(Timestamp(7), listOf(WriteResult(listOf(1)), WriteResult(listOf()))))))
        // An UNAUTHENTICATED failure is rethrown and makes the credentials provider force a
        // refresh.
        assertThrows(FirebaseFirestoreException::class.java) { h.then(fails(FirebaseFirestoreException.Code.UNAUTHENTICATED)) }; assertTrue(c.forceRefresh)
    }
}
