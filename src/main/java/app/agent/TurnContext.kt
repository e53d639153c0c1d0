package app.agent

import com.altatix.assistant.chat.Conversation
import com.altatix.client.request.ChatContextRequest

/**
 * Everything a [ContextSource] may use to decide whether and what to contribute:
 * the turn's own inputs plus the conversation so far.
 */
class TurnContext(
    /** The asker's inputs for this turn. */
    val request: TurnRequest,
    /** The transcript for this turn. */
    val conversation: Conversation,
    /** Whether the conversation's history is carried on this turn. */
    val isHistoryIncluded: Boolean,
) {
    /** Where the asker is looking, if anywhere. */
    val contextRequest: ChatContextRequest? get() = request.contextRequest
}
