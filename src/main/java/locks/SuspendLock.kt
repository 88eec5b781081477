/*
 * Wraps a kotlinx Mutex so callers lock by suspending and unlock with a plain call.
 */
package locks

import kotlinx.coroutines.sync.Mutex

/** A coroutine lock: [acquire] suspends until the lock is free. */
class SuspendLock {
    private val mutex = Mutex()

    suspend fun acquire() = mutex.lock()

    fun release(owner: Any?) = mutex.unlock(owner)
}
