/*
 * Admission check: when edits are on, every call proceeds; when they are off, calls to registered
 * edit tools get a fixed refused result as their answer.
 */
package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus

/** Refuses edit tools when edits are switched off for the question. */
class EditGuard(
    private val toolRegistry: ToolRegistry,
    private val editsEnabled: Boolean,
) : ToolAdmission {

    override suspend fun decide(toolCall: ToolCall, spec: AgentTool): AdmissionDecision {
        if (editsEnabled) return AdmissionDecision.Proceed
        // Names the registry can't find are let through, so only known edit tools are refused.
        val tool = toolRegistry.find(toolCall.name) ?: return AdmissionDecision.Proceed
        if (!ToolKinds.isEditTool(tool)) return AdmissionDecision.Proceed
        return AdmissionDecision.Answer(refusal)
    }

    companion object {
        /**
         * A single shared result whose text tells the model how to continue.
         */
        private val refusal = ToolResult(
            text = "Not run: editing is switched off for this question.\n" +
                "Next: say what you would change and where; the user can switch " +
                "edits on in the chat.",
            status = ToolStatus.REFUSED,
            outputs = listOf(ToolOutput("summary", "Edits are off")),
        )
    }
}
