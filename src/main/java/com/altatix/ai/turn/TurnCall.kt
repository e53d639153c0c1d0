package com.altatix.ai.turn

/** A tool call as the model wrote it: [arguments] is its raw JSON text. */
data class TurnCall(
    val id: String,
    val name: String,
    val arguments: String,
)

/** One step of a turn; [round] counts from 0. */
data class TurnStep(val round: Int)

/** How a turn ended: the answer's [text]. */
data class TurnEnd(val text: String)
