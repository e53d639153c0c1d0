/*
 * Reads the editor's current selection and returns its text with line numbers starting at the
 * selection's first line, plus its location. With nothing selected it returns a hint to ask the
 * user which code they mean.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `editor_selection`: what the user has selected in the app's editor right now.
 */
class EditorSelectionTool(private val editor: FileEditor) : AgentTool {
    override val name = "editor_selection"
    override val title = "Reading your selection"
    override val readsFolder = true

    override val description =
        "Read what the user has selected in their editor now: the file, the lines and the text. Use it " +
            "when they speak of \"this\" or \"the selection\" and the question did not come with it."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // A null selection means nothing is selected, not a failure.
        val span = editor.selection()
            ?: return ToolOutcome(
                text = "Nothing is selected in the user's editor.",
                summary = "No selection",
                hint = "ask the user which code they mean.",
            )
        return ToolOutcome(
            text = "Selected in ${span.file}, lines ${span.startLine}-${span.endLine}:\n" +
                LineNumbers.numbered(span.text, span.startLine),
            summary = "${span.file.substringAfterLast('/')}:${span.startLine}-${span.endLine}",
            locations = listOf(CodeLocation(span.file, span.startLine, span.endLine)),
        )
    }
}
