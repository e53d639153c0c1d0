/*
 * Applies one exact text replacement to a file in the open folder on the model's behalf. It first
 * refuses if editing is off for the question, then reads file, old_text, new_text and replace_all
 * from the JSON arguments. It hands them to the FileEditor, with the assistant as author and the
 * call id. EditResults turns the editor's response into the text the model reads and the card the
 * reader sees. Editor failures come back as tool errors that carry the editor's hint.
 */
package app.agent

import com.altatix.codewriter.Author

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Replace one exact passage in a file in the open folder.
 */
class EditFileTool(private val editor: FileEditor) : AgentTool {
    override val name = "edit_file"
    override val title = "Editing the code"
    override val readOnly = false
    override val changesFiles = true
    override val isAutoApproved = true

    override val description =
        "Change a file in the open folder by replacing `old_text` with `new_text`. " +
            "`old_text` must be copied exactly from the file as you last read it " +
            "(spaces, tabs and blank lines included, without the line numbers " +
            "read_code shows) and appear once: include a few unchanged lines around " +
            "the change to make it unique, or set replace_all. Read the lines " +
            "first; never guess them. One edit per call; several calls for several " +
            "places. To delete, leave new_text empty."

    override val schema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path in the folder, as search_code and list_files show it.")
            .addStringProperty("old_text", "The exact text to replace.")
            .addStringProperty("new_text", "The text to put in its place.")
            .addBooleanProperty("replace_all", "Replace every occurrence of old_text. Default false.")
            .required("file", "old_text", "new_text")
            .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        // Runs before any argument is parsed, so a question without edit permission fails without
        // the editor being called.
        EditResults.checkEditingEnabled(context)

        val file = JsonArgs.string(arguments, "file")
            ?: throw ToolException("file is required.", "name the file as search_code shows it.")
        // A JSON null is treated the same as an absent key. An empty string is passed on to the
        // editor.
        val oldText = arguments["old_text"]?.takeUnless { it.isNull }?.asString()
            ?: throw ToolException("old_text is required.")
        // An absent or null new_text becomes "", which the description tells the model means
        // delete.
        val newText = arguments["new_text"]?.takeUnless { it.isNull }?.asString().orEmpty()
        // Only a real JSON boolean true enables it. The string "true" or the number 1 leaves it
        // false.
        val replaceAll =
            arguments["replace_all"]?.let { it.isBoolean && it.asBoolean() } ?: false

        val response =
            try {
                editor.edit(file, oldText, newText, replaceAll, Author.ASSISTANT, context.callId)
            } catch (e: EditException) {
                // throwEditFailure returns Nothing, so this branch never yields a value and
                // response always holds the editor's result.
                EditResults.throwEditFailure(e)
            }
        val result = EditResults.toToolResult(response, verb = "Edited")
        // Text, summary and hint are copied from the tool result, and the widget card is added
        // alongside them.
        return ToolOutcome(
            text = result.text,
            summary = result.summary,
            widget = EditResults.toWidgetResponse(response, context),
            hint = result.hint,
        )
    }
}
