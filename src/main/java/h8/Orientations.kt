package h8

import io.flutter.embedding.engine.systemchannels.PlatformChannel

/** Encodes values for the scanner's channels. */
object Orientations {
    /** A device orientation as its name, e.g. "PORTRAIT_UP"; null stays null. */
    fun serialize(orientation: PlatformChannel.DeviceOrientation?): Any? = orientation?.name
}
