package com.altatix.cache

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Answers kept by owner, key and version: in memory as [memory] allows, and on disk once
 * [attachDisk] gives a store. An answer is read back only under the version it was made for.
 * Callers asking for the same answer at once share one computation; it runs in [scope], so a
 * caller that leaves does not cancel it for the others. A failed computation is not kept.
 */
class KeptAnswers<T : Any>(
    private val scope: CoroutineScope,
    private val memory: MemoryPolicy,
    private val encode: (T) -> ByteArray,
    private val decode: (ByteArray) -> T,
) {
    private class Entry<T>(val version: String, val keptAt: Long, val answer: Deferred<T>)

    // Access order, so the least recently read answer goes first once past maxEntries.
    private val entries = object : LinkedHashMap<String, Entry<T>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry<T>>): Boolean =
            size > memory.maxEntries
    }

    @Volatile
    private var disk: DiskStore? = null

    fun attachDisk(disk: DiskStore) {
        this.disk = disk
    }

    /** The answer kept for [owner]/[key] at [version], else [compute]'s, which is then kept. */
    suspend fun fetch(owner: String, key: String, version: String, compute: suspend () -> T): T {
        val id = key(owner, key)
        val entry = synchronized(entries) {
            val now = System.currentTimeMillis()
            entries[id]?.takeIf { it.version == version && now - it.keptAt < memory.ttl.toMillis() }
                ?: Entry(version, now, scope.async { fromDisk(id, version) ?: compute().also { toDisk(id, version, it) } })
                    .also { entries[id] = it }
        }
        entry.answer.invokeOnCompletion { failure ->
            if (failure != null) synchronized(entries) { entries.remove(id, entry) }
        }
        return entry.answer.await()
    }

    private fun fromDisk(id: String, version: String): T? =
        disk?.read(key(id, version))?.let { runCatching { decode(it) }.getOrNull() }

    private fun toDisk(id: String, version: String, answer: T) {
        disk?.write(key(id, version), encode(answer))
    }

    companion object {
        /** One fixed-length key for [parts]; null parts count as "null". */
        fun key(vararg parts: Any?): String =
            MessageDigest.getInstance("SHA-256")
                .digest(parts.joinToString("\u0000").toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
