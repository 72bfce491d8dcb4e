package app.diff;

/**
 * Windowed diff configuration: a window size and a range callback.
 */
public interface WindowedDiff {

    /** Sliding window size (in chunks). */
    int getWindowSize();

    /** Range callback. */
    RangeCallback getCallback();

    /**
     * Callback receiving two trees, a matched node in each and the matching.
     */
    interface RangeCallback {
        /**
         * This is the only abstract method, so a lambda or method reference can implement the
         * range callback.
         */
        void onMatchRange(
            CompactTree fromTree,
            CompactTree toTree,
            int fromNode,
            int toNode,
            TreeMatching matching
        );
    }
}
