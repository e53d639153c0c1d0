package com.altatix.assistant.chat

/**
 * The block shown after an answer: an optional title plus suggested follow-up prompts.
 * Both default to empty.
 */
data class AfterAnswer(
  val title: String? = null,
  val suggestions: List<String> = emptyList(),
)
