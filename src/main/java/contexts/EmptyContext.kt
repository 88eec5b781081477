/*
 * Exposes Kotlin's EmptyCoroutineContext through a companion field of a class that cannot be
 * instantiated.
 */
package contexts

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Holds the empty coroutine context. */
class EmptyContext private constructor() {
    companion object {
        val INSTANCE: CoroutineContext = EmptyCoroutineContext
    }
}
