/*
 * Reads emoji entries from a flatbuffer metadata list and indexes them in a tree keyed by code
 * point. A sequence of code points walks down from the root to the node that holds its entry.
 * Metadata reads from the buffer on every call and caches nothing.
 */
package emoji

import android.util.SparseArray
import app.session.DynamicHolder
import flatbuf.MetadataList
import flatbuf.Table

/** The [index]-th emoji entry of the metadata list a holder keeps in primaryValue. */
class Metadata(holder: DynamicHolder, val index: Int) {
    /**
     * The cast throws ClassCastException when primaryValue is not a MetadataList.
     */
    private val list = holder.primaryValue as MetadataList

    /** The entry's table: field 4 is its id, field 16 its code points. */
    fun item(): Table = list.table(6, index)

    /**
     * Code points are 4-byte ints, so the i-th lies at the vector start plus i * 4, and i is not
     * range-checked.
     */
    fun codepointAt(i: Int): Int = item().let { it.buffer.getInt(it.vector(16) + i * 4) }
}

/** Code-point tree node: children by code point, and the entry whose sequence ends here. */
class MetadataNode(capacity: Int) {
    private val children = SparseArray<MetadataNode>(capacity)
    var data: Metadata? = null
        private set

    fun get(codepoint: Int): MetadataNode? = children.get(codepoint)

    /** Indexes [item] under its code points [start]..[end]. */
    fun put(item: Metadata, start: Int, end: Int) {
        val codepoint = item.codepointAt(start)
        // Nodes created along the way start with capacity 1.
        val node = children.get(codepoint) ?: MetadataNode(1).also { children.put(codepoint, it) }
        // end is inclusive, so put(item, 0, 2) stores the item three levels down, and a second
        // entry with the same sequence replaces the first.
        if (end > start) node.put(item, start + 1, end) else node.data = item
    }
}
