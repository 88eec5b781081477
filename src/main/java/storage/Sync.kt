/*
 * Keeps a SyncManager's items and changes them only through Transactions. run copies the items
 * under the manager's lock, lets a SyncTask add a holder's pending list to the copy, and stores
 * the copy once the task returns. SyncState publishes a result whenever update is called.
 */
package storage

import androidx.fragment.app.Fragment
import app.session.DynamicHolder
import kotlinx.coroutines.channels.SendChannel

/** The items a sync pass left in the manager. */
class SyncResult(val items: List<Any?>)

/** The manager's published state: the latest sync result. */
class SyncState {
    @Volatile
    var value: SyncResult? = null
        private set

    fun update(result: SyncResult) { value = result }
}

/** Keeps synced items, applies pending ones in transactions and publishes each result in [state]. */
class SyncManager {
    @Volatile
    var items: List<Any?> = emptyList()
        private set
    val state = SyncState()

    fun transactionRunner() = Transactions()

    /** Runs a task on a copy of the items and commits the copy only when the task finishes. */
    inner class Transactions {
        // The lock is on the manager rather than the runner, so transactions from every runner
        // that transactionRunner hands out are serialised.
        fun run(task: SyncTask): SyncResult = synchronized(this@SyncManager) {
            val working = ArrayList(items)
            // If apply throws, the assignment never runs and items keeps the old list. For
            // example, items [a] with pending [b] commit [a, b].
            task.apply(working).also { items = working }
        }
    }

    companion object {
        /** The current items, read afresh ([flag] is not used: nothing is cached). */
        @JvmStatic
        fun refresh(manager: SyncManager, flag: Boolean) = SyncResult(manager.items)
    }
}

/** Adds the pending list a holder keeps in tertiaryValue to a transaction's items. */
class SyncTask(val manager: SyncManager, private val holder: DynamicHolder, completion: Any?) {
    fun apply(items: MutableList<Any?>): SyncResult {
        items.addAll(holder.tertiaryValue as List<*>)
        return SyncResult(items.toList())
    }
}

/** Runs when a scope's job ends: closes the channel the fragment's holder keeps in tertiaryValue. */
class CompletionHandler(val fragment: Fragment, private val holder: DynamicHolder) : (Throwable?) -> Unit {
    /**
     * A null cause closes the channel normally; a non-null cause closes it with that cause.
     */
    override fun invoke(cause: Throwable?) { (holder.tertiaryValue as SendChannel<*>).close(cause) }
}
