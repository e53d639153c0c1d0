package app.agent

import com.altatix.ai.ModelChoice
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.MediaAttachment
import java.time.Instant

/**
 * The caller's inputs for one turn: what was asked, where the asker is looking, and the
 * session's settings.
 */
class TurnRequest(
    val text: String,
    val conversationId: String,
    val turnId: String,
    /** Where the asker is looking, if anywhere. */
    val contextRequest: ChatContextRequest?,
    val timestamp: Instant,
    val attachments: List<MediaAttachment>,
    val modelChoice: ModelChoice,
    val options: SessionConfig,
) {
    /**
     * A missing context request and a null edits flag both count as false.
     */
    val isEdits: Boolean get() = contextRequest?.edits ?: false
}
