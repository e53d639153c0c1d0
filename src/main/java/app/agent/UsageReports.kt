package app.agent

import com.altatix.ai.usage.ModelCall
import com.altatix.client.response.AgentRoundResponse
import com.altatix.client.response.AgentTurnResponse
import com.altatix.client.response.AgentTurnsResponse
import com.altatix.client.response.AgentUsageRow
import com.altatix.client.response.FailedCallResponse
import com.altatix.client.response.ModelCallResponse
import com.altatix.client.response.ModelPriceResponse
import com.altatix.client.response.NamedCount
import com.altatix.client.response.TurnUsageResponse
import com.altatix.client.response.UsageResponse
import com.altatix.client.response.UsageRow
import com.altatix.client.response.UsageTotals
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Build the usage report over the last [days] days (clamped to 1..366): totals, rollups by
 * day, model and purpose, the 50 most recent calls, the configured prices and per-agent rows.
 */
internal fun buildUsage(
    ledger: UsageLedger,
    days: Int,
    zone: ZoneId = ZoneId.systemDefault(),
): UsageResponse {
    // Non-positive [days] widens to 1, and anything above 366 is cut to 366.
    val since = Instant.now().minus(days.coerceIn(1, 366).toLong(), ChronoUnit.DAYS)
    val calls = ledger.callsSince(since)
    val totals = usageRow("total", calls).let {
        UsageTotals(it.calls, it.inputTokens, it.outputTokens, it.costUsd, it.unpricedCalls, it.cachedTokens)
    }
    // Days are bucketed in [zone], so the same call can land on different dates for different
    // zones. ISO date keys sort chronologically as strings.
    val byDay = calls.groupBy { it.at.atZone(zone).toLocalDate().toString() }
        .map { (day, rows) -> usageRow(day, rows) }.sortedBy { it.key }
    // Ties on cost keep the groupBy order, which follows first appearance in [calls].
    val byModel = groupedUsageRows(calls) { it.model }
    val byPurpose = groupedUsageRows(calls) { it.purpose }
    // This keeps the first 50 calls in the order callsSince returns them.
    val recent = calls.take(50).map {
        ModelCallResponse(
            it.at.toString(), it.purpose, it.model, it.inputTokens,
            it.outputTokens, it.costUsd, it.latencyMs, it.ok, it.cachedTokens,
        )
    }
    // Prices are sorted by model key so the list order is stable across requests.
    val prices = ledger.config().prices.entries.sortedBy { it.key }.map {
        ModelPriceResponse(it.key, it.value.inputPerMillion, it.value.outputPerMillion)
    }
    return UsageResponse(
        totals, byDay, byModel, byPurpose, recent, prices, ledger.config().pricingSource,
        since.toString(),
        // Per-agent rollups over the same window.
        agentUsageRows(calls),
    )
}

/**
 * Group the [calls] by agent and roll up turns, tokens, cost, latency and failures per
 * agent, most input tokens first.
 */
internal fun agentUsageRows(calls: List<ModelCall>): List<AgentUsageRow> {
    return calls.groupBy { it.agent }.map { (agent, rows) ->
        // Calls per turn, over the calls that carry a turn id.
        val callsPerTurn = rows.mapNotNull { it.turnId }.groupingBy { it }.eachCount()
        // The filter above leaves only calls with a turn id, so `!!` cannot throw here.
        val turns = rows.filter { it.turnId != null }.groupBy { it.turnId!! }
        val latencies = rows.map { it.latencyMs }.sorted()
        // Arguments are positional and must stay in AgentUsageRow's declaration order.
        AgentUsageRow(
            agent,
            rows.size,
            callsPerTurn.size,
            if (callsPerTurn.isEmpty()) 0.0 else callsPerTurn.values.sum().toDouble() / callsPerTurn.size,
            callsPerTurn.values.maxOrNull() ?: 0,
            if (turns.isEmpty()) 0L else turns.values.sumOf { turn -> turn.sumOf { it.inputTokens } } / turns.size,
            if (turns.isEmpty()) 0L else turns.values.sumOf { turn -> turn.sumOf { it.outputTokens } } / turns.size,
            turns.values.maxOfOrNull { turn -> turn.sumOf { it.inputTokens + it.outputTokens } } ?: 0L,
            rows.sumOf { it.inputTokens },
            rows.sumOf { it.cachedTokens },
            rows.sumOf { it.outputTokens },
            rows.sumOf { it.costUsd ?: 0.0 },
            rows.count { it.costUsd == null && it.inputTokens + it.outputTokens > 0 },
            averageOf(rows) { it.inputTokens },
            averageOf(rows) { it.sent.instructions },
            averageOf(rows) { it.sent.history },
            averageOf(rows) { it.sent.tools },
            rows.mapNotNull { savedTokens(it) }.let { saved ->
                if (saved.isEmpty()) 0L else saved.sum() / saved.size
            },
            percentile(latencies, 0.5),
            percentile(latencies, 0.95),
            rows.count { !it.ok },
            namedCounts(rows.filter { !it.ok }) { it.failure ?: "unknown" },
            namedCounts(rows) { it.provider.ifEmpty { null } },
            // Model names without the provider prefix.
            namedCounts(rows) { it.model.substringAfter('/') },
            namedCounts(rows) { it.thinking },
        )
    }.sortedWith(compareByDescending<AgentUsageRow> { it.inputTokens }.thenBy { it.agent })
}

