package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `demo_wait`: does nothing. The demo agent calls it when the next move is the user's, so the
 * step ends without running anything.
 */
class DemoNoopTool : AgentTool {
    override val name = "demo_wait"
    override val title = "Waiting for you"

    override val description =
        "Do nothing: call it when the next move is the user's (pressing Run or Record, picking a demo, " +
            "signing in), then say in one line what they should do."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome =
        ToolOutcome(
            text = "Nothing was run; the user moves next.",
            summary = "Waiting",
            hint = "stop here: say in one line what the user should do next.",
        )
}
