/*
 * Reads a red-black tree as a read-only sorted map. Nodes link to left and right subtrees, and the
 * one shared EmptyNode marks the end of a branch. SortedTreeMap walks the tree by comparator for
 * lookups and in order for iteration.
 */
package tree

import java.util.AbstractMap.SimpleImmutableEntry

/** A subtree of the red-black tree behind [SortedTreeMap]. */
interface TreeNode

/** The empty subtree, one shared instance. */
class EmptyNode private constructor() : TreeNode {
    companion object {
        @JvmField
        val INSTANCE = EmptyNode()
    }
}

/** Colour of a run added by the tree builder. */
enum class NodeColor { BLACK, RED }

/** A key/value node; null children stand for the empty subtree. */
abstract class LinkedNode(val key: Any?, val value: Any?, left: TreeNode?, right: TreeNode?) : TreeNode {
    /**
     * Only left can change after construction, and only through attach.
     */
    var left: TreeNode = left ?: EmptyNode.INSTANCE
        private set
    val right: TreeNode = right ?: EmptyNode.INSTANCE

    /** Links the builder's next run below this one; it holds smaller keys, so it goes left. */
    fun attach(node: LinkedNode) {
        left = node
    }
}

/** A red node. */
class RedNode(key: Any?, value: Any?, left: TreeNode?, right: TreeNode) : LinkedNode(key, value, left, right)

/** A black node. */
class BlackNode(key: Any?, value: Any?, left: TreeNode?, right: TreeNode?) : LinkedNode(key, value, left, right)

/** The bits of size + 1 and the index of the highest one, which give the builder's runs. */
class BinaryCounter(size: Int) {
    /**
     * Held as a Long, so size + 1 cannot overflow even for Int.MAX_VALUE.
     */
    val bits = size + 1L
    /**
     * The index of the highest set bit: size 6 gives bits 7 (binary 111) and length 2, while size
     * 0 gives bits 1 and length 0.
     */
    val length = 63 - bits.countLeadingZeroBits()
}

/** Read-only map over a red-black tree: lookups walk it by [comparator], iteration is in key order. */
class SortedTreeMap(val root: TreeNode, private val comparator: Comparator<Any?>) : AbstractMap<Any?, Any?>() {
    override val entries: Set<Map.Entry<Any?, Any?>>
        get() = LinkedHashSet<Map.Entry<Any?, Any?>>().also { collect(root, it) }

    override fun get(key: Any?) = find(key)?.value

    override fun containsKey(key: Any?) = find(key) != null

    private fun find(key: Any?): LinkedNode? {
        var node = root
        while (node is LinkedNode) {
            // Assumes the tree was ordered by this same comparator, with smaller keys on the left.
            val c = comparator.compare(key, node.key)
            if (c == 0) return node
            node = if (c < 0) node.left else node.right
        }
        // Reaching an EmptyNode means the key is absent; a key mapped to a null value is still
        // found, so containsKey tells the two apart.
        return null
    }

    private fun collect(node: TreeNode, out: MutableSet<Map.Entry<Any?, Any?>>) {
        if (node !is LinkedNode) return
        collect(node.left, out)
        out.add(SimpleImmutableEntry(node.key, node.value))
        collect(node.right, out)
    }
}
