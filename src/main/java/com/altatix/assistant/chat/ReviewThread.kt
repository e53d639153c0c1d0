/*
 * Immutable record of one review conversation comparing base and head, optionally tied to a file,
 * side and line span.
 */
package com.altatix.assistant.chat

/**
 * Only summary and summarized have defaults, so a new thread gets a null summary and summarized at
 * 0.
 */
data class ReviewThread(
    val conversationId: String,
    val base: String,
    val head: String,
    val file: String?,
    val side: String?,
    val startLine: Int?,
    val endLine: Int?,
    val caseId: String?,
    val exchanges: List<ReviewExchange>,
    val summary: String? = null,
    val summarized: Int = 0,
)
