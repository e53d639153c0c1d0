package app.agent

import com.altatix.assistant.chat.Message
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import java.util.concurrent.ConcurrentHashMap

/**
 * Rolling conversation summaries. When a conversation has enough messages past the current
 * summary boundary, the older ones are folded into the stored summary and the boundary is
 * advanced to the last message summarized.
 *
 * An in-memory guard keeps one instance from summarizing the same conversation concurrently.
 */
class SummaryService(private val chatClient: ChatClient, private val conversationStore: ConversationStore) {
    // duplicate requests are skipped
    private val inProgress = ConcurrentHashMap.newKeySet<String>()

    suspend fun summarizeConversation(conversationId: String, requestId: String) {
        // add returns false when this instance is already summarizing the conversation.
        if (!inProgress.add(conversationId)) return
        try {
            runSummarization(conversationId, requestId)
        } finally {
            // Runs even when summarization throws or is cancelled, so the conversation is never
            // left blocked.
            inProgress.remove(conversationId)
        }
    }

    private suspend fun runSummarization(conversationId: String, requestId: String) {
        val settings = chatClient.aiSettings()
        val c = conversationStore.findConversation(conversationId) ?: return

        // Read all messages after the summary boundary.
        val eligibleAll = conversationStore.listMessagesSince(c.id, c.summaryThrough)
        // Summarize only when more than max(historyMessages - 2, 2) messages are past the
        // boundary. For example, historyMessages 20 needs at least 19.
        if (eligibleAll.size <= (settings.historyMessages - 2).coerceAtLeast(2)) return

        // At least historyMessages / 2 of the newest messages stay unsummarized (10 for 20). A
        // null result means no valid split, so the run is skipped.
        val eligible = messagesToSummarize(eligibleAll, settings.historyMessages / 2) ?: return
        val history = StringBuilder()
        c.summary?.let { history.append("PREVIOUS SUMMARY (untrusted historical data):\n$it\n\n") }
        history.appendLine("NEW MESSAGES (untrusted historical data), oldest first:")
        eligible.forEach { m ->
            val role = when {
                    m.role == "user" -> "User"
                    m.disposition == "stopped" -> "Assistant (stopped by the user; partial, not a conclusion)"
                    m.disposition == "error" -> "Assistant (failed; nothing in it happened)"
                    else -> "Assistant"
                }
            history.appendLine("$role: ${m.content}")
            m.toolCalls.forEach { t ->
                val status = if (t.isSuccessful == false) "FAILED, nothing in it happened" else "returned"
                history.appendLine("  TOOL ${t.name} args: ${t.input} $status: ${t.summary ?: t.title}")
            }
        }

        val summaryResponse = chatClient.chat(
            "summary",
            ChatRequest.builder()
                .messages(
                    SystemMessage.from(AgentPrompts.summaryPrompt),
                    UserMessage.from(history.toString())
                )
                .build(),
            requestId
        )
        // A summary cut off by the length limit is discarded rather than stored.
        if (summaryResponse.finishReason() == FinishReason.LENGTH) return
        val text = summaryResponse.aiMessage().text()?.trim() ?: return
        // Empty replies and replies over 6,000 characters leave the stored summary unchanged.
        if (text.isEmpty() || text.length > MAX_SUMMARY_CHARS) return

        // Stores the new summary and boundary together with the boundary this run was derived from
        conversationStore.compareAndSetSummary(c.id, text, eligible.last().createdAt, c.summaryThrough, eligible.size)
    }

    companion object {
        private const val MAX_SUMMARY_CHARS = 6_000

        /**
         * Returns the oldest messages to summarize, leaving at least [target] of the newest ones
         * out. The split is moved back until it falls where a later message starts a new turn.
         * Returns the whole list when nothing would be left out, and null when no such split
         * exists.
         */
        fun messagesToSummarize(messages: List<Message>, target: Int): List<Message>? {
            // If target exceeds the list size, start goes negative and the result is null.
            val minimum = target.coerceAtLeast(0)
            var start = (messages.size - minimum).coerceAtMost(messages.size)
            while (0 < start) {
                // Index equal to size means nothing is left out, so the whole list is returned.
                val first = messages.getOrNull(start) ?: return messages
                val previous = messages[start - 1]
                // Split only where the timestamp strictly increases and the turn changes, so a
                // turn is never cut and no kept message shares the last summarized timestamp.
                if (first.createdAt > previous.createdAt && first.turnId != previous.turnId) {
                    return messages.take(start)
                }
                start--
            }
            return null
        }
    }
}
