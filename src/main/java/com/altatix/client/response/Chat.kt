package com.altatix.client.response

import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.ReviewContextRequest
import com.fasterxml.jackson.annotation.JsonProperty

/** One event of a turn's broadcast; [type] says which of the other fields it carries. */
data class ChatEvent(
    val type: String,
    val turnId: String? = null,
    val message: String? = null,
    val conversation: ConversationResponse? = null,
    val toolCall: ToolCallResponse? = null,
    val widgetResponse: WidgetResponse? = null,
)

/** A tool call of a turn, as started and as completed. */
data class ToolCallResponse(
    val id: String,
    val name: String,
    val title: String,
    val input: String?,
    val output: String? = null,
    val isSuccessful: Boolean? = null,
    val summary: String? = null,
    /** The citation marker of a fresh source read. */
    val sourceId: String? = null,
    val locations: List<CodeLocation> = emptyList(),
)

/** A card a tool puts in the chat: its [kind] and the [data] the app draws it from. */
data class WidgetResponse(
    val chatId: String,
    val kind: String,
    val title: String,
    val data: Map<String, Any?>,
)

/** Lines [startLine]..[endLine] of a file, with an optional label. */
data class CodeLocation(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val label: String? = null,
)

/** One source an answer may cite, and whether it does. */
data class CitationResponse(
    val id: String,
    val toolCallId: String,
    val source: String,
    val locations: List<CodeLocation>,
    val cited: Boolean,
)

/** The context a question carried, as stored with it. */
data class ChatContextResponse(
    val view: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val symbolId: String? = null,
    val review: ReviewContextRequest? = null,
    /** The agent that answered, when not the primary one; stored as `agent`, the name the conversation list filters on. */
    @JsonProperty("agent")
    val agentId: String? = null,
)

/** A conversation in the list; times are ISO instants. */
data class ConversationResponse(
    val id: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
    val summaryThrough: String?,
)

/** A conversation with its messages, and the turn still being written, if any. */
data class ConversationDetailResponse(
    val conversation: ConversationResponse,
    val messages: List<MessageResponse>,
    val generatingTurnId: String?,
    val summary: String?,
)

/** A stored message as the app shows it; [createdAt] is an ISO instant. */
data class MessageResponse(
    val id: String,
    val turnId: String,
    val role: String,
    val content: String,
    val disposition: String,
    val toolCalls: List<ToolCallResponse>,
    val widgets: List<WidgetResponse>,
    val context: ChatContextResponse?,
    val model: String?,
    val createdAt: String,
    val attachments: List<MediaAttachment>,
    /** The sources the answer's tool calls gave, cited ones first. */
    val citations: List<CitationResponse> = emptyList(),
)

/** The questions the composer offers next. */
data class FollowUpsResponse(
    val suggestions: List<String>,
)

/** A remembered fact; [createdAt] is an ISO instant. */
data class MemoryResponse(
    val id: String,
    val text: String,
    val author: String,
    val createdAt: String,
)
