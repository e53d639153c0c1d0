/*
 * Turns a function reference into a diagram widget for the chat. execute resolves symbol_id with
 * SymbolLookup.findFlowNode against the open CodeIndex. It then returns a short text for the model
 * and a WidgetResponse of type activity_diagram, which carries the node's id, label, file and
 * start line.
 */
package app.agent

import tools.jackson.databind.JsonNode

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Puts the activity diagram of one function in the chat. The widget (`activity_diagram`) draws its flow —
 * decisions, loops, calls, returns, throws — as read from the function's syntax tree.
 */
public class ShowDiagramTool(
    private val project: CodeIndex,
) : AgentTool {
    override val name: String = "show_activity_diagram"
    override val title: String = "Drawing an activity diagram"
    override val description: String =
        "Put an activity diagram of one function in the chat: its decisions, loops, calls, returns and throws as " +
            "a flow, drawn from the code. The user can run it with inputs to see the path taken, and open a call's " +
            "own diagram. Use it for \"how does this flow\", \"draw this\" or when a function has several branches " +
            "worth seeing at once."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "symbol_id",
            "The function: its symbol_id when the question's context gave one, else `path/File.kt:42` (a line " +
                "inside it) or `Owner.name`.",
        )
        .addStringProperty("reason", "One sentence: what the diagram shows.")
        .required("symbol_id")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        // symbol_id is the one required argument; reason is optional and goes only to the widget.
        val symbolId = JsonArgs.string(arguments, "symbol_id")
            ?: throw ToolException("symbol_id is required.")
        // The node is used directly, with no null check here.
        val node = SymbolLookup.findFlowNode(project, symbolId)
        // Owner and label are joined with a dot, so owner Cart and label total give Cart.total.
        val label = "${node.owner}.${node.label}"

        // The text tells the model what the user now has in front of them, with the line range,
        // e.g. Cart.kt:12-30.
        val text = "The user now sees an activity diagram of $label (${node.file}:${node.startLine}-${node.endLine}), " +
            "drawn from its syntax tree."
        // The widget is tied to the conversation through the chat id from context. Its title uses
        // the bare label, e.g. Activity · total. The reason is cut to 300 characters, or left null
        // when it is absent.
        return ToolOutcome(
            text = text,
            summary = label,
            widget = WidgetResponse(
                ChatIds.chatIdOf(context),
                "activity_diagram",
                "Activity · ${node.label}",
                mapOf(
                    "symbolId" to node.id,
                    "label" to label,
                    "file" to node.file,
                    "startLine" to node.startLine,
                    "reason" to (JsonArgs.string(arguments, "reason")?.take(300)),
                ),
            ),
            hint = "the diagram shows every path that can happen; it is not a run. Describe what it shows in a " +
                "sentence or two, not step by step.",
        )
    }
}
