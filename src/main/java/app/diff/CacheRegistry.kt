/*
 * Collects memory caches under names in the order they were first registered; registering a name
 * again replaces its cache in place.
 */
package app.diff

/** The memory caches of the program, by name. */
class CacheRegistry {
    private val registered = LinkedHashMap<String, MemoryCache<*, *>>()

    val caches: Map<String, MemoryCache<*, *>> get() = registered

    fun register(name: String, cache: MemoryCache<*, *>) {
        registered[name] = cache
    }
}
