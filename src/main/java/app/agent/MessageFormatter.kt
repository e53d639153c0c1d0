package app.agent

/**
 * Keeps chat history compact: a long message keeps only its opening paragraphs, with a note of how many
 * more were left out.
 */
public object MessageFormatter {
    private const val MAX_MESSAGE_CHARS = 1_500
    private const val MAX_OPENING_CHARS = 4_000
    private val PARAGRAPH_BREAK = Regex("\\n\\s*\\n")

    /**
     * One row of conversational memory: the question and the answer, each shortened.
     */
    public fun formatExchange(user: String, assistant: String): String =
        "USER: ${truncateMessage(user)}\n\nASSISTANT: ${truncateMessage(assistant)}"

    public fun truncateMessage(text: String): String {
        val s = text.trim()
        // Messages of up to 1,500 characters are returned whole, only trimmed.
        if (s.length <= MAX_MESSAGE_CHARS) return s

        // Blank paragraphs are discarded here and are not counted as dropped.
        val paragraphs = s.split(PARAGRAPH_BREAK).filter { it.isNotBlank() }
        var used = 0
        var kept = 0
        // The first paragraph is always kept; later ones only while they fit the budget.
        for ((i, p) in paragraphs.withIndex()) {
            if (i > 0 && used + p.length > MAX_MESSAGE_CHARS) break
            // The 2 counts the "\n\n" separator. Paragraphs of 1,000, 400 and 200 characters:
            // 1,002, then 1,404 fits, then 1,604 breaks, so one is dropped.
            used += p.length + 2
            kept++
        }
        // A single kept first paragraph can still be long, so the text is capped at 4,000
        // characters.
        val opening = TextLimiter.limit(
            paragraphs.take(kept).joinToString("\n\n"),
            MAX_OPENING_CHARS,
            "It is the opening of a longer message.",
        )
        val dropped = paragraphs.size - kept
        if (dropped == 0) return opening
        val noun = if (dropped == 1) "" else "s"
        return "$opening\n[Not shown: $dropped more paragraph$noun of this message.]"
    }
}
