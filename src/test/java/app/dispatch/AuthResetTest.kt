package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.auth.e_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthResetTest {
    @Test
    fun resetRemovesRegistrationsElseFailsTask() {
        var removed = 0
        e_2.l["a"] = Runnable { removed++ }
        val ok = TaskCompletionSource<Any?>()
        TaskRunner(99, e_2(), ok).run()
        assertTrue(ok.task.isSuccessful); assertEquals(1, removed); assertTrue(e_2.l.isEmpty())
        val boom = IllegalStateException("x")
        e_2.l["b"] = Runnable { throw boom }
        val bad = TaskCompletionSource<Any?>()
        TaskRunner(99, e_2(), bad).run()
        assertSame(boom, bad.task.exception); assertEquals(1, e_2.l.size)
        e_2.l.clear()
    }
}
