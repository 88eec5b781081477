/*
 * Defines queries, their snapshots and a transaction's read versions; a Query matches a document
 * by its parent path and field equality.
 */
package querycore

import docmodel.MutableDocument
import docmodel.SnapshotVersion

/** A query for the documents directly in collection [path] whose fields equal [filters]. */
data class Query(val path: String, val filters: Map<String, Any?> = emptyMap()) {
    fun matches(document: MutableDocument): Boolean {
        val data = document.data ?: return false
        // The parent is the key up to its last slash, so key rooms/a/msgs/1 matches path
        // rooms/a/msgs. A null filter value needs the field present and null, and a document with
        // no data never matches.
        return document.key.substringBeforeLast('/') == path && filters.all { (f, v) -> f in data && data[f] == v }
    }
}

/** The [documents] of [query] at one moment. */
data class ViewSnapshot(val query: Query, val documents: List<MutableDocument>)

/** A transaction's record of the version of each document it read. */
class CoreTransaction {
    val readVersions = HashMap<String, SnapshotVersion>()
}
