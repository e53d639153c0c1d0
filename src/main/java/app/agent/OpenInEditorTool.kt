/*
 * Asks the FileEditor to show a file, at a line when one is given, and reports back in one line. A
 * refusal from the editor becomes a tool error that carries the editor's hint.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `open_in_editor`: shows a file of the open folder in the app's editor, at a line.
 */
class OpenInEditorTool(private val editor: FileEditor) : AgentTool {
    override val name = "open_in_editor"
    override val title = "Opening it in the editor"

    override val description =
        "Open a file of the open folder in the user's editor, at a line when given: when the user asks " +
            "to see or go to something. A code card (show_code) is better for a few lines in the chat."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path from the project root.")
            .addIntegerProperty("line", "Optional: the line to put in view, from 1.")
            .required("file")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val file = JsonArgs.string(args, "file")
            ?: throw ToolException("file is required.", "name the file as list_files shows it.")
        val line = JsonArgs.integer(args, "line")?.coerceAtLeast(1)
        try {
            editor.open(file, line)
        } catch (e: EditException) {
            throw ToolException(e.message, e.hint())
        }
        // The text reads "src/A.kt:12" when a line is given, else just the path.
        val where = if (line == null) file else "$file:$line"
        return ToolOutcome(text = "$where is open in the user's editor.", summary = "Opened $where")
    }
}
