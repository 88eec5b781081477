package support

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** Makes channels as Kotlin's `Channel(...)` does when some arguments are left at their defaults. */
object ChannelFactory {
    /** [mask] marks the defaulted arguments: 2 the overflow, 4 the undelivered-element handler. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun create(capacity: Int, overflow: Any?, onUndelivered: Any?, mask: Int): Any? = Channel<Any?>(
        capacity,
        if (mask and 2 != 0) BufferOverflow.SUSPEND else overflow as BufferOverflow,
        if (mask and 4 != 0) null else onUndelivered as ((Any?) -> Unit)?,
    )
}
