package app.diff

import java.util.Arrays

/**
 * A columnar, flat, parent-indexed snapshot of one [ParsedFile].
 *
 * The computation data model: every per-node quantity is an `IntArray` (or
 * `LongArray`) indexed by the node index, so hashing, weighting, label
 * comparison and subtree queries are straight-line numeric loops with no
 * pointer chasing and no per-operation allocation or caching. Kind names are
 * interned to ints ([StringTable]).
 *
 * Node indices are **postorder**: every descendant precedes its ancestor, so a
 * subtree is the contiguous range `subtreeStart(i)..i` and bottom-up passes are
 * a single ascending loop. Built iteratively (explicit stack) so it handles
 * arbitrarily deep ASTs without risking the JVM stack.
 *
 * Two independent hashes are kept per node; [sameSubtree] checks both before
 * comparing the subtrees node by node.
 */
class CompactTree private constructor(
    private val strings: StringTable,
    /** The source bytes; node text is sliced from it by [text]. */
    private val text: ByteArray,
    private val kinds: IntArray,
    private val parents: IntArray,
    private val childIndices: IntArray,
    private val childStarts: IntArray, // size n+1
    /** Children node indices, each slice ascending & in document order. Live for [childStart]..[childEnd] of a node. */
    val children: IntArray,
    private val heights: IntArray,
    private val subtreeStarts: IntArray,
    private val starts: IntArray,
    private val ends: IntArray,
    private val spanStarts: IntArray,
    private val spanEnds: IntArray,
    val hashes: LongArray,
    private val altHashes: LongArray,
) {
    val nodeCount: Int get() = kinds.size
    val lastIndex: Int get() = nodeCount - 1
    /**
     * Yields -1 for an empty tree, so any real height (0 or more) compares greater.
     */
    val lastHeight: Int get() = if (nodeCount == 0) -1 else heights[lastIndex]

    /** Rough footprint: the per-node columns, the child slab and the source text. */
    fun estimatedBytes(): Long =
        nodeCount * 56L + children.size * 4L + text.size

    fun kind(i: Int) = kinds[i]
    fun isNamedNode(i: Int) = strings.isNamedSymbol(kinds[i])
    fun spanStart(i: Int) = spanStarts[i]
    fun spanEnd(i: Int) = spanEnds[i]

    /** The node's own label text — leaves only; other nodes return an empty string. */
    fun text(i: Int): String {
        // Interior nodes and childless nodes whose kept children were all skipped both give "".
        if (!isLeaf(i)) return ""
        val s = starts[i]; val e = ends[i]
        return if (e <= s) "" else String(text, s, e - s)
    }
    fun parent(i: Int) = parents[i]
    fun childIndex(i: Int) = childIndices[i]
    fun childStart(i: Int) = childStarts[i]
    fun childEnd(i: Int) = childStarts[i + 1]
    fun childCount(i: Int) = childStarts[i + 1] - childStarts[i]
    fun isLeaf(i: Int) = childStarts[i] == childStarts[i + 1]
    fun height(i: Int) = heights[i]

    fun subtreeStart(i: Int) = subtreeStarts[i]
    fun subtreeSize(i: Int) = i - subtreeStarts[i] + 1
    fun descendantCount(i: Int) = i - subtreeStarts[i]

    /** True if [node] lies strictly inside [ancestor]'s subtree. */
    fun isDescendant(node: Int, ancestor: Int) = node >= subtreeStarts[ancestor] && node < ancestor
    fun isDescendantOrSelf(node: Int, ancestor: Int) =
        node >= subtreeStarts[ancestor] && node <= ancestor

    /** Label identity across two trees: compares this tree's node [i]'s leaf label text to [other]'s node [j]'s. */
    fun sameLabel(other: CompactTree, i: Int, j: Int): Boolean {
        // A non-leaf gets a zero-length label, so any two non-leaves compare equal here.
        val s1 = starts[i]; val e1 = if (isLeaf(i)) ends[i] else s1
        val s2 = other.starts[j]; val e2 = if (other.isLeaf(j)) other.ends[j] else s2
        val len = e1 - s1
        if (len != e2 - s2) return false
        if (len == 0) return true
        return Arrays.equals(text, s1, e1, other.text, s2, e2)
    }

    /**
     * Full structural equality of the subtrees rooted at [i] and [j]: subtree sizes
     * and both hashes must agree, then kind and child count are compared node by
     * node, together with leaf labels.
     */
    fun sameSubtree(other: CompactTree, i: Int, j: Int): Boolean {
        val t = subtreeSize(i)
        if (t != other.subtreeSize(j)) return false
        // Hash equality is only a quick reject; equal hashes can still collide, so the node walk
        // below decides.
        if (hashes[i] != other.hashes[j] || altHashes[i] != other.altHashes[j]) return false
        val base = subtreeStarts[i]
        val baseJ = other.subtreeStarts[j]
        // Postorder plus each node's child count fixes a tree's shape. So equal kinds and child
        // counts at every offset mean both subtrees have the same structure, position for
        // position.
        for (k in 0 until t) {
            val a = base + k
            val b = baseJ + k
            if (kinds[a] != other.kinds[b]) return false
            if (childCount(a) != other.childCount(b)) return false
            if (isLeaf(a) && !sameLabel(other, a, b)) return false
        }
        return true
    }

    /**
     * The tightest node whose span contains [start, end): the smallest span,
     * tie-broken to the larger (outermost) node. -1 when nothing contains it.
     * Linear scan.
     */
    fun smallestSpanNode(start: Int, end: Int): Int {
        var best = -1
        var bestLen = Int.MAX_VALUE
        var bestSub = -1
        var idx = 0
        val n = nodeCount
        while (idx < n) {
            val sStart = spanStarts[idx]; val sEnd = spanEnds[idx]
            // Both ends are inclusive, so a node whose span exactly equals [start, end) qualifies.
            if (sStart <= start && sEnd >= end) {
                val len = sEnd - sStart
                val sub = subtreeSize(idx)
                // Equal span lengths occur when a node shares its span with descendants. The
                // larger subtree is the ancestor, so the outermost of those nodes wins.
                if (len < bestLen || (len == bestLen && sub > bestSub)) {
                    bestLen = len; bestSub = sub; best = idx
                }
            }
            idx++
        }
        return best
    }

    companion object {
        private const val H_MUL = -7046029254386353131L
        private const val H2_MUL = 5871781006564002453L
        private const val H2_ROLL = 131L

        fun build(parsed: ParsedFile, strings: StringTable): CompactTree {
            val root = parsed.root()
            // Pass 1: total node count and the size of the dense child-id slab.
            var total = 0
            var slabSize = 0
            run {
                val st = ArrayDeque<SyntaxNode>(64)
                st.addLast(root)
                while (st.isNotEmpty()) {
                    val n = st.removeLast()
                    total++
                    val kids = n.children()
                    // Pushing in reverse only fixes visit order; the counts do not depend on it.
                    for (i in kids.indices.reversed()) {
                        val c = kids[i]
                        // Extra and missing nodes are dropped here, in Frame.total and in
                        // countKept alike. The three counts must agree or the slab and `results`
                        // slices go out of step.
                        if (c.isExtra() || c.isMissing()) continue
                        // Every kept node except the root is counted once as a child, so slabSize
                        // is total - 1.
                        slabSize++
                        st.addLast(c)
                    }
                }
            }

            val kinds = IntArray(total)
            // Only the root keeps -1; every other node is overwritten by its parent's pass.
            val parents = IntArray(total) { -1 }
            val childIndices = IntArray(total)
            val childStarts = IntArray(total + 1)
            val childSlab = IntArray(slabSize)
            val heights = IntArray(total)
            val subtreeStarts = IntArray(total)
            val starts = IntArray(total)
            val ends = IntArray(total)
            val spanStarts = IntArray(total)
            val spanEnds = IntArray(total)
            val hashes = LongArray(total)
            val altHashes = LongArray(total)

            val bytes = parsed.sourceBytes()
            val srcLen = bytes.size

            // Pass 2: iterative postorder. `results` collects finished node
            // indices; each frame owns a slice of it (its kept children's ids,
            // in order) that it copies out when it pops. Children are
            // emitted before their parent, so a stack frame never shares its
            // child-id slice with an unrelated frame. A single shared backing
            // array with pointer bookkeeping — no per-node object lists.
            class Frame(
                val node: SyntaxNode,
                var ci: Int = 0,
                val total: Int = run {
                    var t = 0
                    for (x in node.children()) { if (!x.isExtra() && !x.isMissing()) t++ }
                    t
                },
                var filled: Int = 0,
                val base: Int = 0
            )

            val st = ArrayDeque<Frame>(64)
            val results = IntArray(slabSize)
            var cursor = 0
            st.addLast(Frame(root))
            // The root's frame has base 0 and owns results[0 until root.total]; later frames
            // reserve slices past the cursor.
            cursor = st.last().total

            var v = 0
            while (st.isNotEmpty()) {
                val top = st.last()
                val kids = top.node.children()
                var descended = false
                while (top.ci < kids.size) {
                    val c = kids[top.ci]
                    top.ci++
                    if (c.isExtra() || c.isMissing()) continue
                    val ct = c.countKept()
                    // Each child frame reserves room for its own kept children before descending.
                    // Every kept node is reserved exactly once, so the cursor never exceeds
                    // slabSize.
                    val b = cursor
                    cursor += ct
                    st.addLast(Frame(c, total = ct, base = b))
                    descended = true
                    break
                }
                if (descended) continue
                // All kept children already in place at top.base..top.base+k.
                st.removeLast()
                // Indices are assigned as frames pop, which is postorder: all of a node's
                // descendants were numbered before it.
                val i = v++
                val node = top.node
                val kd = strings.intern(node.kindName())
                kinds[i] = kd
                // Offsets are clamped into the source, and the end to at least the start, so later
                // slicing never goes out of bounds.
                val s = node.textStart().coerceIn(0, srcLen)
                // A node whose children were all skipped keeps an empty text range.
                val e = if (top.total == 0 && node.children().isNotEmpty()) s
                        else node.textEnd().coerceIn(s, srcLen)
                starts[i] = s
                ends[i] = e
                spanStarts[i] = node.spanStart()
                spanEnds[i] = node.spanEnd()

                // Copy this frame's kept children (at top.base..) into the
                // child slab, then hang the node off its parent frame, if any.
                childStarts[i + 1] = childStarts[i] + top.total
                val k = top.total
                if (k == 0) {
                    heights[i] = 0
                    subtreeStarts[i] = i
                    hashes[i] = hashLabel(kd, bytes, s, e)
                    altHashes[i] = hashLabelAlt(kd, bytes, s, e)
                } else {
                    val start = childStarts[i]
                    var maxH = 0
                    // Seeded with kind and child count, then children are folded in order.
                    // Reordering children changes the hash. Long overflow wraps, which the mixing
                    // relies on.
                    var h = mix64(kd * H_MUL xor k.toLong())
                    var h2 = mixAlt64(kd * H2_MUL xor (k.toLong() shl 17))
                    for (p in 0 until k) {
                        val cid = results[top.base + p]
                        childSlab[start + p] = cid
                        parents[cid] = i
                        childIndices[cid] = p
                        // In postorder the first child's subtree starts earliest, so its start is
                        // the start of this whole subtree.
                        if (p == 0) subtreeStarts[i] = subtreeStarts[cid]
                        if (heights[cid] > maxH) maxH = heights[cid]
                        h = mix64(h * 31L + hashes[cid])
                        h2 = mixAlt64(h2 * 131L + altHashes[cid])
                    }
                    heights[i] = maxH + 1
                    hashes[i] = h
                    altHashes[i] = h2
                }

                if (st.isNotEmpty()) {
                    val parent = st.last()
                    // Children finish in document order, so `filled` places each one in its
                    // sibling slot in order.
                    results[parent.base + parent.filled] = i
                    parent.filled++
                }
            }

            return CompactTree(
                strings, bytes, kinds, parents, childIndices, childStarts, childSlab,
                heights, subtreeStarts, starts, ends, spanStarts, spanEnds,
                hashes, altHashes
            )
        }

        private fun SyntaxNode.countKept(): Int {
            var n = 0
            for (c in children()) if (!c.isExtra() && !c.isMissing()) n++
            return n
        }

        private fun hashLabel(kd: Int, bytes: ByteArray, s: Int, e: Int): Long {
            var h = mix64(kd * H_MUL xor (e - s).toLong())
            // Masking with 0xFF reads each byte as unsigned (0..255) rather than sign-extended.
            for (p in s until e) h = (h xor (bytes[p].toLong() and 0xFF)) * H_MUL
            return mix64(h)
        }

        private fun hashLabelAlt(kd: Int, bytes: ByteArray, s: Int, e: Int): Long {
            var h = mixAlt64(kd * H2_MUL xor ((e - s).toLong() shl 13))
            for (p in s until e) h = h * H2_ROLL xor ((bytes[p].toLong() and 0xFF) + H2_MUL)
            return mixAlt64(h)
        }

        private fun mix64(x: Long): Long {
            var z = x + H_MUL
            z = (z xor (z ushr 30)) * -4658895280553007687L
            z = (z xor (z ushr 27)) * -7723592293110705685L
            return z xor (z ushr 31)
        }

        private fun mixAlt64(x: Long): Long {
            var z = x + H2_MUL
            z = (z xor (z ushr 33)) * -7723592293110705685L
            z = (z xor (z ushr 29)) * -4658895280553007687L
            return z xor (z ushr 32)
        }
    }
}
