package app.agent

import java.util.concurrent.ConcurrentHashMap

/** A group of tools the model loads by asking for it with request_skills. */
data class Skill(
    val id: String,
    val description: String,
    val tools: List<String>,
)

/** The skills a turn has asked for; request_skills adds to it. */
class SkillSet {
    private val requested = ConcurrentHashMap.newKeySet<String>()

    fun request(ids: Collection<String>) {
        requested.addAll(ids)
    }

    fun requestedSkills(): Set<String> = requested.toSet()
}

/** The tools a turn has found with search_tools; only those [enabled] are kept. */
class SkillIndex(private val enabled: (AgentTool) -> Boolean) {
    private val found = ConcurrentHashMap.newKeySet<String>()

    /** Keeps the enabled ones of [tools] as found and returns them. */
    fun record(tools: List<AgentTool>): List<AgentTool> = tools.filter(enabled).onEach { found.add(it.name) }

    fun foundNames(): Set<String> = found.toSet()
}
