/*
 * Runs TaskRunner kind 99 on the auth plugin. Each registered listener removal runs and is
 * dropped, and the task succeeds. A removal that throws fails the task with that exception.
 */
package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthResetTest {
    @Test
    fun resetRemovesRegistrationsElseFailsTask() {
        var removed = 0
        FlutterFirebaseAuthPlugin.listenerRemovals["a"] = Runnable { removed++ }
        val ok = TaskCompletionSource<Any?>()
        TaskRunner(99, FlutterFirebaseAuthPlugin(), ok).run()
        assertTrue(ok.task.isSuccessful); assertEquals(1, removed); assertTrue(FlutterFirebaseAuthPlugin.listenerRemovals.isEmpty())
        val boom = IllegalStateException("x")
        FlutterFirebaseAuthPlugin.listenerRemovals["b"] = Runnable { throw boom }
        val bad = TaskCompletionSource<Any?>()
        TaskRunner(99, FlutterFirebaseAuthPlugin(), bad).run()
        // The failing removal stays registered, and because the map is static the test clears it
        // itself.
        assertSame(boom, bad.task.exception); assertEquals(1, FlutterFirebaseAuthPlugin.listenerRemovals.size)
        FlutterFirebaseAuthPlugin.listenerRemovals.clear()
    }
}
