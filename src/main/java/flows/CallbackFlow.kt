package flows

import blocks.Block
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/** A cold flow: each collection runs [block] to produce into a channel of the given capacity. */
class CallbackFlow(block: Block, context: CoroutineContext, capacity: Int, overflow: BufferOverflow) :
    Flow<Any?> by callbackFlow<Any?>({ block.invoke(this) }).buffer(capacity, overflow).flowOn(context)
