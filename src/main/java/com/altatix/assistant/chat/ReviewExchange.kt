package com.altatix.assistant.chat

/**
 * One question and, if there was one, its answer. `answer` is null when there is none.
 */
data class ReviewExchange(
  val question: String,
  val answer: String?,
)
