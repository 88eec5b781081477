/*
 * Checks the red-black tree that DynamicHolder builds, both through buildTree on shuffled keys and
 * through the lower-level buildNode and addNode steps. bh walks any result, asserts the red-black
 * rules, and returns the black height so each parent can compare its two subtrees.
 */
package app.session

import kotlin.random.Random
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tree.*

@RunWith(RobolectricTestRunner::class)
class SortedTreeTest {
    // Black height of n; fails on a red node with a red child or on unequal heights.
    private fun bh(n: TreeNode): Int {
        if (n !is LinkedNode) return 1
        if (n is RedNode) assertFalse(n.left is RedNode || n.right is RedNode)
        val l = bh(n.left)
        assertEquals(l, bh(n.right))
        // Red nodes add no level, so a black node over two leaves gives 2 and a red one gives 1.
        return l + if (n is RedNode) 0 else 1
    }

    @Test fun buildTree() {
        for (n in listOf(0, 1, 2, 5, 12, 31)) {
            val keys = (0 until n).shuffled(Random(n)).toMutableList<Any?>()
            val m = DynamicHolder.buildTree(keys, (0 until n).associateWith<Any?, Any?> { "v$it" }, compareBy<Any?> { it as Int })
            // buildTree leaves the passed key list sorted in place.
            assertEquals((0 until n).toList(), keys)
            assertEquals((0 until n).toList(), m.keys.toList())
            assertEquals(n, m.size)
            for (k in 0 until n) assertEquals("v$k", m[k])
            assertNull(m[n])
            assertFalse(m.root is RedNode)
            bh(m.root)
        }
    }

    @Test fun buildNodeAndAddNode() {
        val h = DynamicHolder(mapOf<Any?, Any?>(1 to "a", 2 to "b", 3 to "c", 4 to "d"), listOf<Any?>(1, 2, 3, 4))
        // With arguments 1 and 3 over keys [1, 2, 3, 4], the subtree holds 2, 3 and 4, is rooted
        // at the middle key 3, and is all black.
        val r = h.buildNode(1, 3) as BlackNode
        assertEquals(listOf(3, 2, 4), listOf(r.key, (r.left as BlackNode).key, (r.right as BlackNode).key))
        h.addNode(NodeColor.BLACK, 2, 2)
        h.addNode(NodeColor.RED, 2, 0)
        // After the two adds, tertiaryValue is black 3 with right child 4, and quaternaryValue is
        // red 1 with right child 2, linked as 3's left child.
        val head = h.tertiaryValue as BlackNode
        val tail = h.quaternaryValue as RedNode
        assertSame(tail, head.left)
        assertEquals(listOf(3, 4, 1, 2), listOf(head.key, (head.right as BlackNode).key, tail.key, (tail.right as BlackNode).key))
    }
}
