package app.diff

/**
 * For each chunk, flags the old items lying on a longest run whose positions in
 * the new list strictly increase (patience sorting). Items off that run stay
 * unflagged.
 */
internal class LisMatcher : ChunkCallbackProvider {
    override fun getCallback(nodeCount: Int): ChunkCallbackProvider.ChunkCallback = LisState(nodeCount)

    private class LisState(n: Int) : ChunkCallbackProvider.ChunkCallback {
        /** Item -> its position in the new list of the current chunk. */
        private val rank = IntArray(n + 1)
        // LIS scratch (patience sorting), grown to the change count on demand.
        private var tail = IntArray(32)
        private var tailNode = IntArray(32)
        private var parentNode = IntArray(32)

        override fun onChunk(old: IntList, new: IntList, oldToNew: IntArray, inPlace: BooleanArray) {
            val m = old.size
            val k = new.size
            // With an empty side there is no chain, and nothing is flagged.
            if (m == 0 || k == 0) return
            // Entries from earlier chunks stay in `rank`; only this chunk's new items are
            // refreshed.
            for (j in 0 until k) rank[new.get(j)] = j
            // Sized by m because parentNode is indexed by old position i < m.
            if (m > tail.size) {
                val cap = maxOf(m, tail.size shl 1)
                tail = tail.copyOf(cap); tailNode = tailNode.copyOf(cap); parentNode = parentNode.copyOf(cap)
            }
            // Patience sort: longest chain of strictly-increasing ranks,
            // walking ascending OLD position.
            var l = 0
            for (i in 0 until m) {
                val r = rank[oldToNew[old.get(i)]]
                var lo = 0; var hi = l
                // Finds the first tail >= r, so equal ranks replace a tail rather than extend it,
                // keeping the chain strictly increasing. Ranks 2,0,1,3 give tails [2], [0], [0,1],
                // [0,1,3] and a chain of length 3.
                while (lo < hi) { val mid = (lo + hi) ushr 1; if (tail[mid] < r) lo = mid + 1 else hi = mid }
                tail[lo] = r; tailNode[lo] = i
                // The predecessor is whatever ends the shorter chain right now; later replacements
                // of that tail do not alter this link.
                parentNode[i] = if (lo > 0) tailNode[lo - 1] else -1
                if (lo == l) l++
            }
            // Walk the longest chain back from its last element and flag its items.
            var i = if (l > 0) tailNode[l - 1] else -1
            while (i >= 0) { inPlace[oldToNew[old.get(i)]] = true; i = parentNode[i] }
        }
    }
}
