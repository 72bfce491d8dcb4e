package app.diff

/** A node index in a [CompactTree]. */
typealias NodeIdx = Int

/**
 * The default [WindowedDiff]. For a matched pair of nodes whose subtrees both
 * fit in the window, it computes a tree edit distance between the two subtrees
 * and links the nodes that the cheapest edit script pairs up. The backtrace is
 * driven by an explicit worklist rather than by call recursion.
 */
class DiffEngine(
    private val windowSize: Int = DEFAULT_WINDOW_SIZE,
) : WindowedDiff {
    override fun getWindowSize(): Int = windowSize

    /**
     * Each read builds a new worker with two (windowSize + 1)² int tables, so a caller should read
     * this once and reuse the result.
     */
    override fun getCallback(): WindowedDiff.RangeCallback = DiffWorker(windowSize)

    /**
     * Scratch buffers, reused across calls to [onMatchRange] so that a run
     * allocates nothing beyond them.
     *
     * @param maxLen the largest subtree size the buffers are sized for: a pair
     *   whose either side is larger than this is left unmapped.
     */
    private class DiffWorker(private val maxLen: Int) : WindowedDiff.RangeCallback {
        // Row and column 0 stand for the empty forest, so the 1-based positions 1..maxLen fit
        // beside it.
        private val dim = maxLen + 1

        private val costs = IntArray(dim * dim)
        // Tree distances found while the tables are first filled, read back later for nested
        // subtree pairs and during the backtrace.
        private val table = IntArray(dim * dim)
        private val startsA = IntArray(dim)
        private val startsB = IntArray(dim)
        private val orderA = IntArray(dim)
        private val orderB = IntArray(dim)
        private val visited = BooleanArray(dim)
        private val changedA = IntList(32)
        private val changedB = IntList(32)
        private val keepA = IntList(32)
        private val keepB = IntList(32)

        override fun onMatchRange(
            a: CompactTree, b: CompactTree, parentA: NodeIdx, parentB: NodeIdx, matching: TreeMatching,
        ) {
            val sizeA = a.subtreeSize(parentA)
            val sizeB = b.subtreeSize(parentB)
            if (sizeA <= 1 || sizeB <= 1) return
            if (sizeA > maxLen || sizeB > maxLen) return     // too wide for the window

            // For each node under the parent, record the 1-based position,
            // relative to the parent's start, at which its subtree starts.
            val rootA = a.subtreeStart(parentA)
            val rootB = b.subtreeStart(parentB)
            // Position i is node rootA + i - 1. For example, with rootA 10, a node at index 12
            // whose subtree starts at 11 gets startsA[3] = 2.
            for (i in 1..sizeA) startsA[i] = a.subtreeStart(rootA + i - 1) - rootA + 1
            for (i in 1..sizeB) startsB[i] = b.subtreeStart(rootB + i - 1) - rootB + 1

            // Keep, for each distinct subtree start, only the highest position.
            val lenA = collectDistinct(startsA, sizeA, orderA)
            val lenB = collectDistinct(startsB, sizeB, orderB)

            // Build costs
            for (i in 0 until lenA) {
                val x = orderA[i]
                for (j in 0 until lenB) {
                    val y = orderB[j]
                    // Pairs run in ascending order, so every costs cell an outer pair reads was
                    // written by an earlier inner pair.
                    fillTable(a, b, rootA, rootB, x, y, matching, storeCosts = true)
                }
            }

            changedA.clear(); changedB.clear(); keepA.clear(); keepB.clear()

            // Position sizeA is the parent itself, so the walk begins with the full pair of
            // subtrees.
            changedA.add(sizeA); changedB.add(sizeB)

            // Recover backtrace
            while (changedA.isNotEmpty) {
                val x = changedA.removeLast()
                val y = changedB.removeLast()

                // Rebuilds the table for this pair only. costs is left alone because later pairs
                // on the worklist still read it.
                fillTable(a, b, rootA, rootB, x, y, matching, storeCosts = false)

                var i = x; var j = y
                val iStart = startsA[x]; val jStart = startsB[y]

                while (i >= iStart && j >= jStart) {
                    val iDec = if (i == iStart) 0 else i - 1
                    val jDec = if (j == jStart) 0 else j - 1
                    val current = table[i * dim + j]

                    // Both prefixes are whole subtrees here, so the cell came from pairing i with
                    // j, deleting i or inserting j, tried in that order.
                    if (startsA[i] == iStart && startsB[j] == jStart) {
                        val idxA = rootA + i - 1
                        val idxB = rootB + j - 1
                        val cost = costOf(a, b, idxA, idxB, matching)
                        if (cost < UNMATCHABLE_COST && current == table[iDec * dim + jDec] + cost) {
                            // Record the pair unless it is the parents themselves or either side is already mapped
                            if (idxA != parentA && idxB != parentB
                                && !matching.hasForward(idxA) && !matching.hasBackward(idxB)
                            ) {
                                // Pairs are buffered rather than linked now, because costOf reads
                                // matching and an early link would shift costs so that cells no
                                // longer match the tables.
                                keepA.add(idxA); keepB.add(idxB)
                            }
                            i = iDec; j = jDec
                            continue
                        } else if (current == table[iDec * dim + j] + 1) {
                            i = iDec; continue
                        } else {
                            j = jDec; continue
                        }
                    }
                    // Otherwise the cell is the forest before both subtrees plus their stored
                    // distance. That subtree pair goes on the worklist, and the walk jumps past
                    // both.
                    val iMax = if (startsA[i] == iStart) 0 else startsA[i] - 1
                    val jMax = if (startsB[j] == jStart) 0 else startsB[j] - 1
                    if (current == table[iMax * dim + jMax] + costs[i * dim + j]) {
                        changedA.add(i); changedB.add(j)
                        i = iMax; j = jMax; continue
                    } else if (current == table[iDec * dim + j] + 1) {
                        i = iDec; continue
                    }
                    j = jDec
                }
            }

            // Link items
            for (i in 0 until keepA.size) matching.link(keepA.get(i), keepB.get(i))
        }

        private fun fillTable(
            a: CompactTree, b: CompactTree, rootA: NodeIdx, rootB: NodeIdx,
            x: Int, y: Int, matching: TreeMatching, storeCosts: Boolean,
        ) {
            val xStart = startsA[x]; val yStart = startsB[y]
            table[0] = 0
            // The first cell of the range uses row 0 as its predecessor, so deleting n nodes costs
            // n.
            for (i in xStart..x) table[i * dim] = table[(if (i == xStart) 0 else i - 1) * dim] + 1
            for (j in yStart..y) table[j] = table[if (j == yStart) 0 else j - 1] + 1
            for (i in xStart..x) {
                val iDec = if (i == xStart) 0 else i - 1
                val iBase = i * dim; val iDecBase = iDec * dim
                val idxA = rootA + i - 1
                val xStartOfXStart = startsA[i]
                val idxStart = if (xStartOfXStart == xStart) 0 else xStartOfXStart - 1
                val iStartBase = idxStart * dim
                for (j in yStart..y) {
                    val jDec = if (j == yStart) 0 else j - 1
                    val insA = table[iDecBase + j] + 1
                    val insB = table[iBase + jDec] + 1
                    val insCost = if (insA < insB) insA else insB
                    // Both prefixes are whole trees, so this cell is their tree distance. It is
                    // recorded only on the first pass.
                    if (xStartOfXStart == xStart && startsB[j] == yStart) {
                        val cur = table[iDecBase + jDec] + costOf(a, b, idxA, rootB + j - 1, matching)
                        val v = if (cur < insCost) cur else insCost
                        table[iBase + j] = v
                        if (storeCosts) costs[iBase + j] = v
                    } else {
                        val jIdx = if (startsB[j] == yStart) 0 else startsB[j] - 1
                        // A partial forest reuses the distance already stored for the subtree pair
                        // ending at i and j.
                        val v = table[iStartBase + jIdx] + costs[iBase + j]
                        table[iBase + j] = if (v < insCost) v else insCost
                    }
                }
            }
        }

        /**
         * The cost of pairing [idxA] with [idxB], given the mappings already in [matching].
         *
         * The answer is `0` when the two are already paired, or when both are
         * unmapped and have the same kind and label; `1` when both are unmapped
         * and have the same kind but different labels; otherwise
         * [UNMATCHABLE_COST].
         */
        private fun costOf(a: CompactTree, b: CompactTree, idxA: NodeIdx, idxB: NodeIdx, matching: TreeMatching): Int {
            val currentMapping = matching.forwardAt(idxA)
            // An existing pair costs nothing, so the edit script keeps links that are already in
            // matching.
            if (currentMapping == idxB) return 0
            // Deleting and inserting costs 2, and table values stay at most sizeA + sizeB, so a
            // pair at this cost is never chosen.
            if (currentMapping != -1 || matching.hasBackward(idxB)) return UNMATCHABLE_COST
            if (a.kind(idxA) != b.kind(idxB)) return UNMATCHABLE_COST
            return if (a.sameLabel(b, idxA, idxB)) 0 else 1
        }

        /**
         * Writes to [out], in ascending order, the highest position in `1..len`
         * for each distinct value of [starts], and returns how many were written.
         */
        private fun collectDistinct(starts: IntArray, len: Int, out: IntArray): Int {
            // Start values lie in 1..len, so only that prefix of visited needs to be cleared.
            visited.fill(false, 0, len + 1)
            var dn = 0
            for (i in len downTo 1) {
                val s = starts[i]
                if (!visited[s]) { visited[s] = true; out[dn++] = i }
            }
            var a = 0; var b = dn - 1
            // Scanning downward gives descending positions, and reversing them makes the order
            // ascending for the cost pass.
            while (a < b) { val t = out[a]; out[a] = out[b]; out[b] = t; a++; b-- }
            return dn
        }
    }

    companion object {
        private const val DEFAULT_WINDOW_SIZE = 100

        /** Cost of a pair that can never be matched. */
        private const val UNMATCHABLE_COST = 1000000
    }
}
