/*
 * Groups a workspace's review messages by conversation and builds one thread per conversation
 * whose first review-tagged user message matches the requested base and head. Each thread pairs
 * every user ask with a reply, and adds the stored summary with the number of asks it covers.
 * Threads are ordered by each conversation's first listed message.
 */
package app.agent

import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message
import com.altatix.assistant.chat.ReviewExchange
import com.altatix.assistant.chat.ReviewThread

/**
 * Turns a workspace's line-question conversations into review threads for the given base and head, ordered by
 * when each conversation's first message was created.
 */
class ReviewThreadBuilder(private val store: ConversationStore) {
    fun buildThreads(
        workspace: String,
        base: String,
        head: String,
    ): List<ReviewThread> {
        val messages = store.listWorkspaceReviewMessages(workspace)
        return messages
            .groupBy { it.conversationId }
            .mapNotNull { (conversationId, conversationMessages) ->
                val review =
                    conversationMessages.firstOrNull { it.role == "user" && it.context?.review != null }?.context?.review
                        ?: return@mapNotNull null
                // Only the first review context is compared, so a conversation about another base
                // or head is dropped whole.
                if (review.base != base || review.head != head) return@mapNotNull null
                // Every user message becomes an exchange, even one without a review context; its
                // answer is null when its turn has no normal reply.
                val asks = conversationMessages.filter { it.role == "user" }
                val exchanges =
                    asks.map { ask ->
                        ReviewExchange(
                            question = ask.content,
                            // Only a normal reply of the same turn counts as the answer.
                            answer =
                                conversationMessages
                                    .lastOrNull { it.role == "assistant" && it.turnId == ask.turnId && it.disposition == "normal" }
                                    ?.content,
                        )
                    }
                // A missing conversation leaves both the summary and the count empty, which gives
                // null and 0.
                val conversation = store.findConversation(conversationId)
                // The summary covers the asks made up to summaryThrough; count those.
                val summaryThrough = conversation?.summaryThrough
                // A summary without a cutoff is dropped, since the asks it covers could not be
                // counted.
                val summary = conversation?.summary.takeIf { summaryThrough != null }
                val summarizedCount =
                    if (summary == null || summaryThrough == null) {
                        0
                    } else {
                        // The cutoff is inclusive: asks at t1, t2 and t3 with summaryThrough t2
                        // count 2.
                        asks.count { it.createdAt <= summaryThrough }
                    }
                ReviewThread(
                    conversationId,
                    review.base,
                    review.head,
                    review.file,
                    review.side,
                    review.startLine,
                    review.endLine,
                    review.caseId,
                    exchanges,
                    summary,
                    summarizedCount,
                )
            }.sortedBy { thread -> messages.first { it.conversationId == thread.conversationId }.createdAt }
    }
}
