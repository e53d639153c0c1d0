package com.altatix.gitleaks

/** How a secret scan runs: whether generic `key = value` assignments count, and when to stop. */
data class ScanOptions(val includeGeneric: Boolean, val maxFindings: Int)
