/*
 * Future callback for one surface edge. A successful result is appended to the output list of the
 * owner's dual processor. A failure is only logged together with the edge, and nothing is added.
 */
package callbacks

import android.util.Log
import app.session.MultiRoleHandler
import concurrent.DualProcessor
import futures.FutureCallback
import processing.SurfaceEdge

/** Hands a linked edge's output to the dual processor of [owner] (role 20), or logs why there is none. */
class EdgeCallback(private val owner: MultiRoleHandler, private val edge: SurfaceEdge, kind: Int) : FutureCallback {
    override fun onSuccess(result: Any?) {
        (owner.primary as DualProcessor).outputs.add(result)
    }

    override fun onFailure(t: Throwable) {
        Log.w("DualSurfaceProcessorNode", "No surface for $edge", t)
    }
}
