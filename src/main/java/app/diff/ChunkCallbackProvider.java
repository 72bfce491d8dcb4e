package app.diff;

/**
 * Supplies the callback to use for a tree of a given node count.
 */
public interface ChunkCallbackProvider {

    /**
     * Vend the callback to invoke for a single chunk.
     *
     * @param nodeCount number of nodes on the new side; node ids run up to it
     * @return callback for that chunk
     */
    ChunkCallback getCallback(int nodeCount);

    /**
     * Per-chunk callback.
     */
    interface ChunkCallback {

        /**
         * Invoked with the old and new slices of a chunk.
         *
         * @param oldSlice  node ids on the old side of this chunk
         * @param newSlice  node ids on the new side
         * @param oldToNew  old-to-new mapping for this chunk
         * @param inPlace   per-node flags, set for each new-side node that keeps its place
         */
        void onChunk(
            IntList oldSlice,
            IntList newSlice,
            int[] oldToNew,
            boolean[] inPlace
        );
    }
}
