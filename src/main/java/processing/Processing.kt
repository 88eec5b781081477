/*
 * Carries surfaces between processing nodes. A SurfaceEdge holds a stream's spec and its
 * SettableSurface, whose future yields the surface. LinkFunction is applied to that surface and
 * returns a completed future of a LinkedOutput, which bundles the surface with a format and two
 * camera targets.
 */
package processing

import android.util.Size
import futures.ListenableResult
import futures.ResultFuture
import futureutil.AsyncFunction
import imaging.OutputTarget

/** Spec of a stream: the resolution of its surface. */
class StreamSpec(val resolution: Size)

/** The surface an edge carries; [surfaceFuture] completes with it once it is provided. */
class SettableSurface(private val future: ListenableResult) {
    fun surfaceFuture() = future
}

/** Edge between surface-processing nodes; one consumer may be linked to it. */
class SurfaceEdge(val streamSpec: StreamSpec, val hasTransform: Boolean, val settableSurface: SettableSurface) {
    /**
     * Callers set these flags; once closed is true, checkNotClosed throws IllegalStateException.
     */
    var linked = false
    var closed = false

    fun checkNotClosed() = check(!closed) { "Edge is already closed." }
}

/** Output of a linked edge: its surface, format and the two cameras' targets. */
class LinkedOutput(val surface: Any?, val format: Int, val primary: OutputTarget, val secondary: OutputTarget)

/** Turns an edge's surface, once it exists, into the [LinkedOutput] for the processor. */
class LinkFunction(
    edge: SurfaceEdge,
    settableSurface: SettableSurface,
    private val format: Int,
    private val primaryTarget: OutputTarget,
    private val secondaryTarget: OutputTarget,
) : AsyncFunction {
    /**
     * The future is set before it is returned, so whatever chains on it receives the output at
     * once.
     */
    override fun apply(input: Any?): ListenableResult = ResultFuture().also { it.set(LinkedOutput(input, format, primaryTarget, secondaryTarget)) }
}
