package app.diff;

/**
 * Factory for creating tree comparisons.
 */
public interface ComparisonFactory {

    /**
     * Create a comparison between two trees.
     *
     * @param oldTree the old tree in compact form
     * @param newTree the new tree in compact form
     * @return matching between the two trees
     */
    TreeMatching createComparison(CompactTree oldTree, CompactTree newTree);
}
