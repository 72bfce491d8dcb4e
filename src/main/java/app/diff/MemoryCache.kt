/*
 * An LRU, time-limited cache of values loaded by suspend functions, with concurrent loads of one
 * key merged into one. getOrLoad checks the access-ordered map under the cache's lock. On a miss
 * or an expired entry it joins or starts a lazy Deferred in loads, and that load stores its value
 * and then removes itself from loads. store keeps the running weight total and evicts from the
 * eldest end until both bounds hold.
 */
package app.diff

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Keeps loaded values in memory for [MemoryPolicy.ttl]; past [MemoryPolicy.maxEntries] or
 * [MemoryPolicy.maxWeight] (as [weigher] counts) the least recently used leave. Callers asking for
 * one key at once share one load, run in [scope].
 */
class MemoryCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weigher: (V) -> Long,
) {
    private class Entry<V>(val value: V, val weight: Long, val storedAt: Long)

    /**
     * Access order (the true flag) moves each read or write to the end, so iteration starts at the
     * least recently used entry.
     */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val loads = HashMap<K, Deferred<V>>()
    /**
     * Sum of the stored entries' weights, changed only under the lock.
     */
    private var weight = 0L

    suspend fun getOrLoad(key: K, load: suspend () -> V): V {
        val pending = synchronized(this) {
            val entry = entries[key]
            // An expired entry stays in the map until a reload's store replaces it.
            if (entry != null && System.nanoTime() - entry.storedAt < policy.ttl.toNanos()) return entry.value
            loads.getOrPut(key) {
                // LAZY means the load starts only when the first caller awaits it. It runs in
                // scope, not in any caller's coroutine, so one waiter's cancellation doesn't
                // cancel the shared load.
                scope.async(start = CoroutineStart.LAZY) {
                    try {
                        // A failing load stores nothing and every waiter gets its exception; the
                        // finally clears the pending load so the next call tries again.
                        load().also { store(key, it) }
                    } finally {
                        synchronized(this@MemoryCache) { loads.remove(key) }
                    }
                }
            }
        }
        return pending.await()
    }

    @Synchronized
    private fun store(key: K, value: V) {
        entries.remove(key)?.let { weight -= it.weight }
        val entry = Entry(value, weigher(value), System.nanoTime())
        entries[key] = entry
        weight += entry.weight
        val eldest = entries.values.iterator()
        // The newest entry sits last, so it leaves only once all others have. Example: with
        // maxEntries 2 holding a and b, storing c evicts a.
        while ((entries.size > policy.maxEntries || weight > policy.maxWeight) && eldest.hasNext()) {
            weight -= eldest.next().weight
            eldest.remove()
        }
    }
}
