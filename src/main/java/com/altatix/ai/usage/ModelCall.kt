package com.altatix.ai.usage

import java.time.Instant

/**
 * One model call in the usage ledger. [model] carries its provider prefix (`gemini/gemini-2.5-flash`);
 * [costUsd] is null when the model has no price; [round] is the call's place in its turn.
 */
data class ModelCall(
    val at: Instant,
    val purpose: String,
    val provider: String,
    val model: String,
    val thinking: String?,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
    val latencyMs: Long,
    val ok: Boolean,
    /** The kind of failure, such as the exception's name; null when [ok]. */
    val failure: String?,
    val failureLog: String?,
    val turnId: String?,
    val round: Int?,
    val agent: String,
    val sent: Sent,
) {
    /** What the call sent, in characters: instructions (system messages), history (the other messages) and tool definitions. */
    data class Sent(val instructions: Long, val history: Long, val tools: Long, val toolCount: Int) {
        val total: Long get() = instructions + history + tools
    }
}
