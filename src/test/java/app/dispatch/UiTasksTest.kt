/*
 * Runs TaskRunner with selectors 2, 3 and 11. The first makes an OnBackPressedDispatcher follow an
 * activity's lifecycle, the second releases the handles held in two Ref boxes, and the third posts
 * a value, or null, into a LatestValue.
 */
package app.dispatch

import androidx.fragment.app.FragmentActivity
import c.Event
import c.OnBackPressedDispatcher
import ca.ReleasableHandle
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTasksTest {
    @Test fun observerReceivesActivityEvents() {
        val a = FragmentActivity(); val d = OnBackPressedDispatcher()
        TaskRunner(2, a, d).run()
        // ON_START leaves the dispatcher's activity null, while ON_CREATE sets it to the activity.
        a.lifecycle.dispatch(Event.ON_START); assertNull(d.activity)
        a.lifecycle.dispatch(Event.ON_CREATE); assertSame(a, d.activity)
    }

    @Test fun releasesBothHandles() {
        val x = Ref.ObjectRef<Any?>().apply { element = ReleasableHandle() }; val y = Ref.ObjectRef<Any?>().apply { element = ReleasableHandle() }
        TaskRunner(3, x, y).run()
        assertTrue((x.element as ReleasableHandle).released && (y.element as ReleasableHandle).released)
    }

    @Test fun postsValue() {
        val n = ca.LatestValue(); val v = da.PostedValue()
        TaskRunner(11, n, v).run(); assertSame(v, n.latest)
        // Null is posted too, so it replaces the earlier value instead of being skipped.
        TaskRunner(11, n, null).run(); assertNull(n.latest)
    }
}
