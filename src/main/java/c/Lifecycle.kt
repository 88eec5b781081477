/*
 * Gives each activity a Lifecycle that pushes events synchronously, in registration order, to its
 * observers. ActivityObserver in role 0 reacts to ON_CREATE by binding the back-press dispatcher
 * to its activity.
 */
package c

import java.util.concurrent.CopyOnWriteArrayList

/** The project's activity-like base: its [lifecycle] tells observers about its events. */
open class ComponentActivity {
    val lifecycle = Lifecycle()
}

/** Events a [ComponentActivity] goes through. */
enum class Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }

/** Receives an activity's lifecycle events. */
fun interface LifecycleObserver {
    fun onEvent(event: Event)
}

/** An activity's lifecycle: every registered observer receives each event dispatched after it joined. */
class Lifecycle {
    /**
     * Copy-on-write lets an observer register another during a dispatch without
     * ConcurrentModificationException. The newcomer misses the event in progress because iteration
     * uses a snapshot.
     */
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    /** Registers [observer]. */
    fun addObserver(observer: LifecycleObserver) { observers.add(observer) }

    fun dispatch(event: Event) { for (observer in observers) observer.onEvent(event) }
}

/** An activity's back-press dispatcher; it is bound to its activity once that is created. */
class OnBackPressedDispatcher {
    var activity: ComponentActivity? = null
}

/** Lifecycle observer with several roles; role 0 binds [dispatcher] to [activity] when the activity is created. */
class ActivityObserver(val role: Int, private val dispatcher: OnBackPressedDispatcher, private val activity: ComponentActivity) : LifecycleObserver {
    override fun onEvent(event: Event) {
        // Other roles and other events leave the dispatcher unchanged.
        if (role == 0 && event == Event.ON_CREATE) dispatcher.activity = activity
    }
}
