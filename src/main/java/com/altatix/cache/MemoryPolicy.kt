package com.altatix.cache

import java.time.Duration

/** Bounds of a memory cache: how many entries, for how long, and their summed weight. */
data class MemoryPolicy(val maxEntries: Int, val ttl: Duration, val maxWeight: Long)
