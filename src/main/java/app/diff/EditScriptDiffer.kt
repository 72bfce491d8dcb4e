package app.diff

import app.diff.ChunkCallbackProvider.ChunkCallback
import com.altatix.impact.diff.EditAction

/**
 * Top-down breadth-first edit script generation over two matched trees.
 *
 * For each new node visited in breadth-first order:
 * - **Insert**: new node is unmatched → create shadow old node, record [EditAction.Insert].
 * - **Update**: matched pair where the labels differ →
 *   record [EditAction.Update].
 * - **Move**: matched pair whose old parent is not the match of the new
 *   parent → record [EditAction.Move].
 *
 * The children of each visited node are then aligned through a [ChunkCallback];
 * children it leaves unplaced are recorded as [EditAction.Move].
 *
 * Real old nodes use indices `0..oldN-1`, the virtual root sits at `oldN`,
 * and shadow nodes take indices from `oldN + 1` upward.
 *
 * After the top-down walk, old tree nodes with no match are emitted as
 * [EditAction.Delete].
 *
 * [buckets] is an array of child buckets — one per old-side node. Every key
 * is known up front, so no HashMap, no boxing.
 */
class EditScriptDiffer(
    private val algorithm: ChunkCallbackProvider = LisMatcher(),
) : DiffAlgorithm {
    override fun diff(
        oldTree: CompactTree,
        newTree: CompactTree,
        matching: TreeMatching,
    ): List<EditAction> {
        val oldN = oldTree.nodeCount
        val newN = newTree.nodeCount
        val virtualRoot = oldN // virtual root in old-index space; newN plays that role in new-index space
        val capacity = oldN + newN + 1 // [0..oldN) real, [oldN] virtual, [oldN+1..] inserts
        // Each new node gets at most one shadow, so oldN + newN + 1 slots suffice. With oldN = 3
        // and newN = 4, real nodes are 0..2, the virtual root is 3, shadows are 4..7, and capacity
        // is 8.
        val buckets = arrayOfNulls<IntList>(capacity)
        val parents = IntArray(capacity) { -1 }
        // oldToNew maps an old-side index to its new index. newToOld maps a new index, with newN
        // standing for the virtual root, to its old-side index. -1 means there is no counterpart.
        val oldToNew = IntArray(capacity) { -1 }
        val newToOld = IntArray(newN + 1) { -1 }
        var cursor = virtualRoot + 1

        // Seed child buckets and parents from the old tree in one pass.
        for (i in 0..<oldN) {
            val count = oldTree.childCount(i)
            if (count > 0) {
                val list = IntList(count)
                val start = oldTree.childStart(i)
                for (c in 0..<count) list.add(oldTree.children[start + c])
                buckets[i] = list
            }
            val p = oldTree.parent(i)
            // Top-level old nodes hang under the virtual root.
            parents[i] = if (p < 0) virtualRoot else p
        }

        // Virtual root starts with just the real old root.
        val rootBucket = IntList(2)
        if (oldN > 0) rootBucket.add(oldTree.lastIndex)
        buckets[virtualRoot] = rootBucket
        // The two virtual roots are paired with each other.
        newToOld[newN] = virtualRoot
        oldToNew[virtualRoot] = newN

        // Register matched pairs in both directions.
        for (i in 0..<oldN) {
            val j = matching.forwardAt(i)
            if (j != -1) {
                newToOld[j] = i
                oldToNew[i] = j
            }
        }

        val visited = BooleanArray(newN + 1)
        // The virtual root counts as placed from the start.
        visited[newN] = true
        val callback = algorithm.getCallback(newN)
        val listA = IntList(16)
        val listB = IntList(16)
        val actions = ArrayList<EditAction>()
        // Breadth-first walk over the new tree, starting at its virtual root.
        val queue = IntRingQueue(maxOf(32, newN ushr 2))
        queue.addLast(newN) // virtual root

        while (queue.hasItems) {
            val node = queue.removeFirst()

            if (node == newN) {
                if (newN > 0) {
                    queue.addLast(newTree.lastIndex)
                }
                updateSubtree(
                    buckets, newN, newN, newTree, visited, newToOld, parents,
                    listA, oldToNew, listB, callback, actions, oldN, virtualRoot, newN,
                )
                continue
            }

            // Enqueue children
            val start = newTree.childStart(node)
            val end = newTree.childEnd(node)
            val children = newTree.children
            for (i in start..<end) {
                queue.addLast(children[i])
            }

            // Breadth-first order dequeues every parent before its children. The parent's
            // newToOld entry is therefore already set, either matched or as a shadow, when the
            // child reads it.
            val oldPar = newToOld[parentOf(newN, newTree, node)]
            val oldCur = newToOld[node]

            val realPos: Int
            if (oldCur == -1) {
                // Unmatched new node → shadow insert
                val bucket = bucketAt(buckets, oldPar)
                val position = insertionPoint(newN, newTree, visited, newToOld, buckets, node).coerceIn(0, bucket.size)
                // Shadow indices are handed out from oldN + 1 in visit order, and cursor ends one
                // past the last one used.
                val shadow = cursor++
                parents[shadow] = oldPar
                bucket.insert(position, shadow)
                newToOld[node] = shadow
                oldToNew[shadow] = node
                visited[node] = true
                // boundedIndex reports -1 when the parent is the virtual root or a shadow.
                actions.add(EditAction.Insert(node, shadow, oldPar, oldPar boundedIndex oldN, position))
                realPos = shadow
            } else {
                realPos = oldCur
                if (!oldTree.sameLabel(newTree, oldCur, node)) {
                    // Matched pair with different labels → update
                    actions.add(
                        EditAction.Update(oldCur, node, oldTree.text(oldCur), newTree.text(node)),
                    )
                }

                // Parent mismatch → move
                if (parents[realPos] != oldPar) {
                    // The node is detached from its current bucket before insertion, so it sits in
                    // exactly one bucket.
                    val from = buckets[parents[realPos]]
                    if (from != null) from.remove(realPos)
                    val bucket = bucketAt(buckets, oldPar)
                    val position = insertionPoint(newN, newTree, visited, newToOld, buckets, node).coerceIn(0, bucket.size)
                    parents[realPos] = oldPar
                    bucket.insert(position, realPos)
                    // Marking the node as placed lets later siblings anchor their insertion point
                    // after it.
                    visited[node] = true
                    actions.add(EditAction.Move(realPos, node, oldPar, oldPar boundedIndex oldN, position))
                }
            }

            // Align children
            if (end > start) {
                updateSubtree(
                    buckets, newN, newN, newTree, visited, newToOld, parents,
                    listA, oldToNew, listB, callback, actions, oldN, realPos, node,
                )
            }
        }

        // ── Deletions: old nodes with no new match ─────────────────────────────
        val stack = IntList(64)
        // expanded covers every real, virtual and shadow index handed out so far.
        val expanded = BooleanArray(cursor)
        stack.add(virtualRoot)
        // This is an iterative postorder walk. A node is pushed back before its children and
        // emitted on its second pop, so children are deleted before their parent.
        while (stack.isNotEmpty) {
            val node = stack.removeLast()
            if (expanded[node]) {
                // Shadows and matched old nodes have an entry in oldToNew, so only unmatched real
                // old nodes are deleted.
                if (node != virtualRoot && oldToNew[node] == -1) {
                    val parent = parents[node]
                    if (parent >= 0) buckets[parent]?.remove(node)
                    actions.add(EditAction.Delete(node))
                }
                continue
            }
            expanded[node] = true
            stack.add(node)
            val list = buckets[node] ?: continue
            // Reverse push so leftmost child surfaces first
            for (i in list.size - 1 downTo 0) stack.add(list[i])
        }
        return actions
    }

    /** Parent of [node] in [tree]: [virtualRoot] for top-level nodes, `-1` for the virtual root itself. */
    private fun parentOf(virtualRoot: Int, tree: CompactTree, node: Int) = if (node == virtualRoot) -1 else tree.parent(node).let { if (it < 0) virtualRoot else it }

    /**
     * Buckets for parents that had no children are created lazily.
     */
    private fun bucketAt(
        buckets: Array<IntList?>,
        key: Int,
    ) = buckets[key] ?: IntList(4).also { buckets[key] = it }

    /**
     * Position in the old-side bucket of the destination parent right after the
     * nearest preceding sibling that is already placed. Returns `0` for children
     * of the virtual root or when no preceding sibling is placed.
     */
    private fun insertionPoint(
        virtualRoot: Int,
        tree: CompactTree,
        visited: BooleanArray,
        newToOld: IntArray,
        buckets: Array<IntList?>,
        node: Int,
    ): Int {
        val parent = parentOf(virtualRoot, tree, node)
        if (parent == virtualRoot) return 0
        val localIdx = tree.childIndex(node)
        val siblingsStart = tree.childStart(parent)
        val children = tree.children
        // Nearest preceding sibling that is already placed.
        var placedSibling = -1
        for (i in localIdx - 1 downTo 0) {
            val c = children[siblingsStart + i]
            if (visited[c]) {
                placedSibling = c
                break
            }
        }
        // With no placed preceding sibling, the node is inserted at the front.
        if (placedSibling < 0) return 0
        val oldSibling = newToOld[placedSibling]
        val bucket = buckets[newToOld[parent]] ?: return 0
        val pos = bucket.indexOf(oldSibling)
        // A sibling missing from the bucket also falls back to the front; otherwise the node goes
        // right after it.
        return if (pos < 0) 0 else pos + 1
    }

    /** Real old index, or `-1` for the virtual root and shadow nodes. */
    private infix fun Int.boundedIndex(oldN: Int) = if (this < oldN) this else -1

    /**
     * Reconcile the old-side bucket of [locTag] with the children of [destTag]
     * in the new tree.
     *
     * 1. Collect old-side children whose match is a child of [destTag], and
     *    new-side children whose old counterpart sits under [locTag].
     * 2. Let the [ChunkCallback] mark in `visited` the children that stay in place.
     * 3. Move every child left unmarked to its new position → record [EditAction.Move].
     *
     * [virtualRoot] is the virtual root in new-index space.
     */
    private fun updateSubtree(
        buckets: Array<IntList?>,
        virtualRoot: Int,
        newN: Int,
        tree: CompactTree,
        visited: BooleanArray,
        newToOld: IntArray,
        parents: IntArray,
        listA: IntList,
        oldToNew: IntArray,
        listB: IntList,
        callback: ChunkCallback,
        actions: ArrayList<EditAction>,
        oldN: Int,
        locTag: Int,
        destTag: Int,
    ) {
        val bucket = buckets[locTag] ?: return
        if (destTag == virtualRoot) {
            // Virtual root: its only child is the new root, which counts as placed
            // when its old counterpart already sits in this bucket.
            if (newN > 0) {
                val rootIdx = tree.lastIndex
                visited[rootIdx] = newToOld[rootIdx] != -1 && parents[newToOld[rootIdx]] == locTag
            }
            return
        }
        val start = tree.childStart(destTag)
        val end = tree.childEnd(destTag)
        val children = tree.children

        // ── Reset visited for children ─────────────────────────────────────────
        for (i in start..<end) visited[children[i]] = false

        // Phase 1: Collect children
        listA.clear() // old children whose match is a child of destTag
        for (i in 0..<bucket.size) {
            val c = bucket[i]
            val matchedDest = oldToNew[c]
            if (matchedDest != -1 && parentOf(virtualRoot, tree, matchedDest) == destTag) {
                listA.add(c)
            }
        }

        listB.clear() // new-side children whose old counterpart sits under locTag
        for (i in start..<end) {
            val c = children[i]
            val mappedOld = newToOld[c]
            if (mappedOld != -1 && parents[mappedOld] == locTag) {
                listB.add(c)
            }
        }

        if (listA.isEmpty || listB.isEmpty) return // nothing to align

        // Phase 2: the callback marks the children that keep their place.
        callback.onChunk(listA, listB, oldToNew, visited)

        // Phase 3: move unmarked children, in new order, behind their nearest
        // placed preceding sibling.
        for (i in 0..<listB.size) {
            val nd = listB[i]
            // Children the callback marked keep their place.
            if (visited[nd]) continue
            val oldNi = newToOld[nd]
            // The node is removed before the insertion point is computed, so the index is measured
            // in the bucket without it. coerceIn keeps the index within bounds.
            bucket.remove(oldNi)
            val position = insertionPoint(virtualRoot, tree, visited, newToOld, buckets, nd).coerceIn(0, bucket.size)
            bucket.insert(position, oldNi)
            visited[nd] = true
            actions.add(
                EditAction.Move(oldNi boundedIndex oldN, nd, locTag, locTag boundedIndex oldN, position),
            )
        }
    }
}
