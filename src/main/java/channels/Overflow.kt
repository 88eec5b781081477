package channels

/** What a full channel does with a new element. */
typealias Overflow = kotlinx.coroutines.channels.BufferOverflow
