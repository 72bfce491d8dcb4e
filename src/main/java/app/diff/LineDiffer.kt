package app.diff

import app.diff.LongList.LongHalves.high
import app.diff.LongList.LongHalves.low
import kotlin.math.abs

/**
 * Matches identical subtrees of two trees, tallest first, down to a height of
 * [minHeight]. Hash collisions that cannot be resolved directly are
 * matched afterwards by the similarity of their parents.
 */
class LineDiffer(
  private val minHeight: Int = 1,
  private val maxCollisionGroup: Int = 64
) {
  fun matchRegions(
    t1: CompactTree,
    t2: CompactTree,
    matching: TreeMatching
  ) {
    // With either tree empty, nothing is matched and the matching is left unchanged.
    if (t1.nodeCount == 0 || t2.nodeCount == 0) return

    val buckets1 = LineBuckets(t1.nodeCount, t1.lastHeight)
    val buckets2 = LineBuckets(t2.nodeCount, t2.lastHeight)
    // Only the roots are queued; children enter the queues when their parent is expanded without a
    // match.
    buckets1.link(t1.lastIndex, t1.height(t1.lastIndex))
    buckets2.link(t2.lastIndex, t2.height(t2.lastIndex))

    val x = IntList(64)
    val y = IntList(64)
    val markedT1 = BooleanArray(t1.nodeCount)
    val markedT2 = BooleanArray(t2.nodeCount)
    val fallback = LongList(32)
    while (maxOf(buckets1.nonEmptyTop(), buckets2.nonEmptyTop()) >= minHeight) {
      val hT1 = buckets1.nonEmptyTop()
      val hT2 = buckets2.nonEmptyTop()
      when {
        // Nodes taller than anything left on the other side cannot have an identical partner, so
        // they are opened into their children.
        hT1 > hT2 -> {
          buckets1.drainInto(x)
          for (i in 0 until x.size)
            indexLines(t1, x.get(i), buckets1)
        }
        hT2 > hT1 -> {
          buckets2.drainInto(y)
          for (i in 0 until y.size)
            indexLines(t2, y.get(i), buckets2)
        }
        else -> {
          buckets1.drainInto(x)
          buckets2.drainInto(y)
          matchUniqueRuns(t1, t2, x, y, markedT1, markedT2, matching, fallback)
          for (i in 0 until x.size)
            // Marked nodes were matched or handed to the fallback, so their children are not
            // indexed again.
            if (!markedT1[x.get(i)]) indexLines(t1, x.get(i), buckets1)
          for (i in 0 until y.size)
            if (!markedT2[y.get(i)]) indexLines(t2, y.get(i), buckets2)
        }
      }
    }
    if (fallback.hasItems) {
      matchScored(t1, t2, fallback, matching)
    }
  }

  /**
   * Sorts both node lists by hash and walks the runs of equal hashes.
   * A run of length 1 on both sides is matched directly if the subtrees are
   * equal; longer runs are handed to [matchRunGroups].
   */
  private fun matchUniqueRuns(
    t1: CompactTree,
    t2: CompactTree,
    x: IntList,
    y: IntList,
    markedT1: BooleanArray,
    markedT2: BooleanArray,
    matching: TreeMatching,
    fallback: LongList
  ) {
    // Sorting makes equal hashes contiguous, so one merge-style walk finds every shared hash.
    x.sortBy(t1.hashes)
    y.sortBy(t2.hashes)
    var i = 0
    var j = 0
    val xSize = x.size
    val ySize = y.size
    while (i < xSize && j < ySize) {
      val valueT1 = t1.hashes[x.get(i)]
      val valueT2 = t2.hashes[y.get(j)]
      when {
        valueT1 < valueT2 -> i++
        valueT1 > valueT2 -> j++
        else -> {
          var i2 = i + 1
          while (i2 < xSize && t1.hashes[x.get(i2)] == valueT1) i2++
          var j2 = j + 1
          while (j2 < ySize && t2.hashes[y.get(j2)] == valueT2) j2++
          // length one is easy to match
          if (i2 - i == 1 && j2 - j == 1) {
            val nT1 = x.get(i)
            val nT2 = y.get(j)
            // Equal hashes of unequal subtrees stay unmarked, so they are expanded later.
            if (t1.sameSubtree(t2, nT1, nT2)) {
              matching.matchSubtree(t1, t2, nT1, nT2)
              markedT1[nT1] = true
              markedT2[nT2] = true
            }
          } else {
            matchRunGroups(t1, t2, x, i, i2, y, j, j2, markedT1, markedT2, matching, fallback)
          }
          i = i2
          j = j2
        }
      }
    }
  }

  /**
   * Runs of colliding hashes from `matchUniqueRuns()` are regrouped by subtree
   * equality. Groups of size 1 on both sides are matched directly. Larger
   * groups are marked and their pairs are added to [fallback]: every pair if
   * both groups are at most [maxCollisionGroup] long, else index-aligned pairs.
   */
  private fun matchRunGroups(
    t1: CompactTree, t2: CompactTree,
    x: IntList, i1: Int, i2: Int,
    y: IntList, j1: Int, j2: Int,
    markedT1: BooleanArray, markedT2: BooleanArray,
    matching: TreeMatching,
    fallback: LongList
  ) {
    val leftGroups = groupLines(t1, x, i1, i2)
    val rightGroups = groupLines(t2, y, j1, j2)
    for (left in leftGroups) {
      val mirror = left.get(0)
      // A group with no equal group on the other side stays unmarked, so its nodes are expanded
      // later.
      val right = rightGroups.firstOrNull { t1.sameSubtree(t2, mirror, it.get(0)) } ?: continue
      if (left.size == 1 && right.size == 1) {
        val nT1 = left.get(0)
        val nT2 = right.get(0)
        matching.matchSubtree(t1, t2, nT1, nT2)
        markedT1[nT1] = true
        markedT2[nT2] = true
        continue
      }

      // remove from further comparison
      for (k in 0 until left.size) markedT1[left.get(k)] = true
      for (k in 0 until right.size) markedT2[right.get(k)] = true
      // The cross product is capped at 64 × 64 = 4096 pairs with the default; larger groups are
      // paired by position only.
      if (left.size <= maxCollisionGroup && right.size <= maxCollisionGroup) {
        for (i in 0 until left.size)
          for (j in 0 until right.size)
            fallback.addPair(left.get(i), right.get(j))
      } else {
        for (k in 0 until minOf(left.size, right.size))
          fallback.addPair(left.get(k), right.get(k))
      }
    }
  }

  private fun groupLines(t: CompactTree, x: IntList, from: Int, to: Int): List<IntList> {
    val groups = ArrayList<IntList>(2)
    for (i in from until to) {
      val n = x.get(i)
      val existing = groups.firstOrNull { t.sameSubtree(t, it.get(0), n) }
      if (existing != null) existing.add(n) else groups += IntList(4).apply { add(n) }
    }
    return groups
  }

  /**
   * Orders the [fallback] pairs by the similarity of their parents, then by
   * line distance, and matches each pair whose nodes are both still unmatched.
   */
  private fun matchScored(t1: CompactTree, t2: CompactTree, fallback: LongList, matching: TreeMatching) {
    val n = fallback.getSize()
    val order = IntList(n)
    val packedKeys = LongArray(n)
    for (i in 0 until n) {
      val p = fallback.get(i)
      val nT1 = p.high
      val nT2 = p.low
      val parentT1 = t1.parent(nT1)
      val parentT2 = t2.parent(nT2)
      val similarity = if (parentT1 >= 0 && parentT2 >= 0) {
        similarity(t1, t2, parentT1, parentT2, matching)
      } else {
        0.0
      }
      // Similarity in 0..1 becomes an ascending key, so higher similarity sorts first: 0.75 gives
      // 2500. Pairs at a root score 0 and get key 10000.
      val similarityKey = (10000L - (similarity * 10000.0).toLong()).coerceIn(0L, 10000L)
      val proximity = minOf(abs(t1.spanStart(nT1) - t2.spanStart(nT2)).toLong(), 0xFFFF_FFFFL)
      // Line distance fills the low 32 bits and is capped so it cannot reach the similarity bits.
      // For example, key 2500 and distance 3 give (2500 shl 32) or 3.
      packedKeys[i] = (similarityKey shl 32) or proximity
      order.add(i)
    }
    order.sortBy(packedKeys)

    for (i in 0 until n) {
      val p = fallback.get(order.get(i))
      val nT1 = p.high
      val nT2 = p.low
      // Pairs are taken greedily in key order; once either node is matched, later pairs with it
      // are skipped.
      if (matching.hasForward(nT1) || matching.hasBackward(nT2)) continue
      matching.matchSubtree(t1, t2, nT1, nT2)
    }
  }

  private fun similarity(
    t1: CompactTree, t2: CompactTree,
    nT1: Int, nT2: Int, matching: TreeMatching
  ): Double {
    val childrenT1 = t1.descendantCount(nT1)
    val childrenT2 = t2.descendantCount(nT2)
    if (childrenT1 == 0 || childrenT2 == 0) return 0.0

    var mapped = 0
    val e1Start = t1.subtreeStart(nT1)
    // Descendants of nT1 occupy indices subtreeStart..nT1-1. A marked descendant matched inside
    // nT2 counts its whole subtree, and that subtree is skipped.
    var i = nT1 - 1
    while (i >= e1Start) {
      val match = matching.forwardAt(i)
      if (match != -1 && t2.isDescendant(match, nT2)) {
        if (matching.isMarked(i)) {
          mapped += t1.subtreeSize(i)
          i = t1.subtreeStart(i) - 1
          continue
        } else {
          mapped++
        }
      }
      i--
    }
    // For example, 3 and 5 descendants with 2 mapped give 2*2/8 = 0.5.
    return 2.0 * mapped / (childrenT1 + childrenT2)
  }

  private fun indexLines(tree: CompactTree, node: Int, linesToIndex: LineBuckets) {
    val from = tree.childStart(node)
    val to = tree.childEnd(node)
    for (i in from until to) {
      val n = tree.children[i]
      val h = tree.height(n)
      // Children lower than minHeight are never queued, so this pass never matches them.
      if (h >= minHeight) linesToIndex.link(n, h)
    }
  }

  /**
   * Bucket queue indexed by height
   */
  private class LineBuckets(n: Int, maxHeight: Int) {
    private val heads = IntArray(maxOf(0, maxHeight) + 1) { -1 }
    private val chains = IntArray(n) { -1 }
    private var top = -1
    fun link(index: Int, height: Int) {
      // Each level is a linked list threaded through chains; new nodes go to the front.
      chains[index] = heads[height]
      heads[height] = index
      if (height > top) top = height
    }

    fun nonEmptyTop(): Int {
      // skip empty levels
      while (top >= 0 && heads[top] == -1) top--
      return top
    }

    fun drainInto(second: IntList) {
      second.clear()
      val curTop = nonEmptyTop()
      if (curTop < 0) return
      var n = heads[curTop]
      heads[curTop] = -1
      while (n != -1) {
        val next = chains[n]
        chains[n] = -1 // reset before reuse
        second.add(n)
        n = next
      }
      top--
    }
  }
}
