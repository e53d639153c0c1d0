package app.agent

/** A map in access order that drops its least recently used entry past 256 entries. */
class LruMap<K, V> : LinkedHashMap<K, V>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > 256
}
