package render

/** Request to render a frame, queued until the renderer takes it. */
class RenderRequest

/** Target a stream renders into. */
class RenderTarget
