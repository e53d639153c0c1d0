package app.agent

import com.altatix.client.response.ToolCallResponse

/**
 * Formatting for tool-call results carried over from earlier turns.
 */
object ToolResultFormatter {

    private val listingPattern = Regex("^(\\d+\\. |- |\\S+:\\d+-\\d+)")

    /** The summary line one earlier tool call leaves in the transcript. */
    fun format(response: ToolCallResponse, keepFull: Boolean): String {
        val output = response.output.orEmpty().trim()
        val body = when {
            // Outputs of at most 600 characters are kept whole whatever keepFull says.
            output.length <= 600 -> output
            keepFull -> output
            else -> {
                val condensed = condenseOutput(output)
                // The note is added only when condensing actually dropped lines.
                if (condensed.length < output.length) {
                    condensed +
                        "\n(The code under each line is left out: read it again by its file and lines.)"
                } else {
                    condensed
                }
            }
        }
        // With no sourceId the parenthetical is omitted.
        val where = response.sourceId?.let { " ($it then; not citable now)" }.orEmpty()
        return "[Earlier result of ${response.name}$where: files, lines and ids stand; " +
            "read the code again before quoting it]\n$body"
    }

    /** Paths, spans, names: the lines a summary keeps, and only those. */
    fun condenseOutput(text: String): String = text.lineSequence()
        .filter { line ->
            line.isNotBlank() && !line.contains(" | ") &&
                (listingPattern.containsMatchIn(line) || !line.startsWith(" "))
        }
        .filterNot { it.startsWith("Next:") }
        .joinToString("\n")
}
