package app.agent

/** Caps text put into a prompt. */
object TextLimiter {
    /** [text] cut to [maxChars], followed by how much was left out and [hint] on how to get the rest. */
    fun limit(text: String, maxChars: Int, hint: String): String {
        if (text.length <= maxChars) return text
        return text.take(maxChars) + "\n[… ${text.length - maxChars} more characters not shown. $hint]"
    }
}
