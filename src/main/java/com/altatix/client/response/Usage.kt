package com.altatix.client.response

/** The usage screen: totals and rollups over a period, recent calls, prices and per-agent rows. */
data class UsageResponse(
    val totals: UsageTotals,
    val byDay: List<UsageRow>,
    val byModel: List<UsageRow>,
    val byPurpose: List<UsageRow>,
    val recent: List<ModelCallResponse>,
    val prices: List<ModelPriceResponse>,
    val pricingSource: String,
    val since: String,
    val agents: List<AgentUsageRow>,
    val agentIds: List<String> = emptyList(),
)

/** The period's totals. */
data class UsageTotals(
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double,
    val unpricedCalls: Int,
    val cachedTokens: Long,
)

/** The totals of one day, model or purpose. */
data class UsageRow(
    val key: String,
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double,
    val unpricedCalls: Int,
    val cachedTokens: Long,
)

/** One model call; [at] is an ISO instant. */
data class ModelCallResponse(
    val at: String,
    val purpose: String,
    val model: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
    val latencyMs: Long,
    val ok: Boolean,
    val cachedTokens: Long,
)

/** A model's price per million tokens, in USD. */
data class ModelPriceResponse(
    val model: String,
    val inputPerMillion: Double,
    val outputPerMillion: Double,
)

/** One agent's rollup over the period. */
data class AgentUsageRow(
    val agent: String,
    val calls: Int,
    val turns: Int,
    val callsPerTurn: Double,
    val maxCallsPerTurn: Int,
    val inputTokensPerTurn: Long,
    val outputTokensPerTurn: Long,
    val maxTokensPerTurn: Long,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
    val costUsd: Double,
    val unpricedCalls: Int,
    val avgInputTokens: Long,
    val avgInstructionTokens: Long,
    val avgHistoryTokens: Long,
    val avgToolsTokens: Long,
    val avgSavedTokens: Long,
    val p50LatencyMs: Long,
    val p95LatencyMs: Long,
    val failed: Int,
    val failures: List<NamedCount>,
    val providers: List<NamedCount>,
    val models: List<NamedCount>,
    val thinking: List<NamedCount>,
)

/** A name and how often it occurs. */
data class NamedCount(
    val name: String,
    val count: Int,
)

/** A failed model call of an agent. */
data class FailedCallResponse(
    val at: String,
    val purpose: String,
    val provider: String,
    val model: String,
    val thinking: String?,
    val round: Int?,
    val turnId: String?,
    val latencyMs: Long,
    val failure: String,
    val failureLog: String?,
)

/** An agent's turns, [total] before the limit. */
data class AgentTurnsResponse(
    val agent: String,
    val total: Int,
    val turns: List<AgentTurnResponse>,
)

/** One turn's calls summed; [costUsd] is null when none was priced. */
data class AgentTurnResponse(
    val turnId: String,
    val startedAt: String,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
    val wallMs: Long,
    val callMs: Long,
    val failed: Int,
    val rounds: List<AgentRoundResponse>,
)

/** One model call of a turn, with what was sent. */
data class AgentRoundResponse(
    val round: Int?,
    val purpose: String,
    val at: String,
    val provider: String,
    val model: String,
    val thinking: String?,
    val inputTokens: Long,
    val cachedTokens: Long,
    val outputTokens: Long,
    val latencyMs: Long,
    val instructionTokens: Long,
    val historyTokens: Long,
    val toolsTokens: Long,
    val toolCount: Int,
    val savedTokens: Long?,
    val ok: Boolean,
    val failure: String?,
)

/** One turn's cost. */
data class TurnUsageResponse(
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
)
