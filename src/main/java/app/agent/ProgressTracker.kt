package app.agent

import com.altatix.notification.Work

/** The app's list of background work in progress. */
interface ProgressTracker {
    fun begin(work: Work): Running

    /** One piece of work begun; it ends one of three ways. */
    interface Running {
        fun complete(message: String)

        fun cancel()

        fun fail(failure: FailureInfo)
    }
}
