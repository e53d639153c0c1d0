/*
 * Moves a file by copying it and then deleting the original through the index, both as the
 * assistant under the turn's request id. Editing must be enabled first. The new file is written
 * with the old text, so the content is unchanged. The result's widget shows the creation, and the
 * hint asks the model to fix what still refers to the old path.
 */
package app.agent

import com.altatix.codewriter.Author
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `move_file`: move or rename a file of the open folder, as a new file with its content and the
 * old one deleted.
 */
class MoveFileTool(private val index: CodeIndex) : AgentTool {
    override val name = "move_file"
    override val title = "Moving a file"
    override val readOnly = false
    override val changesFiles = true

    override val description =
        "Move or rename one file of the open folder; its content stays as it is. Refused if the new " +
            "path exists. Update what refers to the old path (package lines, imports) with edit_file."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("from", "The file's path now, as list_files shows it.")
            .addStringProperty("to", "Its new path in the folder.")
            .required("from", "to")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        EditResults.checkEditingEnabled(context)
        val from = JsonArgs.string(args, "from") ?: throw ToolException("from is required.")
        val to = JsonArgs.string(args, "to") ?: throw ToolException("to is required.")
        // This is checked before anything is read or written, so an equal pair touches nothing.
        if (from == to) throw ToolException("from and to are the same path.")
        val content = index.readText(from)
            ?: throw ToolException("$from could not be read.", "name the file as list_files shows it.")
        // The copy is written first, so a refused target leaves the old file where it was.
        val created = try {
            index.create(to, content, Author.ASSISTANT, context.requestId)
        } catch (e: EditException) {
            EditResults.throwEditFailure(e)
        }
        // If the delete is refused, the file now exists at both paths. The message says so, and
        // the copy is not undone.
        try {
            index.delete(from, Author.ASSISTANT, context.requestId)
        } catch (e: EditException) {
            throw ToolException("$to was written, but $from could not be deleted: ${e.message}", e.hint())
        }
        // The line count is the number of lines the creation inserted.
        return ToolOutcome(
            text = "Moved $from to $to (${created.inserted.size} lines).",
            summary = "Moved $from to $to",
            widget = EditResults.toWidgetResponse(created, context),
            hint = "update what refers to $from; search for its name.",
        )
    }
}
