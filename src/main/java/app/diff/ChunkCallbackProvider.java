package app.diff;

/**
 * Supplies the callback to use for a given chunk index.
 */
public interface ChunkCallbackProvider {

    /**
     * Vend the callback to invoke for a single chunk.
     *
     * @param chunkIndex chunk ordinal
     * @return callback for that chunk
     */
    ChunkCallback getCallback(int chunkIndex);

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
         * @param crossChunk per-node flags
         */
        void onChunk(
            IntList oldSlice,
            IntList newSlice,
            int[] oldToNew,
            boolean[] crossChunk
        );
    }
}
