/*
 * Implements request_skills: the model names skill ids, execute checks them against the agent's
 * current skills, records the known ones through context.skills and reports the tools they bring.
 * The schema requires a "skills" array of strings, and describe appends each skill's id and
 * description to the fixed text so the model sees what it may ask for. The agent lambda is called
 * again in describe and in execute, so both read the skills the agent has at that moment.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * `request_skills`: loads groups of the [agent]'s tools for the rest of the turn. The agent comes
 * through a lambda because the tool is built while the agent is.
 */
class SkillTool(private val agent: () -> SessionConfig) : AgentTool {
    override val name = "request_skills"
    override val title = "Loading tools"

    override val description =
        "Load a skill's tools for the rest of this question; they can be called from your next step."

    override fun describe(): String =
        description + " Skills: " + agent().skills.joinToString("; ") { "${it.id} (${it.description})" }

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addProperty(
                "skills",
                JsonArraySchema.builder()
                    .description("The ids of the skills to load.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .required("skills")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val known = agent().skills
        // A missing or non-array "skills" gives an empty list, and entries that are blank after
        // trimming are dropped, so both fall into the error below.
        val asked = args.get("skills")?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotEmpty) }
            .orEmpty()
        if (asked.isEmpty()) {
            throw ToolException("skills is required.", "give the ids of the skills to load: ${known.joinToString { it.id }}.")
        }
        // Duplicates are removed first: with only "git" known, ["git", "git", "x"] gives loaded
        // [git] and unknown [x].
        val (loaded, unknown) = asked.distinct().partition { id -> known.any { it.id == id } }
        // Only an all-unknown request throws; a partly known one loads what it can and names the
        // rest in the text.
        if (loaded.isEmpty()) {
            throw ToolException("No skill is called ${unknown.joinToString()}.", "the skills are: ${known.joinToString { it.id }}.")
        }
        context.skills.request(loaded)
        // Tool names are deduplicated across skills, so two skills sharing a tool list it once.
        val tools = known.filter { it.id in loaded }.flatMap { it.tools }.distinct()
        return ToolOutcome(
            text = "Loaded ${loaded.joinToString()}: ${tools.joinToString()}." +
                if (unknown.isEmpty()) "" else " No skill is called ${unknown.joinToString()}.",
            summary = "Loaded ${loaded.joinToString()}",
            hint = "call the tools you need from your next step.",
        )
    }
}
