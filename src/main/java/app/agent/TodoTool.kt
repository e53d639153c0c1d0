package app.agent

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `todo`: the agent's checklist for a question of several steps. Each call gives the whole list,
 * so the latest call is the list; the step line shows how far it is.
 */
class TodoTool : AgentTool {
    override val name = "todo"
    override val title = "Planning the steps"

    override val description =
        "Keep a checklist for a task of several steps: call it with the whole list when you start, and " +
            "again with each item's new status as you go. Not for a question one or two reads answer."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addProperty(
                "items",
                JsonArraySchema.builder()
                    .description("The whole list, in order.")
                    .items(
                        JsonObjectSchema.builder()
                            .addStringProperty("text", "The step, in a few words.")
                            .addEnumProperty("status", STATUSES, "Default pending.")
                            .required("text")
                            .build(),
                    )
                    .build(),
            )
            .required("items")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val items = args.get("items")?.takeIf { it.isArray }
            ?.mapNotNull { item ->
                val text = JsonArgs.string(item, "text")?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Any status outside STATUSES, such as "blocked", or none at all becomes pending.
                text to (JsonArgs.string(item, "status")?.takeIf { it in STATUSES } ?: "pending")
            }
            .orEmpty()
        // This also fires when every item was dropped for lacking text, not only when "items" is
        // missing.
        if (items.isEmpty()) {
            throw ToolException("items is required: the whole list, each with a text.")
        }
        // Three items with two marked done give "2 of 3 done" and no hint; all three done give the
        // hint to answer.
        val done = items.count { it.second == "done" }
        // Every status reaching here is one of these three keys, so getValue below always finds a
        // mark.
        val mark = mapOf("pending" to "[ ]", "doing" to "[~]", "done" to "[x]")
        return ToolOutcome(
            text = "The checklist, $done of ${items.size} done:\n" +
                items.joinToString("\n") { (text, status) -> "${mark.getValue(status)} $text" },
            summary = "$done of ${items.size} done",
            hint = if (done == items.size) "every step is done: answer." else null,
        )
    }

    private companion object {
        val STATUSES = listOf("pending", "doing", "done")
    }
}
