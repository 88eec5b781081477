// Stand-in for the Flutter engine's platform channel; only its device orientations are used.
package io.flutter.embedding.engine.systemchannels

/** The engine's platform channel. */
class PlatformChannel {
    /** Orientations the device can be in. */
    enum class DeviceOrientation { PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT }
}
