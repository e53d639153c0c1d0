/*
 * Turns the output selection carried by the turn's context request into one context block, or null
 * when there is none. The command line, the lines before, the selection and the lines after each
 * appear only when present, and each is bounded by line count and by a character cap through
 * TextLimiter.
 */
package app.agent

/**
 * What the user selected in the output of a program they ran from the app: the
 * command it was started with, a few lines printed before, the selection itself,
 * and the lines printed after it.
 */
class OutputContextProvider : ContextSource {
    private val sourceName = "output"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        val selection = turn.contextRequest?.output ?: return null
        // A blank selection yields null, so ContextBuilder skips this provider and adds nothing.
        if (selection.text.isBlank()) return null
        return ContextBlock(buildString {
            append("The user has selected these lines of the output of `${selection.program}`, ")
            appendLine("a program they ran from the app.")
            if (!selection.command.isNullOrBlank()) {
                val from = selection.cwd?.let { " in `$it`" } ?: ""
                appendLine("It was started with `${selection.command}`$from.")
            }
            appendLine("They are what the program printed, not code: find the statements that printed them in the open folder.")
            if (selection.before.isNotEmpty()) {
                appendLine("Printed just before them:")
                appendLine("```text")
                // takeLast keeps the five lines nearest the selection, and those are then capped
                // at 4,000 characters.
                appendLine(TextLimiter.limit(selection.before.takeLast(5).joinToString("\n"), maxChars = 4_000, hint = USER_LINES_HINT))
                appendLine("```")
            }
            appendLine("Selected:")
            appendLine("```text")
            append(TextLimiter.limit(selection.text, maxChars = 12_000, hint = "Ask the user to select less of the output."))
            appendLine()
            // The closing fence has no trailing newline, so the after section opens with
            // appendLine to start a new line.
            append("```")
            if (selection.after.isNotEmpty()) {
                appendLine()
                appendLine("Printed just after them (a stack trace here names where it happened):")
                appendLine("```text")
                // take keeps the first thirty lines after the selection.
                appendLine(TextLimiter.limit(selection.after.take(30).joinToString("\n"), maxChars = 4_000, hint = USER_LINES_HINT))
                append("```")
            }
        })
    }

    companion object {
        private const val USER_LINES_HINT =
            "Ask the user for the lines that matter."
    }
}
