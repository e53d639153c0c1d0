package app.agent

/** Numbers lines for the model, so it can cite them as file:line. */
object LineNumbers {
    /** Each line of [text] prefixed with its number, counting from [startLine]. */
    fun numbered(text: String, startLine: Int): String {
        val lines = text.lines()
        val width = (startLine + lines.size - 1).toString().length
        return lines.withIndex().joinToString("\n") { (i, line) ->
            "${(startLine + i).toString().padStart(width)} | $line"
        }
    }
}
