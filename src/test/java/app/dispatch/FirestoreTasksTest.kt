package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.*
import com.google.firebase.firestore.local.f_2
import com.google.firebase.firestore.local.s_2
import com.google.firebase.firestore.local.y0_2
import com.google.firebase.storage.y_2
import com.google.protobuf.ByteString
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FirestoreTasksTest {
    private fun clear(fs: FirebaseFirestore) = TaskCompletionSource<Any?>().also { TaskRunner(5, fs, it).run() }.task
    @Test fun clearsPersistenceUnlessRunning() {
        val fs = FirebaseFirestore(RuntimeEnvironment.getApplication(), "db", "k"); val name = y0_2.name("db", "k")
        y0_2.databases[name] = s_2()
        assertTrue(clear(fs).isSuccessful); assertFalse(name in y0_2.databases)
        y0_2.open.add(name)
        assertEquals(FirebaseFirestoreException.Code.FAILED_PRECONDITION, (clear(fs).exception as FirebaseFirestoreException).code)
        y0_2.open.clear()
    }
    @Test fun sendsSnapshotEvents() {
        val got = ArrayList<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) { got.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        }
        val w = SnapshotEvent(); val h = SnapshotEventSender(SnapshotStream(sink))
        TaskRunner(6, h, w).run(); TaskRunner(6, h, null).run()
        assertEquals(listOf(w, null), got)
    }
    @Test fun savesBundleMetadata() { val st = s_2(); val m = p6.d_2(); TaskRunner(7, st, m).run(); assertSame(m, st.l.saved) }
    @Test fun savesStreamToken() { val st = s_2(); val m = ByteString.copyFromUtf8("token"); TaskRunner(8, st, m).run(); assertSame(m, st.f.lastStreamToken) }
    @Test fun unregistersListener() {
        val reg = f_2(y_2()); val item = Any()
        reg.d[item] = 1; reg.c.add(item); m7.c_2.c.items.add(item)
        TaskRunner(9, reg, item).run()
        assertTrue(reg.d.isEmpty() && reg.c.isEmpty() && item !in m7.c_2.c.items)
        assertThrows(NullPointerException::class.java) { TaskRunner(9, reg, null).run() }
    }
}
