/*
 * Deletes one file of the open folder through the FileEditor, after checking that editing is
 * enabled. The change is attributed to the assistant and the current request. It reports the
 * removed line count, a widget of the change and a hint to fix leftover references.
 */
package app.agent

import com.altatix.codewriter.Author
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `delete_file`: remove one file of the open folder.
 */
class DeleteFileTool(private val editor: FileEditor) : AgentTool {
    override val name = "delete_file"
    override val title = "Deleting a file"
    /**
     * Marks the tool as one that writes and changes files.
     */
    override val readOnly = false
    override val changesFiles = true

    override val description =
        "Delete one file of the open folder. Only when the user asks for it or the change needs it " +
            "(a file replaced by another); say which file and why. To empty part of a file, use edit_file."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path in the folder, as list_files shows it.")
            .required("file")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Checked before the argument is read, so nothing is deleted while editing is off.
        EditResults.checkEditingEnabled(context)
        val file = JsonArgs.string(args, "file")
            ?: throw ToolException("file is required.", "name the file as list_files shows it.")
        // Edit failures are handed to EditResults.throwEditFailure instead of escaping as
        // EditException.
        val response = try {
            editor.delete(file, Author.ASSISTANT, context.requestId)
        } catch (e: EditException) {
            EditResults.throwEditFailure(e)
        }
        // The line count is the size of the removed lines in the editor's response.
        return ToolOutcome(
            text = "Deleted $file (${response.removed.size} lines).",
            summary = "Deleted $file",
            widget = EditResults.toWidgetResponse(response, context),
            hint = "the file is gone. Fix what still refers to it, or say that nothing does.",
        )
    }
}
