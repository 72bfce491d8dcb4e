package app.diff

/** A one-to-one node correspondence between the old and new parsed tree. */
class TreeMatching(oldCount: Int, newCount: Int) {
    private val o2n = IntArray(oldCount) { -1 }
    private val n2o = IntArray(newCount) { -1 }
    private val marked = BooleanArray(oldCount)
    @JvmField
    var count = 0

    /**
     * Out-of-range indices read as unmatched instead of throwing.
     */
    fun forwardAt(oldIdx: Int) = if (oldIdx in o2n.indices) o2n[oldIdx] else -1
    fun backwardAt(newIdx: Int) = if (newIdx in n2o.indices) n2o[newIdx] else -1
    fun hasForward(oldIdx: Int) = forwardAt(oldIdx) != -1
    fun hasBackward(newIdx: Int) = backwardAt(newIdx) != -1
    fun isMarked(oldIdx: Int) = oldIdx in marked.indices && marked[oldIdx]

    fun link(oldIdx: Int, newIdx: Int): Boolean {
        // Rejects a pair if either side is already matched, keeping the correspondence one-to-one.
        if (o2n[oldIdx] != -1 || n2o[newIdx] != -1) return false
        o2n[oldIdx] = newIdx
        n2o[newIdx] = oldIdx
        count++
        return true
    }

    /** Marks [oldIdx] and pairs its subtree with [newIdx]'s subtree node by node in postorder. */
    fun matchSubtree(oldTree: CompactTree, newTree: CompactTree, oldIdx: Int, newIdx: Int) {
        marked[oldIdx] = true
        val size = oldTree.subtreeSize(oldIdx)
        val oldStart = oldTree.subtreeStart(oldIdx)
        val newStart = newTree.subtreeStart(newIdx)
        // Pairs by postorder offset. This assumes both subtrees have the same shape, as checked by
        // sameSubtree. Nodes already matched are skipped silently by link.
        for (j in 0 until size) link(oldStart + j, newStart + j)
    }

    companion object
}
