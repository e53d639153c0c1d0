package app.agent

/** Counts a turn's tool calls by name and arguments, and speaks up when the model repeats one. */
class RepeatedCallGuard {
    private val counts = HashMap<String, Int>()

    /** True once one call has been made three times. */
    var limitReached = false
        private set

    /** Records a call; returns a note for the model when it has made this call before. */
    fun recordCall(name: String, arguments: String?): String? {
        val count = counts.merge(CacheKeys.forCall(name, arguments), 1, Int::plus)!!
        if (count >= 3) limitReached = true
        return if (count > 1) {
            "you have called $name with the same arguments $count times in this answer. " +
                "Its result is above: use it, or call a different tool or change the arguments."
        } else {
            null
        }
    }
}
