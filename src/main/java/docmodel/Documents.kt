/*
 * Models backend documents, their versions and an indexing offset, all with an order so they can
 * be compared and sorted. A document's state follows from data and version alone.
 * IndexOffset.fromDocument takes a document's readTime and key, and DocumentMap keeps documents in
 * key order.
 */
package docmodel

import java.util.TreeMap

/** The collection id of a document key such as "rooms/a/messages/m1" ("messages"). */
fun collectionGroup(key: String) = key.substringBeforeLast('/').substringAfterLast('/')

/** A point in time of the backend, to the nanosecond. */
data class SnapshotVersion(val seconds: Long, val nanos: Int = 0) : Comparable<SnapshotVersion> {
    // Seconds decide first and nanos only break ties, so (5, 999) sorts before (6, 0).
    override fun compareTo(other: SnapshotVersion) = compareValuesBy(this, other, { it.seconds }, { it.nanos })

    companion object {
        // Version (0, 0) means no version is known, and isNoDocument treats a document with it as
        // invalid rather than missing.
        val NONE = SnapshotVersion(0)
    }
}

/**
 * A document at [key] ("collection/id"): found when it has [data], missing (NoDocument) when it has only a
 * [version], invalid (not known yet) otherwise.
 */
class MutableDocument(
    val key: String,
    val version: SnapshotVersion = SnapshotVersion.NONE,
    val data: Map<String, Any?>? = null,
    val readTime: SnapshotVersion = version,
    private val localMutations: Boolean = false
) {
    /**
     * Only data decides this, so a document with data and version NONE still counts as found.
     */
    fun isFoundDocument() = data != null

    /**
     * For example, MutableDocument("a/b", SnapshotVersion(3)) is a no-document, while
     * newInvalidDocument("a/b") is neither found nor missing.
     */
    fun isNoDocument() = data == null && version != SnapshotVersion.NONE

    fun hasLocalMutations() = localMutations

    override fun toString() = "MutableDocument{key=$key, version=$version, data=$data}"

    companion object {
        @JvmStatic
        fun newInvalidDocument(key: String) = MutableDocument(key)
    }
}

/** Where indexing of a collection group got to: read time, then document key, then batch id. */
data class IndexOffset(val readTime: SnapshotVersion, val documentKey: String, val largestBatchId: Int) : Comparable<IndexOffset> {
    /**
     * Keys compare as plain strings, so "a/10" sorts before "a/9".
     */
    override fun compareTo(other: IndexOffset) =
        compareValuesBy(this, other, { it.readTime }, { it.documentKey }, { it.largestBatchId })

    companion object {
        // Batch id -1 sorts before any non-negative batch id that has the same readTime and key.
        @JvmStatic
        fun fromDocument(document: MutableDocument) = IndexOffset(document.readTime, document.key, -1)
    }
}

/** Documents sorted by key. */
class DocumentMap(documents: Map<String, MutableDocument>) {
    /**
     * The TreeMap copies the given entries, so later changes to the passed map do not show, and
     * iteration follows the string order of keys.
     */
    private val map = TreeMap(documents)

    operator fun iterator() = map.entries.iterator()

    fun size() = map.size
}
