package app.agent

import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskStore

/** The app's on-disk caches. */
interface DiskCache {
    /** The named cache at [version] (another version starts empty); null when it cannot be opened. */
    fun open(name: String, version: Int, policy: DiskPolicy): DiskStore?
}
