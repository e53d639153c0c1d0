/*
 * Replaces a file's whole text through the index's edit. It reads the current text and stops early
 * when that already equals the new content. Otherwise it passes the entire old text as the passage
 * to replace, once. Editing must be enabled, and an editor refusal is raised through
 * EditResults.throwEditFailure.
 */
package app.agent

import com.altatix.codewriter.Author
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `overwrite_file`: replace the whole content of an existing file.
 */
class OverwriteFileTool(private val index: CodeIndex) : AgentTool {
    override val name = "overwrite_file"
    override val title = "Rewriting a file"
    override val readOnly = false
    override val changesFiles = true

    override val description =
        "Replace the whole content of an existing file of the open folder. Only for a file rewritten " +
            "from top to bottom; for a change in places use edit_file, for a new file create_file. " +
            "Read the file first and keep what should stay."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path in the folder, as list_files shows it.")
            .addStringProperty("content", "The whole new file, ending with a newline.")
            .required("file", "content")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        EditResults.checkEditingEnabled(context)
        val file = JsonArgs.string(args, "file") ?: throw ToolException("file is required.")
        val content = JsonArgs.string(args, "content") ?: throw ToolException("content is required.")
        // A file that cannot be read is treated as not there, which is why the hint points to
        // create_file.
        val old = index.readText(file)
            ?: throw ToolException("$file could not be read.", "to write a new file, use create_file.")
        // Equal text returns without calling the editor, so no change is recorded.
        if (old == content) {
            return ToolOutcome(text = "$file already has that content; nothing changed.", summary = "Unchanged $file")
        }
        // The whole old text is the passage replaced, so the editor records one change of the file.
        val response = try {
            index.edit(file, old, content, false, Author.ASSISTANT, context.requestId)
        } catch (e: EditException) {
            EditResults.throwEditFailure(e)
        }
        // The shared result built from the response gets the edit's widget added for the chat.
        return EditResults.toToolResult(response, verb = "Rewrote")
            .copy(widget = EditResults.toWidgetResponse(response, context))
    }
}
