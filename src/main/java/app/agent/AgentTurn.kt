/*
 * Each round asks the handler for a plan and sends the plan's system prompt, the history plus the
 * plan's injected messages, and the plan's tools to the client. A reply with no tool calls ends
 * the turn. Otherwise each call goes through runCall: the tool is looked up among the plan's
 * tools, its arguments are parsed and the admissions are checked before run executes it under a
 * timeout. resultOf turns the tool's outcome into a ToolResult, and every result reaches the
 * history only after the handler's onToolResult has shaped it.
 */
package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionStep
import com.altatix.ai.turn.TurnCall
import com.altatix.ai.turn.TurnEnd
import com.altatix.ai.turn.TurnStep
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/**
 * One agent turn: each step asks the [handler] for its plan, calls the model with the plan's
 * tools, admits and runs the tools it calls and gives their results back, until the model answers
 * or the step limit, where the handler's final messages get the closing answer.
 */
class AgentTurn(
    private val client: ChatClient,
    private val config: SessionConfig,
    private val handler: TurnHandler,
    private val admissions: List<ToolAdmission>,
    /** The context each tool call runs with, under its own call id. */
    private val context: ToolContext,
    private val limits: AgentLimits,
    private val onStep: suspend (SessionStep) -> Unit,
) {
    suspend fun execute(messages: List<ChatMessage>): TurnEnd {
        val history = messages.toMutableList()
        // The system prompt is kept outside the loop so the closing answer reuses the last plan's
        // prompt; if the step count is zero, no round runs and the closing call is sent with an
        // empty system prompt.
        var system = ""
        // A step count set in the session config takes precedence over the turn's limits.
        for (round in 0 until (config.maxSteps ?: limits.maxSteps)) {
            val plan = handler.prepareStep(TurnStep(round))
            system = plan.system
            // Injected messages go into this request only, not into history, so they do not carry
            // over into later rounds.
            val reply = ask(system, history + plan.injectedMessages, plan.tools)
            history += reply
            if (!reply.hasToolExecutionRequests()) return answer(reply)
            // A request without an id gets one from its round and position, so the third call of
            // round 2 becomes "call-2-2".
            val calls = reply.toolExecutionRequests().mapIndexed { i, request ->
                TurnCall(
                    request.id() ?: "call-$round-$i",
                    request.name() ?: "unreadable_tool_call",
                    request.arguments().orEmpty(),
                )
            }
            handler.captureNote(calls)
            for (call in calls) {
                // Calls run one after another, and each result is added under its own call id in
                // the order the model asked for them.
                history += ToolExecutionResultMessage.from(call.id, call.name, runCall(call, plan.tools))
            }
            // Stopping here skips the remaining rounds and goes straight to the closing answer.
            if (handler.hasOutstandingWork()) break
        }
        // The closing answer is asked without tools, from the handler's messages when it gives them.
        return answer(ask(system, handler.buildFinalMessages(messages) ?: history, emptyList()))
    }

    private suspend fun answer(reply: AiMessage): TurnEnd {
        val text = reply.text().orEmpty()
        // A blank reply emits no "said" step but still ends the turn, with empty text.
        if (text.isNotBlank()) onStep(SessionStep("said", text))
        return TurnEnd(text)
    }

    private suspend fun ask(system: String, messages: List<ChatMessage>, tools: List<AgentTool>): AiMessage {
        val request = ChatRequest.builder()
            .messages(listOf(SystemMessage.from(system)) + messages)
            .apply { if (tools.isNotEmpty()) toolSpecifications(tools.map(::specOf)) }
            .build()
        return suspendCall { client.chat("turn", request, context.requestId, config.id) }.aiMessage()
    }

    /** Runs one call and returns the text the model reads of it. */
    private suspend fun runCall(call: TurnCall, loaded: List<AgentTool>): String {
        onStep(SessionStep("tool", call.arguments, call.id, call.name))
        val tool = loaded.firstOrNull { it.name == call.name }
        if (tool == null) {
            // A name that is in the catalog or belongs to the tool search, but is not among this
            // step's tools, gets the not-loaded result rather than the unknown-tool one.
            val known = config.toolCatalog().find(call.name) != null || call.name == config.toolSearch()?.name
            val result = if (known) handler.notLoadedResult(call) else handler.unknownToolResult(call, loaded.map { it.name })
            return handler.onToolResult(call, result, false)
        }
        // Blank arguments read as {}; text that is not JSON, or is JSON but not an object (such as
        // "[1]"), gets the invalid-arguments result. The last argument to onToolResult is true
        // only when the tool itself ran.
        val arguments = runCatching { Json.mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
            ?.takeIf { it.isObject }
            ?: return handler.onToolResult(call, handler.invalidArgumentsResult(call), false)
        val toolCall = ToolCall(call.id, call.name, arguments)
        // Admissions are checked in list order, and the first Answer stops the call without
        // running the tool.
        for (admission in admissions) {
            val decision = admission.decide(toolCall, tool)
            if (decision is AdmissionDecision.Answer) return handler.onToolResult(call, decision.result, false)
        }
        return handler.onToolResult(call, run(tool, toolCall), true)
    }

    private suspend fun run(tool: AgentTool, call: ToolCall): ToolResult {
        // Integer division shapes the message: 60_000 ms reads as "60 seconds", but 1_500 ms reads
        // as "1 seconds".
        val timeout = tool.timeoutMillis ?: limits.toolTimeoutMillis
        return try {
            resultOf(withTimeout(timeout) { tool.execute(call.arguments, context.copy(callId = call.id)) })
        } catch (e: TimeoutCancellationException) {
            ToolResult.error("${call.name} did not finish within ${timeout / 1000} seconds, so it was stopped.\nNext: try a smaller request or another tool.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ToolException) {
            ToolResult(
                text = listOfNotNull(e.message, e.hint?.let { "Next: $it" }).joinToString("\n"),
                status = ToolStatus.REFUSED,
            )
        } catch (e: Exception) {
            ToolResult.error("${call.name} failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * A hint becomes a trailing "Next:" line, and only the outputs the outcome actually carries
     * are attached.
     */
    private fun resultOf(outcome: ToolOutcome) = ToolResult(
        text = outcome.text + (outcome.hint?.let { "\nNext: $it" } ?: ""),
        status = if (outcome.isError) ToolStatus.FAILED else ToolStatus.SUCCESS,
        outputs = listOfNotNull(
            outcome.summary?.let { ToolOutput("summary", it) },
            outcome.widget?.let { ToolOutput("card", it) },
            outcome.locations.takeIf { it.isNotEmpty() }?.let { ToolOutput("locations", it) },
        ),
    )

    private fun specOf(tool: AgentTool): ToolSpecification =
        ToolSpecification.builder()
            .name(tool.name)
            .description(tool.describe())
            .parameters(tool.schema)
            .build()
}
