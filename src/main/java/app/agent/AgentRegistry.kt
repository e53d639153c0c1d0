package app.agent

/**
 * The app's agents ([SessionConfig]s): the [primary] assistant, the optional
 * [DemoAgent] and any extra agents.
 */
class AgentRegistry(
    val primary: AssistantAgent,
    private val demo: DemoAgent?,
    private val extra: List<SessionConfig>,
) {
    /**
     * Primary comes first and the demo agent is dropped when null, so lookups by id find the
     * earliest agent with that id.
     */
    private val all: List<SessionConfig> = listOfNotNull<SessionConfig>(primary, demo) + extra

    val agents: List<SessionConfig> get() = all

    /** The agent with [agentId], or the [primary] when [agentId] is null, empty or `"assistant"`. */
    fun agent(agentId: String?): SessionConfig {
        if (agentId == null || agentId == "" || agentId == "assistant") return primary
        // An unknown id throws instead of falling back to the primary; the message lists every
        // valid id.
        return all.firstOrNull { it.id == agentId } ?: throw AgentException(
            code = "AI_UNKNOWN_AGENT",
            message = "There is no agent \"$agentId\"; use ${all.joinToString { it.id }}.",
        )
    }

    companion object
}
