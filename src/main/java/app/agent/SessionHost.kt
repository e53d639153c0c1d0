package app.agent

/** What the app that embeds the assistant lends it: its progress list and its caches. */
interface SessionHost {
    val progress: ProgressTracker

    val caches: CacheRegistry

    /** Null when the app keeps no caches on disk. */
    val diskCaches: DiskCache?
}
