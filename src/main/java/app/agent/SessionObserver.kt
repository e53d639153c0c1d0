package app.agent

/** The app's listener for what the assistant does in the background. */
interface SessionObserver {
    /** A turn ended: answered, stopped, or failed with [failure]. */
    fun turnEnded(conversationId: String, turnId: String, failure: Throwable?)
}
