package app.agent

import com.altatix.client.request.ChatContextRequest

/** The tools of an agent, in the order they are offered. */
class ToolConfig(val tools: List<AgentTool>) {
    private val registry = ToolRegistry(tools)

    fun registry(): ToolRegistry = registry
}

/** The agent's tools by name. */
class ToolRegistry(val tools: List<AgentTool>) {
    private val byName: Map<String, AgentTool> = tools.associateBy { it.name }

    fun find(name: String): AgentTool? = byName[name]
}

/**
 * An agent: its tools and what it offers of them at each step of a turn. An agent with a
 * [catalog] offers its base tools, request_skills, the tools of the skills asked for and the tools
 * found by search; one without offers all its tools.
 */
interface SessionConfig {
    val id: String

    val toolConfig: ToolConfig

    /** The curated catalog behind skills and tool search; null when the agent has none. */
    val catalog: SessionCatalog? get() = null

    /** Whether the catalog's groups are offered as skills. */
    val usesSkills: Boolean get() = false

    /** Whether the catalog's search_tools is offered. */
    val usesTools: Boolean get() = false

    /** The agent's step limit; null for the app's. */
    val maxSteps: Int? get() = null

    val skills: List<Skill> get() = if (usesSkills) catalog?.skills.orEmpty() else emptyList()

    /** Whether the agent keeps memories of the workspace. */
    val remembers: Boolean get() = toolConfig.registry().find("remember") != null

    /** The tool names picked for what the asker is looking at. */
    fun toolsFor(request: ChatContextRequest): Set<String> = emptySet()

    /** Whether a tool is offered at every step. */
    fun allows(tool: AgentTool): Boolean = false

    /** The verb a tool's step is reported with. */
    fun verbFor(tool: AgentTool): String = KoogAdapter.kindOf(tool)

    fun isToolEnabled(tool: AgentTool): Boolean = tool.isEnabled

    fun toolCatalog(): ToolRegistry = toolConfig.registry()

    fun toolSearch(): SessionCatalog? = catalog?.takeIf { usesTools }

    /** The tools a strict turn never offers: those that change something. */
    fun strictBlockedNames(): Set<String> = toolConfig.tools.filterNot { it.readOnly }.map { it.name }.toSet()

    /** The tools offered at every step of a turn about [request]. */
    fun baseToolNames(request: ChatContextRequest?): Set<String> {
        val catalog = catalog ?: return toolConfig.tools.map { it.name }.toSet()
        return catalog.pinned + toolsFor(request ?: ChatContextRequest()) +
            toolConfig.tools.filter { allows(it) || (it is SkillTool && skills.isNotEmpty()) }.map { it.name }
    }

    /** The tools of the skills asked for; edit tools only with [isEdits]. */
    fun skillTools(requested: Set<String>, isEdits: Boolean): List<AgentTool> {
        val names = skills.filter { it.id in requested }.flatMap { it.tools }.toSet()
        return toolConfig.tools.filter { it.name in names && (isEdits || !ToolKinds.isEditTool(it)) }
    }

    /** The tools one step offers: base, skill and found tools that are enabled, then the tool search. */
    fun toolsForStep(
        requested: Set<String>,
        isEdits: Boolean,
        found: Set<String>,
        request: ChatContextRequest?,
    ): List<AgentTool> {
        val names = baseToolNames(request) + skillTools(requested, isEdits).map { it.name } + found
        return toolConfig.tools.filter { it.name in names && isToolEnabled(it) } + listOfNotNull(toolSearch())
    }
}
