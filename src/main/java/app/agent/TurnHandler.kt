package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.turn.TurnCall
import com.altatix.ai.turn.TurnStep
import dev.langchain4j.data.message.ChatMessage

/** What one step of a turn sends: the [system] prompt, the [tools] it may call and messages added for this step only. */
data class TurnPlan(
    val system: String,
    val tools: List<AgentTool>,
    val injectedMessages: List<ChatMessage> = emptyList(),
)

/** The decisions an [AgentTurn] asks for at each step. */
interface TurnHandler {
    /** The plan of the step about to call the model. */
    suspend fun prepareStep(step: TurnStep): TurnPlan

    /** True when the turn should stop calling tools and write its closing answer now. */
    fun hasOutstandingWork(): Boolean

    /** Sees the calls of a step before they run. */
    fun captureNote(calls: List<TurnCall>)

    /** The messages for the closing answer at the step limit; null to send the turn's messages as they are. */
    suspend fun buildFinalMessages(messages: List<ChatMessage>): List<ChatMessage>?

    /** Takes a call's [result] ([fresh] when the tool ran for it) and returns the text the model reads. */
    suspend fun onToolResult(call: TurnCall, result: ToolResult, fresh: Boolean): String

    /** The result of a call of a tool the agent does not have; [names] are the step's tools. */
    fun unknownToolResult(call: TurnCall, names: List<String>): ToolResult

    /** The result of a call whose arguments are not a JSON object. */
    fun invalidArgumentsResult(call: TurnCall): ToolResult

    /** The result of a call of a tool the agent has but this step does not offer. */
    fun notLoadedResult(call: TurnCall): ToolResult
}

/** Decides, before a tool runs, whether it may. */
interface ToolAdmission {
    suspend fun decide(toolCall: ToolCall, spec: AgentTool): AdmissionDecision
}
