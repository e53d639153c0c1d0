package app.agent

/** What failed, as the app shows it: the error's kind and message. */
data class FailureInfo(val type: String, val message: String?) {
    companion object {
        fun of(error: Throwable): FailureInfo = FailureInfo(error.javaClass.simpleName, error.message)
    }
}
