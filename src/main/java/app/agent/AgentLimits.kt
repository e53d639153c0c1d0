package app.agent

/** A turn's bounds: the model calls with tools it may make, and how long one tool call may run. */
data class AgentLimits(
    val maxSteps: Int,
    val toolTimeoutMillis: Long,
) {
    companion object {
        fun defaults() = AgentLimits(maxSteps = 15, toolTimeoutMillis = 60_000)
    }
}
