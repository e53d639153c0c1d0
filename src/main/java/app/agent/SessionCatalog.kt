package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * An agent's curated catalog: its tool [groups] offered as skills, the [pinned] tools offered at
 * every step, and the search_tools tool that finds the others by name, description and [hints].
 */
class SessionCatalog(
    private val registry: ToolRegistry,
    /** The skills: each skill's id and its tools' names, such as "database" to read_schema and show_database_diagram. */
    groups: Map<String, Set<String>>,
    val pinned: Set<String>,
    private val hints: Map<String, List<String>> = emptyMap(),
) : AgentTool, AutoCloseable {
    /** Each group's tools that the agent has and does not pin; empty groups are left out. */
    val skills: List<Skill> = groups.mapNotNull { (id, names) ->
        val tools = names.filter { it !in pinned }.mapNotNull { registry.find(it) }
        if (tools.isEmpty()) null else Skill(id, tools.joinToString { it.title }, tools.map { it.name })
    }

    /** Every tool the agent has and does not pin, but request_skills, which is offered at every step. */
    private val searchable: List<AgentTool> = registry.tools.filter { it.name !in pinned && it !is SkillTool }

    override val name = "search_tools"
    override val title = "Looking for a tool"
    override val description =
        "Find more tools by what you need, such as \"database diagram\" or \"call graph\". " +
            "The tools found can be called from your next step."
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("query", "What the tool should do, in a few words.")
            .required("query")
            .build()

    /** The tools matching [query], best first: a hint phrase or a word of the name counts most, then words of the description. */
    fun search(query: String): List<AgentTool> {
        val text = query.lowercase()
        val words = wordsOf(text)
        return searchable
            .map { tool ->
                val score = hints[tool.name].orEmpty().count { it in text } * 3 +
                    (words intersect wordsOf(tool.name)).size * 3 +
                    (words intersect wordsOf(tool.describe().lowercase())).size
                tool to score
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(MAX_FOUND)
            .map { it.first }
    }

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val query = JsonArgs.string(args, "query")?.takeIf { it.isNotBlank() }
            ?: throw ToolException("query is required.", "say in a few words what the tool should do.")
        val found = context.skillIndex.record(search(query))
        if (found.isEmpty()) {
            return ToolOutcome(
                text = "No tool matches \"$query\".",
                summary = "No tool found",
                hint = "go on with the tools you were given, or search with other words.",
            )
        }
        return ToolOutcome(
            text = found.joinToString("\n") { "- ${it.name}: ${it.describe()}" },
            summary = "Found ${found.joinToString { it.name }}",
            hint = "call the one you need from your next step.",
        )
    }

    /** The catalog holds nothing open. */
    override fun close() = Unit

    companion object {
        private const val MAX_FOUND = 5

        /** The words of [text] longer than three letters. */
        private fun wordsOf(text: String): Set<String> = text.split(Regex("[^a-z0-9]+")).filter { it.length > 3 }.toSet()
    }
}
