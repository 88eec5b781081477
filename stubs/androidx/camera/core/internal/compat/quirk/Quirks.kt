// Stand-in for CameraX's device quirk classes (markers only; no device list).
package androidx.camera.core.internal.compat.quirk

/** Quirk of devices that run short of memory while capturing. */
class LowMemoryQuirk

/** Quirk of devices that write wrong JPEG metadata. */
class IncorrectJpegMetadataQuirk
