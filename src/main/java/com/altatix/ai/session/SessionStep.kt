package com.altatix.ai.session

/**
 * What the agent did in a turn, as it happens: [kind] is "said" for the model's text and "tool"
 * for a tool call starting, with its [id], [tool] name and arguments as [text].
 */
data class SessionStep(
    val kind: String,
    val text: String?,
    val id: String? = null,
    val tool: String? = null,
)
