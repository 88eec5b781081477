/*
 * When accept is called, releases the surface it was built with, not the surface passed in.
 */
package surfaces

import android.view.Surface
import java.util.function.Consumer

/** Result callback of a provided surface; kind 1 releases the surface once the camera is done with it. */
class SurfaceCallback(private val surface: Surface, kind: Int) : Consumer<Surface> {
    override fun accept(used: Surface) = surface.release()
}
