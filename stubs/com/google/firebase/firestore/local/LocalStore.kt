// Stand-in for Firebase Firestore's local store: caches, overlays, index manager and backfiller, in memory (no SQLite).
package com.google.firebase.firestore.local

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.protobuf.ByteString
import docmodel.DocumentMap
import docmodel.IndexOffset
import docmodel.MutableDocument
import docmodel.collectionGroup
import java.util.TreeMap
import java.util.concurrent.ConcurrentLinkedQueue
import mutations.Overlay

/** The local store: index manager [e], documents view [i_2], bundle cache [l], mutation queue [f]; [m] takes its events. */
class s_2(val e: h_2 = h_2(), val i_2: d1_2 = d1_2()) {
    val l = a_2()
    val f = d0_2()
    var m: Any? = null
}

/** Holds a running instance's local store [b]. */
class e_2(val b: s_2)

/** The bundle cache: the last saved bundle metadata. */
class a_2 {
    var saved: p6.d_2? = null

    fun n(metadata: p6.d_2?) {
        saved = metadata
    }
}

/** The mutation queue: the last stream token. */
class d0_2 {
    var lastStreamToken: ByteString? = null

    fun i(token: ByteString?) {
        lastStreamToken = token
    }
}

/** The remote document cache, by key. */
class j0_2 {
    val docs = HashMap<String, MutableDocument>()

    /** At most [limit] documents of [group] past [offset], in offset order. */
    fun o(group: String, offset: IndexOffset, limit: Int): MutableMap<Any?, Any?> =
        docs.values.filter { collectionGroup(it.key) == group && IndexOffset.fromDocument(it) > offset }
            .sortedBy { IndexOffset.fromDocument(it) }.take(limit).associateByTo(HashMap<Any?, Any?>()) { it.key }

    /** The stored document, or an invalid one when none is stored. */
    fun q(key: String) = docs[key] ?: MutableDocument.newInvalidDocument(key)
}

/** The document overlay cache: each document's pending local write. */
class b_2 {
    val overlays = HashMap<String, Overlay>()

    /** At most [count] overlays of [group] from batches after [batchId], oldest batch first. */
    fun h(batchId: Int, count: Int, group: String): MutableMap<Any?, Any?> =
        overlays.values.filter { it.largestBatchId > batchId && collectionGroup(it.mutation.key) == group }
            .sortedBy { it.largestBatchId }.take(count).associateByTo(HashMap<Any?, Any?>()) { it.mutation.key }
}

/** The local documents view: remote documents [b] seen through the overlays [d]. */
class d1_2(val b: j0_2 = j0_2(), val d: b_2 = b_2()) {
    /** Adds the stored overlays of [keys] that [overlays] lacks. */
    fun m(overlays: MutableMap<Any?, Any?>, keys: Set<*>) {
        for (k in keys) if (k !in overlays) d.overlays[k as String]?.let { overlays[k] = it }
    }

    /** The documents with their overlays applied; overlays are whole, so [existenceChanged] needs nothing more. */
    fun b(docs: Map<*, *>, overlays: Map<*, *>, existenceChanged: Set<*>) = docs.entries.associate { (k, v) ->
        k as String to ((overlays[k] as Overlay?)?.mutation?.applyTo(v as MutableDocument) ?: v as MutableDocument)
    }
}

/** A local documents result: the largest batch id [a] and the documents [b]. */
class i(val a: Int, val b: DocumentMap) {
    companion object {
        @JvmStatic
        fun a(largestBatchId: Int, documents: Map<String, MutableDocument>) = i(largestBatchId, DocumentMap(documents))
    }
}

/** The index manager: each indexed collection group's offset, and the indexed fields of each document. */
class h_2 {
    val offsets = TreeMap<String, IndexOffset>()
    val entries = HashMap<String, Map<String, Any?>>()
    private val updated = HashMap<String, Int>()
    private var seq = 0

    /** The group updated least recently (never-updated ones first, then by name). */
    fun n(): String? = offsets.keys.minByOrNull { updated[it] ?: 0 }

    fun h(group: String) = offsets.getValue(group)

    fun j(docs: DocumentMap) {
        for ((k, d) in docs) if (d.isFoundDocument()) entries[k] = d.data!! else entries.remove(k)
    }

    fun f(group: String, offset: IndexOffset) {
        offsets[group] = offset
        updated[group] = ++seq
    }
}

/**
 * One class, three uses: the index backfiller (local store holders [e] and [f], document budget [b]), a listener
 * registry (lock holder [e], listeners [d], queue [c]) and a capture-config builder ([options]).
 */
class f_2(val e: Any? = null, val f: Any? = null, val b: Int = 0) {
    val d = HashMap<Any?, Any?>()
    val c = ConcurrentLinkedQueue<Any?>()

    @JvmField
    val options = HashMap<Any?, Any?>()

    /** The built options. */
    fun f(): Map<Any?, Any?> = HashMap(options)
}

/** The local persistence of Firestore instances, in memory by database name. */
class y0_2 {
    companion object {
        /** Local data by database name; a name in [open] belongs to a running instance. */
        val databases = HashMap<String, s_2>()
        val open = HashSet<String>()

        fun name(databaseId: String, persistenceKey: String) = "firestore.$persistenceKey.$databaseId"

        /** Clears one database's local data, which must not be in use. */
        @JvmStatic
        fun o(context: Context, databaseId: String, persistenceKey: String) {
            val name = name(databaseId, persistenceKey)
            if (name in open) {
                throw FirebaseFirestoreException("Persistence cannot be cleared while the firestore instance is running.", FirebaseFirestoreException.Code.FAILED_PRECONDITION)
            }
            databases.remove(name)
        }
    }
}
