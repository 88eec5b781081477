// Stand-in for the Flutter engine's texture registry; the engine (or a test) supplies the producers.
package io.flutter.view

import android.view.Surface

/** Textures that Flutter draws from. */
interface TextureRegistry {
    /** A texture whose surface the plug-in renders into. */
    interface SurfaceProducer {
        fun setCallback(callback: Callback?)

        /**
         * Flutter's producer also has id, width, height and release.
         */
        fun setSize(width: Int, height: Int)

        val surface: Surface

        /** Lifecycle callback the producer holds on to; nothing in this project calls its methods. */
        interface Callback
    }
}
