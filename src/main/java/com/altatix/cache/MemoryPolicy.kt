package com.altatix.cache

import java.time.Duration

/** How many answers stay in memory, and for how long each. */
data class MemoryPolicy(val maxEntries: Int, val ttl: Duration)
