package shared

import capture.CaptureConfig
import com.google.firebase.firestore.local.f_2

/** Fills a capture-config builder from a use case's config. */
interface OptionUnpacker {
    fun unpack(config: CaptureConfig, target: f_2)
}

/** Copies every option of the config into the builder. */
class ConfigUnpacker : OptionUnpacker {
    override fun unpack(config: CaptureConfig, target: f_2) {
        target.options.putAll(config.options)
    }
}
