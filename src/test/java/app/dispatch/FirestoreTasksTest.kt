/*
 * Runs TaskRunner kinds 5 to 9 against Firestore and its local store. The cases cover clearing
 * persistence, forwarding snapshot events, saving bundle metadata and the stream token, and
 * dropping a listener registration.
 */
package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.*
import com.google.firebase.firestore.local.CompositeHolder
import com.google.firebase.firestore.local.LocalPersistence
import com.google.firebase.firestore.local.LocalStore
import com.google.firebase.storage.StorageTask
import com.google.protobuf.ByteString
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FirestoreTasksTest {
    // Runs kind 5 and returns the task it completes, so callers can read success or the failure
    // code.
    private fun clear(fs: FirebaseFirestore) = TaskCompletionSource<Any?>().also { TaskRunner(5, fs, it).run() }.task
    @Test fun clearsPersistenceUnlessRunning() {
        val fs = FirebaseFirestore(RuntimeEnvironment.getApplication(), "db", "k"); val name = LocalPersistence.name("db", "k")
        LocalPersistence.databases[name] = LocalStore()
        // A closed database's entry is removed and the task succeeds.
        assertTrue(clear(fs).isSuccessful); assertFalse(name in LocalPersistence.databases)
        LocalPersistence.open.add(name)
        // While its name is in the open set, clearing fails with FAILED_PRECONDITION.
        assertEquals(FirebaseFirestoreException.Code.FAILED_PRECONDITION, (clear(fs).exception as FirebaseFirestoreException).code)
        // The open set is static, so it is emptied for later tests.
        LocalPersistence.open.clear()
    }
    @Test fun sendsSnapshotEvents() {
        val got = ArrayList<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) { got.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        }
        val w = SnapshotEvent(); val h = SnapshotEventSender(SnapshotStream(sink))
        TaskRunner(6, h, w).run(); TaskRunner(6, h, null).run()
        // Events are forwarded in order, null included.
        assertEquals(listOf(w, null), got)
    }
    @Test fun savesBundleMetadata() { val st = LocalStore(); val m = p6.BundleMetadata(); TaskRunner(7, st, m).run(); assertSame(m, st.bundleCache.saved) }
    @Test fun savesStreamToken() { val st = LocalStore(); val m = ByteString.copyFromUtf8("token"); TaskRunner(8, st, m).run(); assertSame(m, st.mutationQueue.lastStreamToken) }
    @Test fun unregistersListener() {
        val reg = CompositeHolder(StorageTask()); val item = Any()
        reg.d[item] = 1; reg.c.add(item); m7.Registrations.SHARED.items.add(item)
        TaskRunner(9, reg, item).run()
        // All three registrations of item are gone after one run.
        assertTrue(reg.d.isEmpty() && reg.c.isEmpty() && item !in m7.Registrations.SHARED.items)
        // A null item throws instead of being ignored.
        assertThrows(NullPointerException::class.java) { TaskRunner(9, reg, null).run() }
    }
}
