package app.agent

/** A map in access order that drops its least recently used entry past [maxSize] entries. */
class LruMap<K, V>(private val maxSize: Int = 256) : LinkedHashMap<K, V>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > maxSize
}
