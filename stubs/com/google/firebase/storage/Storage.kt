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

/** One page of a listing: items [a], sub-folders [b], and the next page's token [c] (null on the last page). */
class h_2(val a: List<Any>, val b: List<Any>, val c: String?)

/** A folder whose children (names ending in "/" are sub-folders) are listed [pageSize] at a time. */
class p_2(private val children: List<String>, private val pageSize: Int) {
    fun c(maxResults: Int?, pageToken: String?): Task<h_2> {
        val from = pageToken?.toInt() ?: 0
        val to = minOf(children.size, from + (maxResults ?: pageSize))
        val (folders, items) = children.subList(from, to).partition { it.endsWith("/") }
        return Tasks.forResult(h_2(items, folders, if (to < children.size) to.toString() else null))
    }
}

/** Holds the lock [a] shared by code that registers and removes listeners. */
class y_2 {
    @JvmField
    val a = Any()
}
