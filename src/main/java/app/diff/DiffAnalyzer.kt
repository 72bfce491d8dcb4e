/*
 * Builds a TreeMatching sized to both trees, fills it with LineDiffer.matchRegions and then passes
 * that same matching to SimilarityMatcher.match; the constructor parameters only configure these
 * two matchers.
 */
package app.diff

/**
 * Runs [LineDiffer] and then [SimilarityMatcher] over the same
 * [TreeMatching] of two trees.
 */
class DiffAnalyzer(
    minHeight: Int = 1,
    similarity: Double = 0.5,
    windowSize: Int = 100,
    maxCollisionGroup: Int = 64,
    callback: WindowedDiff = DiffEngine(windowSize)
) : ComparisonFactory {

    private val structureMatcher = LineDiffer(minHeight, maxCollisionGroup)
    private val labelMatcher = SimilarityMatcher(similarity, callback)

    override fun createComparison(
        source: CompactTree,
        dest: CompactTree
    ): TreeMatching {
        val matching = TreeMatching(source.nodeCount, dest.nodeCount)
        // If either tree is empty, neither matcher runs and the matching is returned as first
        // built.
        if (source.nodeCount == 0 || dest.nodeCount == 0) return matching

        structureMatcher.matchRegions(source, dest, matching)

        labelMatcher.match(source, dest, matching)

        return matching
    }

    companion object
}
