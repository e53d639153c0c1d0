/*
 * Answers the model's workspace call with one paragraph about the open folder: its path and name,
 * how many files the app lists, and what its code index has scanned. execute reads everything from
 * the given CodeIndex, first the path, then the file tree and the index stats.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `workspace`: the open folder: where it is, how many files the app lists, and what its index holds.
 */
class WorkspaceTool(private val index: CodeIndex) : AgentTool {
    override val name = "workspace"
    override val title = "Looking at the open folder"
    override val readsFolder = true

    override val description =
        "Say which folder is open: its path, how many files the app lists, and how many files and " +
            "symbols its code index has scanned (none while it is not loaded)."

    /**
     * An empty object schema, so the tool takes no arguments and execute never reads args.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val folder = index.path()
            ?: throw ToolException("No folder is open.", "ask the user to open the folder the question is about.")
        val tree = index.loadTree()
        val stats = index.index()
        val text = buildString {
            // fileName is null for a root such as /, and the full path then stands in for the
            // name.
            append("The open folder is $folder (${folder.fileName ?: folder}). ")
            append("The app lists ${tree.files.size}${if (tree.truncated) "+" else ""} files")
            append(if (tree.truncated) " (the list is cut). " else ". ")
            append(
                if (stats == null) "Its code index is not loaded, so the code tools find no functions or classes yet."
                else "Its code index has scanned ${stats.files} source files and ${stats.symbols} symbols.",
            )
        }
        return ToolOutcome(text = text, summary = "${folder.fileName ?: folder}: ${tree.files.size} files")
    }
}
