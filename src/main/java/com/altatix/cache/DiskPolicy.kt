package com.altatix.cache

import java.time.Duration

/** How long an answer kept on disk stays valid. */
data class DiskPolicy(val ttl: Duration)
