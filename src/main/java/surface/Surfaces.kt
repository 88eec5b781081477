package surface

import imaging.ColorRange

/** A camera of a dual-camera setup. */
class CameraUnit

/** Surface that is provided later. */
class DeferredSurface

/** Config of an output: its surface, shared surfaces, mirror mode, surface group and dynamic range. */
class OutputSpec(
    val surface: DeferredSurface,
    val sharedSurfaces: List<DeferredSurface>,
    val mirrorMode: Int,
    val surfaceGroupId: Int,
    val dynamicRange: ColorRange,
)
