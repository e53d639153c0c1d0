package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** A tool call the model made, with its arguments read as JSON. */
data class ToolCall(
    val id: String,
    val name: String,
    val arguments: JsonNode,
)

/** How a tool call ended. */
enum class ToolStatus { SUCCESS, REFUSED, FAILED }

/** One extra part of a result, such as its "summary", its "card" or its "locations". */
data class ToolOutput(
    val kind: String,
    val value: Any?,
)

/** What a tool call gives back: the [text] the model reads, its [status] and its [outputs]. */
data class ToolResult(
    val text: String,
    val status: ToolStatus = ToolStatus.SUCCESS,
    val outputs: List<ToolOutput> = emptyList(),
) {
    /** The step's one line when no "summary" output gives one: the first line of a call that did not succeed. */
    val summary: String?
        get() = if (status == ToolStatus.SUCCESS) null else text.lineSequence().first()

    companion object {
        fun of(text: String, outputs: List<ToolOutput> = emptyList()) = ToolResult(text, ToolStatus.SUCCESS, outputs)

        fun error(text: String) = ToolResult(text, ToolStatus.FAILED)
    }
}

/** Whether a tool call may run, or is answered without running. */
sealed interface AdmissionDecision {
    /** Let it run. */
    data object Proceed : AdmissionDecision

    /** Do not run it; the model reads [result] instead. */
    data class Answer(val result: ToolResult) : AdmissionDecision
}
