/*
 * Lets the agent save one fact through MemoryRepository, filed under the path of the folder
 * CodeIndex has open. execute checks the text, then the folder, and hands both to the repository
 * with the source "assistant". It answers with the stored id and text.
 */
package app.agent

import tools.jackson.databind.JsonNode

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * The agent's way of writing to [MemoryRepository]: one lasting fact or preference, under the folder that was
 * open when it ran ([CodeIndex.path]).
 */
public class RememberTool(
    private val memoryService: MemoryRepository,
    private val project: CodeIndex,
) : AgentTool {
    override val name: String = "remember"
    override val title: String = "Remembering"
    override val description: String =
        "Remember one lasting fact or preference about this folder, for every later conversation: when the user " +
            "asks you to remember something, or corrects how you should work here. One fact per call, in a " +
            "sentence of at most 400 characters. Never a secret, never what the code already says, never what " +
            "only matters to this question."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("text", "The fact or preference, as a sentence that stands on its own.")
        .required("text")
        .build()

    override val isEnabled: Boolean get() = true

    override val kind: String = "memory"

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        // The text is checked here as well as marked required in the schema, so a missing text
        // still gets a readable error with a retry hint.
        val text = JsonArgs.string(arguments, "text")
            ?: throw ToolException("text is required.", "call remember with the fact in a sentence.")
        val folder = project.path()
            ?: throw ToolException("No folder is open, so there is nothing to remember it about.")

        val memory = try {
            memoryService.remember(folder.toString(), text, "assistant")
        } catch (e: AgentException) {
            // Only AgentException becomes a tool error, and it keeps its message; other exceptions
            // pass through unchanged.
            throw ToolException(e.message)
        }
        // The reply echoes memory.text from the repository rather than the argument, so it shows
        // what was actually stored.
        return ToolOutcome(
            text = "Remembered (id=${memory.id}): ${memory.text}",
            summary = memory.text,
            hint = "tell the user in a few words what you will remember.",
        )
    }
}
