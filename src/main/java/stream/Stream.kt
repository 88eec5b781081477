/*
 * Holds stream configuration. ModeLookup maps camera ids to capture modes, and StreamSession
 * bundles an open stream's settings. UndeliveredHandler passes a dropped render request to the
 * owner's primary callback.
 */
package stream

import app.session.MultiRoleHandler
import capture.CaptureMode
import capture.CaptureOptions
import pipeline.PipelineHandle
import render.RenderRequest
import render.RenderTarget

/** Request for a stream, handed on to its session. */
class StreamRequest

/** Capture mode of each camera, by camera id. */
class ModeLookup(private val modes: Map<String, CaptureMode>) {
    /**
     * Gives null for a camera id with no mode.
     */
    fun modeFor(cameraId: String) = modes[cameraId]
}

/** Registry of the cameras' capture modes. */
class ModeRegistry(val lookup: ModeLookup)

/** Config of an open stream. */
class StreamSession(
    val request: StreamRequest,
    val pipeline: PipelineHandle,
    val streamId: Int,
    val parameters: Map<*, *>,
    val extraParameters: Map<*, *>,
    val target: RenderTarget?,
    val options: CaptureOptions,
    val modeSupported: Boolean,
)

/** Hands a render request the queue dropped undelivered to the owner's flush callback, so none is lost silently. */
class UndeliveredHandler(private val owner: MultiRoleHandler, kind: Int) : (RenderRequest) -> Unit {
    /**
     * owner.primary must hold a function that takes a list; each dropped request goes to it as a
     * separate one-element list.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(request: RenderRequest) = (owner.primary as (List<RenderRequest>) -> Unit)(listOf(request))
}
