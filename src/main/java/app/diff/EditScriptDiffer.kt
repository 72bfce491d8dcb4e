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
 * [sectors] is an array of child buckets — one per old-side node. Every key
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
        val sectors = arrayOfNulls<IntList>(capacity)
        val parents = IntArray(capacity) { -1 }
        // indices maps an old-side index to its new index. positions maps a new index, with newN
        // standing for the virtual root, to its old-side index. -1 means there is no counterpart.
        val indices = IntArray(capacity) { -1 }
        val positions = IntArray(newN + 1) { -1 }
        var cursor = virtualRoot + 1

        // Seed child buckets and parents from the old tree in one pass.
        for (i in 0..<oldN) {
            val count = oldTree.childCount(i)
            if (count > 0) {
                val list = IntList(count)
                val start = oldTree.childStart(i)
                for (c in 0..<count) list.add(oldTree.children[start + c])
                sectors[i] = list
            }
            val p = oldTree.parent(i)
            // Top-level old nodes hang under the virtual root.
            parents[i] = if (p < 0) virtualRoot else p
        }

        // Virtual root starts with just the real old root.
        val shadowSector = IntList(2)
        if (oldN > 0) shadowSector.add(oldTree.lastIndex)
        sectors[virtualRoot] = shadowSector
        // The two virtual roots are paired with each other.
        positions[newN] = virtualRoot
        indices[virtualRoot] = newN

        // Register matched pairs in both directions.
        for (i in 0..<oldN) {
            val j = matching.forwardAt(i)
            if (j != -1) {
                positions[j] = i
                indices[i] = j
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
        val arena = IntRingQueue(maxOf(32, newN ushr 2))
        arena.addLast(newN) // virtual root

        while (arena.hasItems) {
            val tag = arena.removeFirst()

            if (tag == newN) {
                if (newN > 0) {
                    arena.addLast(newTree.lastIndex)
                }
                updateSubtree(
                    sectors, newN, newN, newTree, visited, positions, parents,
                    listA, indices, listB, callback, actions, oldN, virtualRoot, newN,
                )
                continue
            }

            // Enqueue children
            val start = newTree.childStart(tag)
            val end = newTree.childEnd(tag)
            val targets = newTree.children
            for (i in start..<end) {
                arena.addLast(targets[i])
            }

            // Breadth-first order dequeues every parent before its children. The parent's
            // positions entry is therefore already set, either matched or as a shadow, when the
            // child reads it.
            val oldPar = positions[parentOf(newN, newTree, tag)]
            val oldCur = positions[tag]

            val realPos: Int
            if (oldCur == -1) {
                // Unmatched new node → shadow insert
                val loc = bucketAt(sectors, oldPar)
                val coord = insertionPoint(newN, newTree, visited, positions, sectors, tag).coerceIn(0, loc.size)
                // Shadow indices are handed out from oldN + 1 in visit order, and cursor ends one
                // past the last one used.
                val shadow = cursor++
                parents[shadow] = oldPar
                loc.insert(coord, shadow)
                positions[tag] = shadow
                indices[shadow] = tag
                visited[tag] = true
                // boundedIndex reports -1 when the parent is the virtual root or a shadow.
                actions.add(EditAction.Insert(tag, shadow, oldPar, oldPar boundedIndex oldN, coord))
                realPos = shadow
            } else {
                realPos = oldCur
                if (!oldTree.sameLabel(newTree, oldCur, tag)) {
                    // Matched pair with different labels → update
                    actions.add(
                        EditAction.Update(oldCur, tag, oldTree.text(oldCur), newTree.text(tag)),
                    )
                }

                // Parent mismatch → move
                if (parents[realPos] != oldPar) {
                    // The node is detached from its current bucket before insertion, so it sits in
                    // exactly one bucket.
                    val from = sectors[parents[realPos]]
                    if (from != null) from.remove(realPos)
                    val loc = bucketAt(sectors, oldPar)
                    val coord = insertionPoint(newN, newTree, visited, positions, sectors, tag).coerceIn(0, loc.size)
                    parents[realPos] = oldPar
                    loc.insert(coord, realPos)
                    // Marking the node as placed lets later siblings anchor their insertion point
                    // after it.
                    visited[tag] = true
                    actions.add(EditAction.Move(realPos, tag, oldPar, oldPar boundedIndex oldN, coord))
                }
            }

            // Align children
            if (end > start) {
                updateSubtree(
                    sectors, newN, newN, newTree, visited, positions, parents,
                    listA, indices, listB, callback, actions, oldN, realPos, tag,
                )
            }
        }

        // ── Deletions: old nodes with no new match ─────────────────────────────
        val stack = IntList(64)
        // left covers every real, virtual and shadow index handed out so far.
        val left = BooleanArray(cursor)
        stack.add(virtualRoot)
        // This is an iterative postorder walk. A node is pushed back before its children and
        // emitted on its second pop, so children are deleted before their parent.
        while (stack.isNotEmpty) {
            val tag = stack.removeLast()
            if (left[tag]) {
                // Shadows and matched old nodes have an entry in indices, so only unmatched real
                // old nodes are deleted.
                if (tag != virtualRoot && indices[tag] == -1) {
                    val loc = parents[tag]
                    if (loc >= 0) sectors[loc]?.remove(tag)
                    actions.add(EditAction.Delete(tag))
                }
                continue
            }
            left[tag] = true
            stack.add(tag)
            val list = sectors[tag] ?: continue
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
        sectors: Array<IntList?>,
        key: Int,
    ) = sectors[key] ?: IntList(4).also { sectors[key] = it }

    /**
     * Position in the old-side bucket of the destination parent right after the
     * nearest preceding sibling that is already placed. Returns `0` for children
     * of the virtual root or when no preceding sibling is placed.
     */
    private fun insertionPoint(
        virtualRoot: Int,
        tree: CompactTree,
        visited: BooleanArray,
        positions: IntArray,
        sectors: Array<IntList?>,
        tag: Int,
    ): Int {
        val par = parentOf(virtualRoot, tree, tag)
        if (par == virtualRoot) return 0
        val localIdx = tree.childIndex(tag)
        val target = tree.childStart(par)
        val children = tree.children
        // Nearest preceding sibling that is already placed.
        var target2 = -1
        for (i in localIdx - 1 downTo 0) {
            val c = children[target + i]
            if (visited[c]) {
                target2 = c
                break
            }
        }
        // With no placed preceding sibling, the node is inserted at the front.
        if (target2 < 0) return 0
        val oldTarget = positions[target2]
        val counted = sectors[positions[par]] ?: return 0
        val pos = counted.indexOf(oldTarget)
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
        sectors: Array<IntList?>,
        virtualRoot: Int,
        newN: Int,
        tree: CompactTree,
        visited: BooleanArray,
        positions: IntArray,
        parents: IntArray,
        listA: IntList,
        indices: IntArray,
        listB: IntList,
        callback: ChunkCallback,
        actions: ArrayList<EditAction>,
        oldN: Int,
        locTag: Int,
        destTag: Int,
    ) {
        val loc = sectors[locTag] ?: return
        if (destTag == virtualRoot) {
            // Virtual root: its only child is the new root, which counts as placed
            // when its old counterpart already sits in this bucket.
            if (newN > 0) {
                val rootIdx = tree.lastIndex
                visited[rootIdx] = positions[rootIdx] != -1 && parents[positions[rootIdx]] == locTag
            }
            return
        }
        val start = tree.childStart(destTag)
        val end = tree.childEnd(destTag)
        val targets = tree.children

        // ── Reset visited for children ─────────────────────────────────────────
        for (i in start..<end) visited[targets[i]] = false

        // Phase 1: Collect children
        listA.clear() // old children whose match is a child of destTag
        for (i in 0..<loc.size) {
            val c = loc[i]
            val matchedDest = indices[c]
            if (matchedDest != -1 && parentOf(virtualRoot, tree, matchedDest) == destTag) {
                listA.add(c)
            }
        }

        listB.clear() // new-side children whose old counterpart sits under locTag
        for (i in start..<end) {
            val c = targets[i]
            val mappedOld = positions[c]
            if (mappedOld != -1 && parents[mappedOld] == locTag) {
                listB.add(c)
            }
        }

        if (listA.isEmpty || listB.isEmpty) return // nothing to align

        // Phase 2: the callback marks the children that keep their place.
        callback.onChunk(listA, listB, indices, visited)

        // Phase 3: move unmarked children, in new order, behind their nearest
        // placed preceding sibling.
        for (i in 0..<listB.size) {
            val nd = listB[i]
            // Children the callback marked keep their place.
            if (visited[nd]) continue
            val oldNi = positions[nd]
            // The node is removed before the insertion point is computed, so the index is measured
            // in the bucket without it. coerceIn keeps the index within bounds.
            loc.remove(oldNi)
            val coord = insertionPoint(virtualRoot, tree, visited, positions, sectors, nd).coerceIn(0, loc.size)
            loc.insert(coord, oldNi)
            visited[nd] = true
            actions.add(
                EditAction.Move(oldNi boundedIndex oldN, nd, locTag, locTag boundedIndex oldN, coord),
            )
        }
    }
}
