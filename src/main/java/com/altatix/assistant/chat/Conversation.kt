package com.altatix.assistant.chat

/**
 * A conversation in a workspace. `summary` and `summaryThrough` are null when no
 * summary exists.
 */
data class Conversation(
  val id: String,
  val workspace: String,
  val title: String,
  val summary: String?,
  val summaryThrough: Long?,
  val createdAt: Long,
  val updatedAt: Long,
)
