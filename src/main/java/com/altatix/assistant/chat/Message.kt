package com.altatix.assistant.chat

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse

/**
 * A chat message. [role] is [USER] or [ASSISTANT]. [toolCalls], [widgets] and
 * [attachments] may be empty; [context], [model] and [snapshot] may be null.
 * [disposition] defaults to `"normal"`.
 */
data class Message(
  val id: String,
  val conversationId: String,
  val turnId: String,
  val role: String,
  val content: String,
  val disposition: String = "normal",
  val toolCalls: List<ToolCallResponse> = emptyList(),
  val widgets: List<WidgetResponse> = emptyList(),
  val context: ChatContextResponse? = null,
  val model: String? = null,
  val snapshot: String? = null,
  val createdAt: Long = System.currentTimeMillis(),
  val attachments: List<MediaAttachment> = emptyList(),
) {
  /**
   * The two role values the class comment names; the constructor takes any string for role and
   * never checks it against these, so comparisons with role are exact and case-sensitive.
   */
  companion object {
    const val USER = "user"
    const val ASSISTANT = "assistant"
  }
}
