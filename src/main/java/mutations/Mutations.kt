/*
 * Models local writes. applyTo turns a document's current state into its state after the write and
 * keeps the version and read time. A Mutation replaces all data, while a PatchMutation merges
 * fields.
 */
package mutations

import docmodel.MutableDocument
import docmodel.SnapshotVersion

/** A local write of [value] over the whole document at [key]. */
open class Mutation(val key: String, val value: Map<String, Any?>) {
    /** The document as this write leaves it locally. */
    open fun applyTo(doc: MutableDocument) = MutableDocument(key, doc.version, value, doc.readTime, true)
}

/** A local write of only the fields in [value]; a document that does not exist stays as it is. */
class PatchMutation(key: String, value: Map<String, Any?>) : Mutation(key, value) {
    /**
     * Map plus keeps the existing fields and lets value win on shared keys: data {a=1, b=2}
     * patched with {b=3} gives {a=1, b=3}. This assumes a found document has non-null data.
     */
    override fun applyTo(doc: MutableDocument) =
        if (doc.isFoundDocument()) MutableDocument(key, doc.version, doc.data!! + value, doc.readTime, true) else doc
}

/** The pending local [mutation] of a document, from batch [largestBatchId]. */
class Overlay(val largestBatchId: Int, val mutation: Mutation)

/** The outcome of one committed write: the commit [version] and the values its transforms produced. */
data class MutationResult(val version: SnapshotVersion, val transformResults: List<Any?>)
