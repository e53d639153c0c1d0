package app.agent

import com.altatix.cache.DiskStore
import com.altatix.cache.KeptAnswers

/** The app's caches screen: the caches it lists and can clear. */
interface CacheRegistry {
    fun register(name: String, answers: KeptAnswers<*>)

    fun register(disk: DiskStore)
}