/** Count the non-null [key] values over [calls], most frequent first, ties by name. */
private fun namedCounts(calls: List<ModelCall>, key: (ModelCall) -> String?): List<NamedCount> =
    calls.mapNotNull(key)
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { NamedCount(it.key, it.value) }

/**
 * The failed calls of [agent] over the last [days] days.
 */
internal fun failedCalls(ledger: UsageLedger, agent: String, days: Int): List<FailedCallResponse> {
    val since = Instant.now().minus(days.coerceIn(1, 366).toLong(), ChronoUnit.DAYS)
    // The whole window is loaded and then narrowed to this agent's failures.
    return ledger.callsSince(since)
        .filter { !it.ok && it.agent == agent }
        .map {
            // Model names drop the provider prefix.
            FailedCallResponse(
                at = it.at.toString(), purpose = it.purpose, provider = it.provider,
                model = it.model.substringAfter('/'), thinking = it.thinking,
                round = it.round, turnId = it.turnId,
                latencyMs = it.latencyMs, failure = it.failure ?: "unknown",
                failureLog = it.failureLog,
            )
        }
}

/**
 * The turns of [agent] over the last [days] days, see [turnsFor].
 */
internal fun agentTurns(
    ledger: UsageLedger,
    agent: String,
    days: Int,
    byTokens: Boolean = false,
    limit: Int = 20,
): AgentTurnsResponse {
    val since = Instant.now().minus(days.coerceIn(1, 366).toLong(), ChronoUnit.DAYS)
    return turnsFor(agent, ledger.callsSince(since), byTokens, limit)
}

/**
 * Group [agent]'s [calls] into turns, sort them newest first or by tokens, and keep at
 * most [limit] (clamped to 1..200) of them.
 */
