/*
 * Stores ints in a growable array, with insertion and removal shifting the tail through
 * System.arraycopy. sortBy reorders the stored values by looking each one up as an index into a
 * LongArray of keys. It uses introsort: median-of-three quicksort partitioning, heap sort once the
 * depth budget runs out, and insertion sort for ranges of at most 17 elements.
 */
package app.diff

/**
 * A primitive [Int] list backed by a plain growable [IntArray], without boxing.
 */
internal class IntList(initialCapacity: Int = 16) {
    /**
     * A non-positive capacity shares EMPTY, so the first add grows the array straight to 16.
     */
    private var items: IntArray = if (initialCapacity <= 0) EMPTY else IntArray(initialCapacity)
    var size = 0
        private set

    val isEmpty: Boolean
        get() = size == 0

    val isNotEmpty: Boolean
        get() = size > 0

    operator fun get(index: Int): Int = items[index]

    fun add(value: Int) {
        ensureCapacity(size + 1)
        items[size++] = value
    }

    fun insert(index: Int, value: Int) {
        ensureCapacity(size + 1)
        // Every element from index to the end moves right by one, so index must lie in 0..size.
        val tail = size - index
        if (tail > 0) System.arraycopy(items, index, items, index + 1, tail)
        items[index] = value
        size++
    }

    fun removeLast(): Int {
        // Callers must check isNotEmpty first, as the backtrace loop does.
        size--
        return items[size]
    }

    fun removeAt(index: Int): Int {
        val old = items[index]
        // For example, with size 5 and index 1, the three elements at positions 2..4 move left by
        // one.
        val tail = size - index - 1
        if (tail > 0) System.arraycopy(items, index + 1, items, index, tail)
        size--
        return old
    }

    fun remove(value: Int): Boolean {
        val at = indexOf(value)
        if (at < 0) return false
        removeAt(at)
        return true
    }

    fun indexOf(value: Int): Int {
        for (i in 0 until size) if (items[i] == value) return i
        return -1
    }

    /**
     * The backing array is kept, so its capacity is reused after clearing.
     */
    fun clear() { size = 0 }

    /** O(n log n) in-place sort of this list by ascending `keys[value]`, without boxing. */
    fun sortBy(keys: LongArray) {
        if (size <= 1) return
        // The depth budget is twice floor(log2 size); for size 100 that is 2 * (31 - 25) = 12.
        introSort(items, keys, 0, size - 1, 2 * (Int.SIZE_BITS - 1 - size.countLeadingZeroBits()))
    }

    private fun ensureCapacity(minSize: Int) {
        if (minSize <= items.size) return
        // Growth is by half: 16 becomes 24 and 24 becomes 36, but never less than minSize.
        val grown = maxOf(minSize, if (items.size < 8) 16 else items.size + (items.size shr 1))
        items = items.copyOf(grown)
    }

    private companion object {
        /** Shared empty backing array for a non-positive initial capacity. */
        val EMPTY = IntArray(0)

        fun introSort(arr: IntArray, keys: LongArray, f: Int, to: Int, depth: Int) {
            var l = f; var r = to; var d = depth
            while (r - l > 16) {
                // Heap sort takes over when the budget is spent, which bounds the worst case at
                // O(n log n).
                if (d-- == 0) return heapSort(arr, keys, l, r)
                val pivot = keys[medianOfThree(arr, keys, l, (l + r) ushr 1, r)]
                var i = l; var j = r
                while (i <= j) {
                    // Every stored value must be a valid index into keys, since each comparison
                    // reads keys[value].
                    while (keys[arr[i]] < pivot) i++
                    while (keys[arr[j]] > pivot) j--
                    if (i <= j) { val t = arr[i]; arr[i] = arr[j]; arr[j] = t; i++; j-- }
                }
                // Recursing on the smaller side and looping on the larger keeps the stack depth
                // logarithmic.
                if (j - l < r - i) { if (l < j) introSort(arr, keys, l, j, d); l = i } else { if (i < r) introSort(arr, keys, i, r, d); r = j }
            }
            insertionSort(arr, keys, l, r)
        }

        /** Returns the element among `arr[g0]`, `arr[g1]` and `arr[g2]` whose key is the median. */
        fun medianOfThree(arr: IntArray, keys: LongArray, g0: Int, g1: Int, g2: Int): Int {
            val k0 = keys[arr[g0]]; val k1 = keys[arr[g1]]; val k2 = keys[arr[g2]]
            return when {
                // Keys 3, 1, 2 fail both k0 checks, and k1 <= k2 holds, so arr[g2] is chosen, with
                // key 2.
                k0 <= k1 -> when {
                    k1 <= k2 -> arr[g1]
                    k0 <= k2 -> arr[g2]
                    else -> arr[g0]
                }
                k0 <= k2 -> arr[g0]
                k1 <= k2 -> arr[g2]
                else -> arr[g1]
            }
        }

        fun insertionSort(arr: IntArray, keys: LongArray, f: Int, to: Int) {
            for (i in f + 1..to) {
                val v = arr[i]; val k = keys[v]; var j = i - 1
                while (j >= f && keys[arr[j]] > k) { arr[j + 1] = arr[j]; j-- }
                arr[j + 1] = v
            }
        }

        fun heapSort(arr: IntArray, keys: LongArray, f: Int, to: Int) {
            val n = to - f + 1
            // Builds a max-heap by sifting down every parent, from the last one back to the root.
            var i = n / 2 - 1
            while (i >= 0) { siftDown(arr, keys, f, n, i); i-- }
            i = n - 1
            while (i >= 1) {
                // Moves the current maximum to the end and shrinks the heap by one.
                val t = arr[f]; arr[f] = arr[f + i]; arr[f + i] = t
                siftDown(arr, keys, f, i, 0); i--
            }
        }

        fun siftDown(arr: IntArray, keys: LongArray, f: Int, n: Int, start: Int) {
            var p = start
            while (true) {
                // The children of p are at 2p+1 and 2p+2, offset by f.
                val c = (p shl 1) + 1
                if (c >= n) return
                var big = p
                if (keys[arr[f + big]] < keys[arr[f + c]]) big = c
                val c2 = c + 1
                if (c2 < n && keys[arr[f + big]] < keys[arr[f + c2]]) big = c2
                if (big == p) return
                val t = arr[f + p]; arr[f + p] = arr[f + big]; arr[f + big] = t
                p = big
            }
        }
    }
}
