package app.dispatch

import androidx.fragment.app.r0_2
import c.Event
import c.w_2
import ca.d0_2
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTasksTest {
    @Test fun observerReceivesActivityEvents() {
        val a = r0_2(); val d = w_2()
        TaskRunner(2, a, d).run()
        a.lifecycle.dispatch(Event.ON_START); assertNull(d.activity)
        a.lifecycle.dispatch(Event.ON_CREATE); assertSame(a, d.activity)
    }

    @Test fun releasesBothHandles() {
        val x = Ref.ObjectRef<Any?>().apply { element = d0_2() }; val y = Ref.ObjectRef<Any?>().apply { element = d0_2() }
        TaskRunner(3, x, y).run()
        assertTrue((x.element as d0_2).released && (y.element as d0_2).released)
    }

    @Test fun postsValue() {
        val n = ca.n_2(); val v = da.e_2()
        TaskRunner(11, n, v).run(); assertSame(v, n.latest)
        TaskRunner(11, n, null).run(); assertNull(n.latest)
    }
}
