/*
 * Both ends wrap with a mask of capacity minus one, which only works because capacity stays a
 * power of two; size tells a full queue from an empty one, since head equals tail in both cases.
 */
package app.diff

/**
 * Growable FIFO of ints, backed by a power-of-two ring buffer. Doubles on overflow.
 */
class IntRingQueue(initialCapacity: Int = 32) {
    private var buf = IntArray(PowerOfTwo.nextPowerOfTwo(maxOf(8, initialCapacity)))
    private var head = 0
    private var tail = 0
    @JvmField
    var size: Int = 0

    /** True while the queue holds at least one item. */
    val hasItems: Boolean get() = size > 0

    fun addLast(value: Int) {
        if (size == buf.size) grow()
        buf[tail] = value
        tail = (tail + 1) and (buf.size - 1)
        size++
    }

    /**
     * Expects a non-empty queue; size is not checked here.
     */
    fun removeFirst(): Int {
        val value = buf[head]
        head = (head + 1) and (buf.size - 1)
        size--
        return value
    }

    private fun grow() {
        val cap = buf.size
        val fresh = IntArray(cap shl 1)
        // Called only when full, so the items run from head to the end, then from 0 to head; e.g.
        // capacity 8, head 5: three items, then five.
        val firstLen = cap - head
        System.arraycopy(buf, head, fresh, 0, firstLen)
        if (head > 0) System.arraycopy(buf, 0, fresh, firstLen, head)
        buf = fresh
        head = 0
        tail = cap
    }

    private object PowerOfTwo {
        fun nextPowerOfTwo(n: Int): Int {
            // Ones spread below the top bit: 9 becomes 8, then 15, so 16 is returned; 8 returns 8.
            var v = n - 1
            v = v or (v ushr 1); v = v or (v ushr 2); v = v or (v ushr 4)
            v = v or (v ushr 8); v = v or (v ushr 16)
            return v + 1
        }
    }
}
