/*
 * Shared helpers that file-changing tools call in order: checkEditingEnabled before touching
 * anything, throwEditFailure when the editor fails, then toToolResult and toWidgetResponse on the
 * same EditResponse. The model's text shows the inserted lines numbered from the start line,
 * capped at 60. The card carries up to 80 removed and 80 inserted lines plus the full counts, so
 * the reader can tell how much was cut off. The verb parameter lets each caller name its action in
 * the model's text.
 */
package app.agent

import com.altatix.client.response.EditResponse
import com.altatix.client.response.WidgetResponse
import kotlin.math.max

/**
 * Turns the file editor's result into the tool result the model reads and the
 * card the reader sees.
 */
internal object EditResults {
    /** Refuse before the file is touched, for a question asked without permission to edit. */
    fun checkEditingEnabled(context: ToolContext) {
        if (!context.isEditingEnabled) {
            throw ToolException(
                "Editing is switched off for this question.",
                "say what you would change and where, and that the user can switch edits on in the chat to let you make it.",
            )
        }
    }

    /** Rethrows an edit failure as a tool error, with the failure's hint. */
    fun throwEditFailure(e: EditException): Nothing =
        throw ToolException(e.message, hint = e.hint())

    fun toToolResult(response: EditResponse, verb: String): ToolOutcome {
        val file = response.file
        val start = response.startLine
        // An empty inserted list means a pure deletion. Only the count is reported, pluralised: 1
        // gives "line", 3 gives "lines".
        val span = if (response.inserted.isEmpty()) {
            "removed ${response.removed.size} line${if (response.removed.size == 1) "" else "s"} at line $start"
        } else {
            // Last inserted line: start 10 with 3 inserted lines gives the range 10-12.
            val end = start + max(response.inserted.size - 1, 0)
            // With 75 inserted lines starting at 10, the range still reads 10-84, but only 60
            // lines are numbered and the tail says "… (15 more)".
            val lines = response.inserted.take(INSERTED_MODEL_CAP)
            val tail = if (response.inserted.size > lines.size) "\n… (${response.inserted.size - lines.size} more)" else ""
            "lines $start-$end now read:\n${LineNumbers.numbered(lines.joinToString("\n"), start)}$tail"
        }
        // The summary reads, for example, "Edited a.kt:10 (+3 −2)". The hint warns the model that
        // later line numbers have shifted.
        return ToolOutcome(
            text = "$verb $file: $span",
            summary = "$verb $file:$start (+${response.inserted.size} −${response.removed.size})",
            hint = "the file is saved. Read it again before another edit near these lines: their numbers moved.",
        )
    }

    fun toWidgetResponse(response: EditResponse, context: ToolContext): WidgetResponse {
        val file = response.file
        // The card title depends only on response.created, not on the caller's verb.
        return WidgetResponse(
            ChatIds.chatIdOf(context),
            "code_edit",
            if (response.created) "Created $file" else "Edited $file",
            mapOf(
                "editId" to response.id,
                "file" to file,
                "created" to response.created,
                "startLine" to response.startLine,
                "removed" to response.removed.take(WIDGET_LINE_CAP),
                "inserted" to response.inserted.take(WIDGET_LINE_CAP),
                "removedCount" to response.removed.size,
                "insertedCount" to response.inserted.size,
                "version" to response.version,
            ),
        )
    }

    /**
     * Limits how many inserted lines are echoed back to the model.
     */
    private const val INSERTED_MODEL_CAP = 60
    /**
     * Applied separately to the removed and inserted lists sent to the card.
     */
    private const val WIDGET_LINE_CAP = 80
}
