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

/** The local store with its caches; [m] takes its events. */
class LocalStore(val indexManager: IndexManager = IndexManager(), val localDocuments: LocalDocumentsView = LocalDocumentsView()) {
    val bundleCache = BundleCache()
    val mutationQueue = MutationQueue()
    var m: Any? = null
}

/** Holds a running instance's [localStore]. */
class LocalStoreHolder(val localStore: LocalStore)

/** The bundle cache: the last saved bundle metadata. */
class BundleCache {
    var saved: p6.BundleMetadata? = null

    /**
     * Firestore's bundle cache keeps metadata for each bundle id, but this stub keeps only the
     * last saved one, so saving replaces any earlier bundle, and null is accepted.
     */
    fun saveBundleMetadata(metadata: p6.BundleMetadata?) {
        saved = metadata
    }
}

/** The mutation queue: the last stream token. */
class MutationQueue {
    var lastStreamToken: ByteString? = null
}

/** The remote document cache, by key. */
class RemoteDocumentCache {
    val docs = HashMap<String, MutableDocument>()

    /** At most [limit] documents of [group] past [offset], in offset order. */
    fun getAll(group: String, offset: IndexOffset, limit: Int): MutableMap<Any?, Any?> =
        docs.values.filter { collectionGroup(it.key) == group && IndexOffset.fromDocument(it) > offset }
            .sortedBy { IndexOffset.fromDocument(it) }.take(limit).associateByTo(HashMap<Any?, Any?>()) { it.key }

    /** The stored document, or an invalid one when none is stored. */
    fun get(key: String) = docs[key] ?: MutableDocument.newInvalidDocument(key)
}

/** The document overlay cache: each document's pending local write. */
class DocumentOverlayCache {
    val overlays = HashMap<String, Overlay>()

    /** At most [count] overlays of [group] from batches after [batchId], oldest batch first. */
    fun getOverlays(batchId: Int, count: Int, group: String): MutableMap<Any?, Any?> =
        overlays.values.filter { it.largestBatchId > batchId && collectionGroup(it.mutation.key) == group }
            .sortedBy { it.largestBatchId }.take(count).associateByTo(HashMap<Any?, Any?>()) { it.mutation.key }
}

/** The local documents view: the remote documents seen through their overlays. */
class LocalDocumentsView(
    val remoteDocumentCache: RemoteDocumentCache = RemoteDocumentCache(),
    val documentOverlayCache: DocumentOverlayCache = DocumentOverlayCache(),
) {
    /** Adds the stored overlays of [keys] that [overlays] lacks. */
    fun populateOverlays(overlays: MutableMap<Any?, Any?>, keys: Set<*>) {
        for (k in keys) if (k !in overlays) documentOverlayCache.overlays[k as String]?.let { overlays[k] = it }
    }

    /** The documents with their overlays applied; overlays are whole, so [existenceChanged] needs nothing more. */
    fun computeViews(docs: Map<*, *>, overlays: Map<*, *>, existenceChanged: Set<*>) = docs.entries.associate { (k, v) ->
        k as String to ((overlays[k] as Overlay?)?.mutation?.applyTo(v as MutableDocument) ?: v as MutableDocument)
    }
}

/** A local documents result: the [largestBatchId] and the [documents]. */
class LocalDocumentsResult(val largestBatchId: Int, val documents: DocumentMap) {
    companion object {
        @JvmStatic
        fun fromOverlayedDocuments(largestBatchId: Int, documents: Map<String, MutableDocument>) =
            LocalDocumentsResult(largestBatchId, DocumentMap(documents))
    }
}

/** The index manager: each indexed collection group's offset, and the indexed fields of each document. */
class IndexManager {
    val offsets = TreeMap<String, IndexOffset>()
    val entries = HashMap<String, Map<String, Any?>>()
    private val updated = HashMap<String, Int>()
    private var seq = 0

    /** The group updated least recently (never-updated ones first, then by name). */
    fun getNextCollectionGroupToUpdate(): String? = offsets.keys.minByOrNull { updated[it] ?: 0 }

    fun getMinOffset(group: String) = offsets.getValue(group)

    fun updateIndexEntries(docs: DocumentMap) {
        // Firestore's index manager writes entries only for the fields of the indexes configured
        // for the document's collection group, while this stub keeps every found document's whole
        // data.
        for ((k, d) in docs) if (d.isFoundDocument()) entries[k] = d.data!! else entries.remove(k)
    }

    fun updateCollectionGroup(group: String, offset: IndexOffset) {
        offsets[group] = offset
        updated[group] = ++seq
    }
}

/**
 * One class, three uses: the index backfiller (local store holders [primary] and [secondary], document budget
 * [maxDocuments]), a listener registry (lock holder [primary], listeners [d], queue [c]) and a capture-config
 * builder ([options]).
 */
class CompositeHolder(val primary: Any? = null, val secondary: Any? = null, val maxDocuments: Int = 0) {
    val d = HashMap<Any?, Any?>()
    val c = ConcurrentLinkedQueue<Any?>()

    @JvmField
    val options = HashMap<Any?, Any?>()

    /** The built options. */
    fun f(): Map<Any?, Any?> = HashMap(options)
}

/** The local persistence of Firestore instances, in memory by database name. */
class LocalPersistence {
    companion object {
        /** Local data by database name; a name in [open] belongs to a running instance. */
        val databases = HashMap<String, LocalStore>()
        val open = HashSet<String>()

        fun name(databaseId: String, persistenceKey: String) = "firestore.$persistenceKey.$databaseId"

        /** Clears one database's local data, which must not be in use. */
        @JvmStatic
        fun clearPersistence(context: Context, databaseId: String, persistenceKey: String) {
            val name = name(databaseId, persistenceKey)
            if (name in open) {
                throw FirebaseFirestoreException("Persistence cannot be cleared while the firestore instance is running.", FirebaseFirestoreException.Code.FAILED_PRECONDITION)
            }
            databases.remove(name)
        }
    }
}
