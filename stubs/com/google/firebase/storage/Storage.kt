// Stand-in for Firebase Storage: its component registrar, a folder listed a page at a time from memory, list results.
package com.google.firebase.storage

import appcore.AppInstance
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import componentruntime.RestrictedContainer

/** Registers the storage component. */
class StorageRegistrar {
    companion object {
        @JvmStatic
        fun a(registrar: StorageRegistrar, container: RestrictedContainer): Any? =
            FirebaseStorage(container.get(AppInstance::class.java) as AppInstance)
    }
}

/** The storage component of one app. */
class FirebaseStorage(val app: AppInstance)

/** One page of a listing: its [items], its sub-folders ([prefixes]), and the next page's token (null on the last page). */
class ListResult(val items: List<Any>, val prefixes: List<Any>, val pageToken: String?)

/** A folder whose children (names ending in "/" are sub-folders) are listed [pageSize] at a time. */
class StorageReference(private val children: List<String>, private val pageSize: Int) {
    /**
     * Firebase Storage rejects maxResults outside 1 to 1000 with IllegalArgumentException, but
     * this stub accepts any value, and its page token is a decimal child index.
     */
    fun list(maxResults: Int?, pageToken: String?): Task<ListResult> {
        val from = pageToken?.toInt() ?: 0
        val to = minOf(children.size, from + (maxResults ?: pageSize))
        val (folders, items) = children.subList(from, to).partition { it.endsWith("/") }
        return Tasks.forResult(ListResult(items, folders, if (to < children.size) to.toString() else null))
    }
}

/** A storage task: its [syncObject] is the lock shared by code that registers and removes listeners. */
class StorageTask {
    @JvmField
    val syncObject = Any()
}
