/*
 * Reports the sandbox's readable roots as absolute, normalized paths. When there are none, it
 * returns a hint to answer from the open folder.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `list_context`: the folders beyond the open one that the app's [sandbox] lets the agent read.
 */
class ContextTool(private val sandbox: () -> Sandbox?) : AgentTool {
    override val name = "list_context"
    override val title = "Checking what else I may read"

    override val description =
        "List the folders beyond the open one that you may read, such as a library's sources, by their " +
            "full paths. See what one holds with context_snapshot and read its files with read_code."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // The sandbox is looked up on every call; a null sandbox counts as no roots.
        val roots = sandbox()?.readableRoots().orEmpty()
        if (roots.isEmpty()) {
            return ToolOutcome(
                text = "You may read no folder beyond the open one.",
                summary = "No other folders",
                hint = "answer from the open folder.",
            )
        }
        // The summary is singular only for one root: "1 folder", "3 folders".
        return ToolOutcome(
            text = "You may read these folders beyond the open one:\n" +
                roots.joinToString("\n") { "- ${it.toAbsolutePath().normalize()}" },
            summary = "${roots.size} folder${if (roots.size == 1) "" else "s"}",
        )
    }
}
