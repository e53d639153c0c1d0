package com.altatix.cache

/** One opened on-disk cache: bytes by key. */
interface DiskStore {
    /** The bytes kept under [key]; null when none are, or they expired. */
    fun read(key: String): ByteArray?

    fun write(key: String, value: ByteArray)
}
