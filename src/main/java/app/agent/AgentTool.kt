package app.agent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** One tool the agent can call: its name, its arguments' schema, and what it does. */
interface AgentTool {
    val name: String

    /** The few words shown while it runs, such as "Reading a file". */
    val title: String

    /** What the model is told the tool does. */
    val description: String

    val schema: JsonObjectSchema

    /** False for a tool that changes something. */
    val readOnly: Boolean get() = true

    /** True when it runs without asking the user first. */
    val isAutoApproved: Boolean get() = true

    /** How long one call may run; null for the turn's default. */
    val timeoutMillis: Long? get() = null

    /** True for a tool that writes files, which makes earlier reads stale. */
    val changesFiles: Boolean get() = false

    /** True for a tool that reads the open folder, whose results are sources to cite. */
    val readsFolder: Boolean get() = false

    /** The tool's kind, such as "memory"; null for the default kind. */
    val kind: String? get() = null

    /** True to leave the tool out of the lists shown to the user. */
    val hidden: Boolean get() = false

    /** Whether the tool is switched on when nothing says otherwise. */
    val isEnabled: Boolean get() = true

    /** The description shown to the model; a tool whose text depends on the app overrides it. */
    fun describe(): String = description

    suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome
}

/**
 * What one tool call gives back: [text] is what the model reads, [summary] the one line shown for
 * the step, [widget] a card for the chat, [hint] the model's next step, [locations] the code it
 * showed.
 */
data class ToolOutcome(
    val text: String,
    val summary: String? = null,
    val locations: List<CodeLocation> = emptyList(),
    val widget: WidgetResponse? = null,
    val hint: String? = null,
    val isError: Boolean = false,
)

/** The call a tool runs for: its id, the conversation, the turn's request, and whether edits are on. */
data class ToolContext(
    val callId: String,
    val conversationId: String,
    val requestId: String,
    val isEditingEnabled: Boolean,
    /** The skills the turn has asked for (request_skills) and the tools it has found (search_tools). */
    val skills: SkillSet = SkillSet(),
    val skillIndex: SkillIndex = SkillIndex { true },
)

/** A tool call that could not be done; [hint] tells the model what to do instead. */
class ToolException(message: String?, val hint: String? = null) : Exception(message)
