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
     * Callback receiving two trees, start offsets in each and a matching.
     */
    interface RangeCallback {
        /**
         * This is the only abstract method, so a lambda or method reference can implement the
         * range callback.
         */
        void onMatchRange(
            CompactTree fromTree,
            CompactTree toTree,
            int fromStart,
            int toStart,
            TreeMatching remainder
        );
    }
}
