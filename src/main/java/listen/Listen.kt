/*
 * Filters and holds query snapshots. A QueryListener forwards a snapshot only when its document
 * list differs from the one it last raised. QueryListeners groups the listeners of one query with
 * the last dispatched snapshot.
 */
package listen

typealias Query = querycore.Query
typealias ViewSnapshot = querycore.ViewSnapshot

/** Whether the client reaches the backend; a new event manager does not know yet. */
enum class OnlineState { UNKNOWN }

/** One listener of a query: raises each snapshot whose documents differ from the last one it raised. */
class QueryListener(private val listener: (ViewSnapshot) -> Unit) {
    private var raised: ViewSnapshot? = null

    /** True when [snapshot] was raised to the listener. */
    fun onViewSnapshot(snapshot: ViewSnapshot): Boolean {
        // Lists compare element by element, so the same documents in the same order are dropped;
        // the first snapshot always passes because raised starts null.
        if (snapshot.documents == raised?.documents) return false
        raised = snapshot
        listener(snapshot)
        return true
    }
}

/** The listeners of one query, and the last snapshot dispatched to them. */
class QueryListeners {
    val listeners = ArrayList<QueryListener>()
    var lastSnapshot: ViewSnapshot? = null
}
