package app.agent

/**
 * Fences text that is data, not instructions, between tags that name where it came from, and
 * keeps long text within [MAX_CHARS].
 */
object ContentTrimmer {
    private const val MAX_CHARS = 12_000

    /** [text] between `<label>` and `</label>` lines. */
    fun wrap(text: String, label: String): String = "<$label>\n$text\n</$label>"

    /** [text] wrapped, followed by the [question] it was gathered for. */
    fun wrapWithQuestion(text: String, label: String, question: String): String =
        wrap(text, label) + "\nIt was gathered for the question: $question"

    /** [text] cut to [MAX_CHARS], then wrapped. */
    fun trim(text: String, label: String): String =
        wrap(TextLimiter.limit(text, MAX_CHARS, "The rest is left out."), label)

    /**
     * [text] wrapped whole when it fits; otherwise the sections (split at Markdown headings) that
     * share the most words with [query], in their own order, within [MAX_CHARS].
     */
    fun trimForQuery(text: String, label: String, query: String): String {
        if (text.length <= MAX_CHARS) return wrap(text, label)
        val words = query.lowercase().split(Regex("\\W+")).filter { it.length > 2 }.toSet()
        val sections = text.split(Regex("\n(?=#)"))
        // Ties keep the file's order, so the first sections win among equally matching ones.
        val ranked = sections.indices.sortedByDescending { i -> words.count { it in sections[i].lowercase() } }
        var used = 0
        val kept = ranked.filter { i ->
            val fits = used + sections[i].length <= MAX_CHARS
            if (fits) used += sections[i].length + 1
            fits
        }
        if (kept.isEmpty()) return trim(text, label)
        val body = kept.sorted().joinToString("\n") { sections[it] }
        return wrap("$body\n[Sections that match the question less are left out.]", label)
    }
}
