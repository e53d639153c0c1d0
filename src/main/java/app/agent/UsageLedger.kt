/*
 * Stores each ModelCall as one row of the model_calls table and reads rows back as ModelCall
 * values. record writes inside database.write, the two queries run inside database.read, and
 * toCall rebuilds each call from a row. Instants are kept as epoch milliseconds and the sent sizes
 * are flattened into four columns, so what comes back has millisecond precision. costUsd,
 * thinking, failure, failureLog, turnId and round may be null, matching the nullable columns.
 */
package app.agent

import com.altatix.ai.usage.ModelCall
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import java.time.Instant

/** Every model call, with its tokens, cost and outcome, in the app database; [clock] stamps them. */
class UsageLedger(private val database: SqliteDatabase, private val pricing: PricingTable, val clock: Clock) {
    /** The prices the costs are taken from. */
    fun config(): PricingTable = pricing

    /**
     * Each call adds a new row; nothing is updated or deduplicated, so recording the same call
     * twice counts it twice in every report.
     */
    fun record(call: ModelCall) {
        database.write {
            UsageTable.insert {
                // Only millisecond precision is kept; callsSince compares in the same unit.
                it[at] = call.at.toEpochMilli()
                it[purpose] = call.purpose
                it[provider] = call.provider
                it[model] = call.model
                it[thinking] = call.thinking
                it[inputTokens] = call.inputTokens
                it[cachedTokens] = call.cachedTokens
                it[outputTokens] = call.outputTokens
                it[costUsd] = call.costUsd
                it[latencyMs] = call.latencyMs
                it[ok] = call.ok
                it[failure] = call.failure
                it[failureLog] = call.failureLog
                it[turnId] = call.turnId
                it[round] = call.round
                it[agent] = call.agent
                // The nested sent sizes are flattened here and rebuilt in toCall in the same
                // order: instructions, history, tools, tool count.
                it[sentInstructions] = call.sent.instructions
                it[sentHistory] = call.sent.history
                it[sentTools] = call.sent.tools
                it[toolCount] = call.sent.toolCount
            }
        }
    }

    /** The calls made at or after [since], newest first. */
    fun callsSince(since: Instant): List<ModelCall> = database.read {
        // The bound is inclusive, so a call stamped exactly at since is returned; the index on at
        // serves this range.
        UsageTable.selectAll().where { UsageTable.at greaterEq since.toEpochMilli() }
            .orderBy(UsageTable.at, SortOrder.DESC).map { it.toCall() }
    }

    /** The calls of one turn, oldest first. */
    fun callsInTurn(turnId: String): List<ModelCall> = database.read {
        // orderBy with no order given sorts ascending; calls stored with a null turn id never
        // match any turnId.
        UsageTable.selectAll().where { UsageTable.turnId eq turnId }.orderBy(UsageTable.at).map { it.toCall() }
    }

    /**
     * Must read back every column record writes; a field added to one side has to be added to the
     * other, or it is lost or left unset.
     */
    private fun ResultRow.toCall() = ModelCall(
        at = Instant.ofEpochMilli(this[UsageTable.at]),
        purpose = this[UsageTable.purpose],
        provider = this[UsageTable.provider],
        model = this[UsageTable.model],
        thinking = this[UsageTable.thinking],
        inputTokens = this[UsageTable.inputTokens],
        cachedTokens = this[UsageTable.cachedTokens],
        outputTokens = this[UsageTable.outputTokens],
        costUsd = this[UsageTable.costUsd],
        latencyMs = this[UsageTable.latencyMs],
        ok = this[UsageTable.ok],
        failure = this[UsageTable.failure],
        failureLog = this[UsageTable.failureLog],
        turnId = this[UsageTable.turnId],
        round = this[UsageTable.round],
        agent = this[UsageTable.agent],
        sent = ModelCall.Sent(
            this[UsageTable.sentInstructions], this[UsageTable.sentHistory], this[UsageTable.sentTools], this[UsageTable.toolCount],
        ),
    )
}

/** Exposed mapping for the usage ledger's rows. */
object UsageTable : Table("model_calls") {
    /**
     * Indexed for the time-range query in callsSince.
     */
    val at = long("at").index()
    val purpose = varchar("purpose", 40)
    val provider = varchar("provider", 40)
    val model = varchar("model", 200)
    val thinking = varchar("thinking", 40).nullable()
    val inputTokens = long("input_tokens")
    val cachedTokens = long("cached_tokens")
    val outputTokens = long("output_tokens")
    /**
     * Null marks a call with no known price, which the reports count as unpriced rather than free.
     */
    val costUsd = double("cost_usd").nullable()
    val latencyMs = long("latency_ms")
    val ok = bool("ok")
    val failure = varchar("failure", 200).nullable()
    val failureLog = text("failure_log").nullable()
    /**
     * Nullable for calls outside a turn, and indexed for callsInTurn.
     */
    val turnId = varchar("turn_id", 40).nullable().index()
    val round = integer("round").nullable()
    val agent = varchar("agent", 40)
    val sentInstructions = long("sent_instructions")
    val sentHistory = long("sent_history")
    val sentTools = long("sent_tools")
    val toolCount = integer("tool_count")
}