internal fun turnsFor(
    agent: String,
    calls: List<ModelCall>,
    byTokens: Boolean,
    limit: Int,
): AgentTurnsResponse {
    val allTurns = calls.filter { it.agent == agent && it.turnId != null }
        .groupBy { it.turnId!! }
        .map { (id, rows) ->
            val ordered = rows.sortedWith(compareBy<ModelCall> { it.round ?: Int.MAX_VALUE }.thenBy { it.at })
            // Each call's start is taken as `at` minus its latency, so `at` is treated as the
            // call's end. Calls ending at 1000 ms (latency 400) and 2500 ms (latency 300) give a
            // start of 600 and a wallMs of 1900.
            val startMs = ordered.minOf { it.at.toEpochMilli() - it.latencyMs }
            // Rounds are listed by round number, with calls that have no round placed last, then
            // by time. costUsd stays null unless at least one round was priced.
            AgentTurnResponse(
                turnId = id,
                startedAt = Instant.ofEpochMilli(startMs).toString(),
                inputTokens = ordered.sumOf { it.inputTokens },
                cachedTokens = ordered.sumOf { it.cachedTokens },
                outputTokens = ordered.sumOf { it.outputTokens },
                costUsd = if (ordered.any { it.costUsd != null }) ordered.sumOf { it.costUsd ?: 0.0 } else null,
                wallMs = ordered.maxOf { it.at.toEpochMilli() } - startMs,
                callMs = ordered.sumOf { it.latencyMs },
                failed = ordered.count { !it.ok },
                rounds = ordered.map {
                    // substringAfter returns the whole name when there is no '/', so unprefixed
                    // model names pass through unchanged.
                    AgentRoundResponse(
                        round = it.round, purpose = it.purpose, at = it.at.toString(),
                        provider = it.provider, model = it.model.substringAfter('/'),
                        thinking = it.thinking,
                        inputTokens = it.inputTokens, cachedTokens = it.cachedTokens,
                        outputTokens = it.outputTokens, latencyMs = it.latencyMs,
                        instructionTokens = it.sent.instructions,
                        historyTokens = it.sent.history,
                        toolsTokens = it.sent.tools, toolCount = it.sent.toolCount,
                        savedTokens = savedTokens(it),
                        ok = it.ok, failure = it.failure,
                    )
                },
            )
        }
    // Ties on tokens fall back to the newest turn first.
    val turns = if (byTokens) {
        allTurns.sortedWith(compareByDescending<AgentTurnResponse> { it.inputTokens + it.outputTokens }.thenByDescending { it.startedAt })
    } else {
        allTurns.sortedByDescending { it.startedAt }
    }
    // The total is taken before the limit, so it can exceed the returned list; a limit of 0 or
    // less still returns one turn.
    return AgentTurnsResponse(agent, allTurns.size, turns.take(limit.coerceIn(1, 200)))
}

/**
 * Input tokens beyond a quarter of the sent total, floored at 0; null when the call failed
 * or no sent total was recorded.
 */
private fun savedTokens(call: ModelCall): Long? =
    if (call.ok && call.sent.total > 0L) (call.inputTokens - call.sent.total / 4).coerceAtLeast(0L) else null

/**
 * Expects [sorted] ascending and truncates the index rather than interpolating: with 10 latencies,
 * p = 0.95 gives index (9 * 0.95).toInt() = 8, the ninth value and not the maximum. An empty list
 * yields 0.
 */
private fun percentile(sorted: List<Long>, p: Double): Long =
    if (sorted.isEmpty()) 0 else sorted[((sorted.size - 1) * p).toInt()]

/**
 * One turn's cost: the sum of its ledger rows, found by the [turnId] stamped on each
 * [ModelCall] of the turn.
 */
internal fun turnUsage(ledger: UsageLedger, turnId: String): TurnUsageResponse {
    val rows = ledger.callsInTurn(turnId)
    return TurnUsageResponse(
        calls = rows.size,
        inputTokens = rows.sumOf { it.inputTokens },
        outputTokens = rows.sumOf { it.outputTokens },
        // null when no call in the turn was priced.
        costUsd = if (rows.any { it.costUsd != null }) rows.sumOf { it.costUsd ?: 0.0 } else null,
    )
}

/**
 * Unpriced calls add 0.0 to costUsd, so check unpricedCalls before reading the cost as complete.
 */
private fun usageRow(key: String, rows: List<ModelCall>) = UsageRow(
    key = key,
    calls = rows.size,
    inputTokens = rows.sumOf { it.inputTokens },
    outputTokens = rows.sumOf { it.outputTokens },
    costUsd = rows.sumOf { it.costUsd ?: 0.0 },
    unpricedCalls = rows.count { it.costUsd == null && it.inputTokens + it.outputTokens > 0 },
    cachedTokens = rows.sumOf { it.cachedTokens },
)

// Reuse the [usageRow] roll-up for by-model / by-purpose: group the ledger [calls] by
// [key] and total each group, worst-spend first.
private fun groupedUsageRows(calls: List<ModelCall>, key: (ModelCall) -> String) =
    calls.groupBy(key).map { (groupKey, rows) -> usageRow(groupKey, rows) }
        .sortedByDescending { it.costUsd }

/** Integer average of [metric] over [calls]; 0 when there are none. */
private fun averageOf(calls: List<ModelCall>, metric: (ModelCall) -> Long): Long =
    if (calls.isEmpty()) 0L else calls.sumOf(metric) / calls.size
