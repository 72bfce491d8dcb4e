package app.diff

/**
 * Growable list of longs. [addPair] packs an int pair into one long: high int in the upper
 * 32 bits, low int in the lower 32 bits.
 */
class LongList(initialCapacity: Int = 16) {
    private var data = if (initialCapacity <= 0) EMPTY else LongArray(initialCapacity)
    private var size = 0

    /** The number of stored longs. */
    fun getSize(): Int = size

    /** True while the list holds at least one item. */
    val hasItems: Boolean get() = size > 0

    operator fun get(index: Int): Long = data[index]

    fun add(value: Long) {
        if (size == data.size) {
            // Small arrays, including the shared empty one, jump to 16; larger ones grow by half:
            // 16, 24, 36.
            val cap = if (data.size < 8) 16 else data.size + (data.size ushr 1)
            data = data.copyOf(cap)
        }
        data[size++] = value
    }

    /** Packs a (high, low) int pair into one long and appends it. */
    fun addPair(high: Int, low: Int) {
        // Masking stops a negative low from sign-extending over the high half; unmasked, low = -1
        // would set all 64 bits.
        add((high.toLong() shl 32) or (low.toLong() and 0xFFFF_FFFFL))
    }

    /** Unpacking of the (high, low) int pair each long carries. */
    companion object LongHalves {
        private val EMPTY = LongArray(0)

        /** The high int of a packed long. */
        val Long.high: Int get() = (this ushr 32).toInt()

        /** The low int of a packed long. */
        val Long.low: Int get() = toInt()
    }
}
