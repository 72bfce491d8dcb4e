package app.diff

/**
 * Matches unmatched nodes between two trees using leaf similarity through
 * matched descendants.
 *
 * For each unmatched internal node in the old tree that has at least one
 * matched descendant, finds the best-matching unmatched new node of the
 * same kind.
 *
 * Uses parent-pointer counting — no HashMap, no boxing.
 */
class SimilarityMatcher(
    private val threshold: Double = 0.5,
    private val strategy: WindowedDiff = DiffEngine(),
) {
    fun match(oldTree: CompactTree, newTree: CompactTree, matching: TreeMatching) {
        // If either tree is empty there is no root pair and no candidate, so nothing is linked.
        if (oldTree.nodeCount == 0 || newTree.nodeCount == 0) return

        val callback = strategy.callback

        // ancestorSums holds, per new node, the matched weight found below it for the current old
        // node. An entry counts only when its ancestorStamps entry equals stamp, so neither array
        // needs clearing between old nodes.
        val ancestorSums = IntArray(newTree.nodeCount)
        val ancestorStamps = IntArray(newTree.nodeCount)
        var stamp = 0

        val visitedNew = IntList(32)
        val unmatchedOldChildren = IntList(16)
        val unmatchedNewChildren = IntList(16)
        // Sized to at least the window. matchChildren only accepts children whose subtree fits the
        // window, so collectLeaves never truncates their leaves.
        val leafBuf = LongArray(strategy.windowSize.coerceAtLeast(16))

        // Process all old nodes in postorder (children before parents).
        // Earlier phases may have already matched some nodes.
        for (oi in 0..<oldTree.nodeCount) {
            if (matching.hasForward(oi)) continue

            // Handle root pair: match the roots if the new root is unmatched and kinds agree
            if (oi == oldTree.lastIndex) {
                // Indices run in postorder, so lastIndex() is the root. If the kinds differ or the
                // new root is already taken, the old root stays unmatched.
                if (!matching.hasBackward(newTree.lastIndex) && oldTree.kind(oi) == newTree.kind(newTree.lastIndex)) {
                    matching.link(oi, newTree.lastIndex)
                    matchChildren(
                        oldTree, newTree, oi, newTree.lastIndex, matching,
                        callback, unmatchedOldChildren, unmatchedNewChildren, leafBuf
                    )
                }
                // The root is never scored by similarity, whether or not it was linked.
                continue
            }

            // Skip leaves
            if (oldTree.isLeaf(oi)) continue

            // Phase A: accumulate similarity per ancestor — O(V) with parent pointers.
            stamp++
            visitedNew.clear()

            // Scan the old subtree backwards; a marked node counts its whole subtree
            // and skips its descendants.
            var oj = oi - 1
            // In postorder the descendants of oi occupy subtreeStart(oi)..oi-1.
            val subtreeStart = oldTree.subtreeStart(oi)
            while (oj >= subtreeStart) {
                val matchedNi = matching.forwardAt(oj)
                if (matchedNi == -1) {
                    oj--
                    continue
                }

                val weight: Int
                if (matching.isMarked(oj)) {
                    // Marked: add full subtree size, skip child nodes.
                    weight = oldTree.subtreeSize(oj)
                    // Jumping below subtreeStart(oj) skips the marked node's descendants, so they
                    // are not counted a second time.
                    oj = oldTree.subtreeStart(oj) - 1
                } else {
                    weight = 1
                    oj--
                }

                // Walk up from the matched new node, stopping below the new root.
                var p = newTree.parent(matchedNi)
                // The new root is never a candidate here; it is only paired in the root branch
                // above.
                while (p >= 0 && p != newTree.lastIndex) {
                    // A stale stamp means this ancestor has not been reached yet for the current
                    // old node, so its sum restarts from weight instead of adding to a leftover
                    // value.
                    if (ancestorStamps[p] != stamp) {
                        ancestorStamps[p] = stamp
                        ancestorSums[p] = weight
                        visitedNew.add(p)
                    } else {
                        ancestorSums[p] += weight
                    }
                    p = newTree.parent(p)
                }
            }

            // No matched descendant reached any new ancestor, so there is nothing to score.
            if (visitedNew.isEmpty) continue

            // Phase B: find best unmatched ancestor of same kind
            val kind = oldTree.kind(oi)
            val oldSubtreeSize = oldTree.descendantCount(oi)
            var bestJ = -1
            var bestScore = -1.0

            for (k in 0..<visitedNew.size) {
                val nj = visitedNew[k]
                if (matching.hasBackward(nj)) continue
                if (newTree.kind(nj) != kind) continue
                val newSubtreeSize = newTree.descendantCount(nj)
                if (newSubtreeSize == 0) continue
                // Dice-style score: shared weight 3 with 4 old and 6 new descendants gives 2.0 * 3
                // / 10 = 0.6.
                val score = 2.0 * ancestorSums[nj] / (oldSubtreeSize + newSubtreeSize)
                // The strict comparison keeps the earliest recorded candidate on ties.
                if (score > bestScore) {
                    bestScore = score
                    bestJ = nj
                }
            }

            // Small nodes (≤ 4 descendants) get a lower threshold, capped at 0.25.
            val effectiveThreshold =
                if (oldSubtreeSize <= 4) {
                    // minOf keeps a configured threshold that is already below 0.25.
                    minOf(threshold, 0.25)
                } else {
                    threshold
                }

            if (bestJ != -1 && bestScore >= effectiveThreshold) {
                matching.link(oi, bestJ)
                matchChildren(oldTree, newTree, oi, bestJ, matching, callback, unmatchedOldChildren, unmatchedNewChildren, leafBuf)
            }
        }
    }

    /**
     * Match children of a newly linked node pair by leaf similarity, handing
     * each linked pair to the windowed callback.
     */
    private fun matchChildren(
        oldTree: CompactTree,
        newTree: CompactTree,
        oldNode: Int,
        newNode: Int,
        matching: TreeMatching,
        callback: WindowedDiff.RangeCallback,
        unmatchedOldChildren: IntList,
        unmatchedNewChildren: IntList,
        leafBuf: LongArray,
    ) {
        val window = strategy.windowSize

        // Both subtrees fit in the window: hand the pair straight to the callback.
        if (oldTree.subtreeSize(oldNode) <= window &&
            newTree.subtreeSize(newNode) <= window
        ) {
            // The callback handles the whole pair, so no child-level similarity pass runs.
            callback.onMatchRange(oldTree, newTree, oldNode, newNode, matching)
            return
        }

        // Candidates are unmatched children whose subtree fits in the window.
        unmatchedOldChildren.clear()
        unmatchedNewChildren.clear()

        for (i in oldTree.childStart(oldNode)..<oldTree.childEnd(oldNode)) {
            val child = oldTree.children[i]
            if (!matching.hasForward(child) && oldTree.subtreeSize(child) <= window) {
                unmatchedOldChildren.add(child)
            }
        }
        for (i in newTree.childStart(newNode)..<newTree.childEnd(newNode)) {
            val child = newTree.children[i]
            if (!matching.hasBackward(child) && newTree.subtreeSize(child) <= window) {
                unmatchedNewChildren.add(child)
            }
        }

        if (unmatchedOldChildren.isEmpty || unmatchedNewChildren.isEmpty) return

        // Greedy in old child order: each new child can be taken by only one old child.
        val usedNew = BooleanArray(unmatchedNewChildren.size)
        for (oi in 0..<unmatchedOldChildren.size) {
            val oldNi = unmatchedOldChildren[oi]
            val kind = oldTree.kind(oldNi)

            // Collect old leaf hashes (subtree descendants)
            val oldCount = collectLeaves(oldTree, oldNi, leafBuf)
            if (oldCount == 0) continue

            var bestJ = -1
            var bestSim = -1.0

            for (ni in 0..<unmatchedNewChildren.size) {
                if (usedNew[ni]) continue
                val newNi = unmatchedNewChildren[ni]
                if (newTree.kind(newNi) != kind) continue

                val sim = leafSimilarity(newTree, newNi, leafBuf, oldCount)
                if (sim > bestSim) {
                    bestSim = sim
                    bestJ = ni
                }
            }

            // Children use the plain threshold, without the small-node cap.
            if (bestJ >= 0 && bestSim >= threshold) {
                usedNew[bestJ] = true
                // The callback runs only when link reports that the pair was linked.
                if (matching.link(oldNi, unmatchedNewChildren[bestJ])) {
                    callback.onMatchRange(oldTree, newTree, oldNi, unmatchedNewChildren[bestJ], matching)
                }
            }
        }
    }

    /**
     * Writes the leaf hashes of node's subtree in postorder, at most out.size of them, and returns
     * how many were written.
     */
    private fun collectLeaves(tree: CompactTree, node: Int, out: LongArray): Int {
        var count = 0
        for (i in tree.subtreeStart(node)..node) {
            if (tree.isLeaf(i) && count < out.size) {
                out[count++] = tree.hashes[i]
            }
        }
        return count
    }

    private fun leafSimilarity(
        tree: CompactTree,
        node: Int,
        oldLeaves: LongArray,
        oldCount: Int,
    ): Double {
        var newCount = 0
        var matched = 0
        // Each old leaf is consumed at most once, so duplicates count as a multiset. For example,
        // old [a, a, b] against new [a, c] matches 1 leaf, giving 2.0 * 1 / 5 = 0.4.
        val used = BooleanArray(oldCount)
        for (i in tree.subtreeStart(node)..node) {
            if (!tree.isLeaf(i)) continue
            newCount++
            val hash = tree.hashes[i]
            for (j in 0..<oldCount) {
                if (!used[j] && oldLeaves[j] == hash) {
                    used[j] = true
                    matched++
                    break
                }
            }
        }
        // A subtree with no leaves scores 0.
        if (newCount == 0) return 0.0
        return 2.0 * matched / (oldCount + newCount)
    }
}
