package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json

/**
 * Answers a repeated call of an allowed read-only tool with a pointer to its earlier result instead of running it
 * again. Everything else is admitted.
 */
class ReviewToolGate(
    private val registry: ToolRegistry,
    /** The call's key → the result marker of its earlier read, so the note can point at it. */
    private val resultsByKey: Map<String, String>,
    /** Whether the tool of this name is allowed; consulted on each call. */
    private val allowed: (String) -> Boolean,
) : ToolAdmission {
    override suspend fun decide(call: ToolCall, spec: AgentTool): AdmissionDecision {
        val entry = registry.find(call.name)
        // Unknown, non-read-only or disallowed tools always run; only allowed read-only calls can
        // be answered from an earlier result.
        if (entry == null || !ToolKinds.isReadOnly(entry) || !allowed(call.name)) return AdmissionDecision.Proceed
        // The key is built from the serialized arguments, so a call is a repeat only when its
        // arguments serialize to the same JSON text.
        val key = CacheKeys.key(call.name, Json.mapper.writeValueAsString(call.arguments))
        // A call with no recorded earlier result runs normally.
        val marker = resultsByKey[key] ?: return AdmissionDecision.Proceed
        // Point at the earlier result instead of running the tool again.
        return AdmissionDecision.Answer(
            ToolResult
                .of(
                    "Not run again: this is the same call as the one whose result is above as [$marker], read moments ago in this answer.\n" +
                        "Next: use [$marker] and cite it as [$marker]. " +
                        "If it did not answer the question, call a different tool or change the arguments, or tell " +
                        "the user what is missing.",
                    listOf(ToolOutput("summary", "Same as the earlier read $marker; not run again")),
                ),
        )
    }
}
