/*
 * Defines how a capture config's options reach a builder; ConfigUnpacker copies all of them.
 */
package shared

import capture.CaptureConfig
import com.google.firebase.firestore.local.CompositeHolder

/** Fills a capture-config builder from a use case's config. */
interface OptionUnpacker {
    fun unpack(config: CaptureConfig, target: CompositeHolder)
}

/** Copies every option of the config into the builder. */
class ConfigUnpacker : OptionUnpacker {
    override fun unpack(config: CaptureConfig, target: CompositeHolder) {
        // putAll overwrites any option the builder already holds under the same key.
        target.options.putAll(config.options)
    }
}
