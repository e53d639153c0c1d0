/*
 * Checks a caller-first list of functions against the static call graph and returns it as a
 * "call_path" chat card. execute resolves each reference to a flow node and then tests every
 * adjacent pair for an outgoing "call" edge. It throws a ToolException at the first pair with no
 * such edge, so a card appears only when every step is proven. Matched edges supply the line,
 * confidence and label for each step, and the nodes supply file and start line. The reply text
 * uses owner-qualified names, while the summary uses bare labels.
 */
package app.agent

import com.altatix.client.response.FlowNode
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Draws a chain of calls from the static call graph as a chat card. */
class ShowCallPathTool(private val codeIndex: CodeIndex) : AgentTool {
    override val name: String = "show_call_path"
    override val title: String = "Showing a call path"
    override val description: String = "Put a card in the chat that draws a chain of calls, function to function, each step opening its call site. Give the functions in call order. Every consecutive pair must be a link in the static call graph: the calls the app listed with the question are."
    /**
     * The schema marks both properties as required but sets no list length, so the 2 to 8 limit is
     * enforced only in execute.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "symbol_ids",
            JsonArraySchema.builder()
                .description("Two to 8 functions, caller first. Each: its symbol_id when the question's context gave one, else `path/File.kt:42` (a line inside it) or `Owner.name`.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .addStringProperty("title", "A few words naming the path.")
        .required("symbol_ids", "title")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutcome {
        // Entries are trimmed and blank ones are dropped before counting, so ["a", " ", "b"]
        // passes as two functions. A missing or non-array symbol_ids becomes an empty list and
        // fails the size check.
        val references = args["symbol_ids"]?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }.orEmpty()
        if (references.size !in 2..8) throw ToolException("symbol_ids needs 2 to 8 functions, in call order.")
        val nodes = references.map {
                    // The nodes keep the order of the references, and the pair check below depends
                    // on that order.
                    SymbolLookup.findFlowNode(codeIndex, it)
                }
        // Every consecutive pair must be backed by a "call" edge of the static graph.
        val edges = nodes.zipWithNext().map { (caller, callee) ->
            val edge = codeIndex.flowEdges(caller.id, true).firstOrNull {
                // If several call edges link the same pair, the first match is used, so its line
                // becomes the step's call site.
                it.type == "call" && it.to == callee.id
            } ?: throw ToolException(
                "The call graph has no link from ${caller.qualifiedName()} to ${callee.qualifiedName()}.",
                "a path may only show links static analysis found. Describe the unproven step in words instead.",
            )
            // Each adjacent pair yields one map, so n functions give n−1 edges; for example, three
            // functions give two steps.
            mapOf(
                "from" to caller.id,
                "to" to callee.id,
                "line" to edge.line,
                "confidence" to edge.confidence,
                "label" to edge.label,
            )
        }
        // A missing title falls back to "Call path", and longer titles are cut to 80 characters.
        val title = JsonArgs.string(args, "title")?.take(80) ?: "Call path"
        return ToolOutcome(
                text = "The user now sees the call path \"$title\": " +
                    nodes.joinToString(" → ") { it.qualifiedName() } + ".",
                summary = nodes.joinToString(" → ") { it.label },
                widget = WidgetResponse(
                    chatId = ChatIds.chatIdOf(ctx),
                    kind = "call_path",
                    title = title,
                    data = mapOf(
                        "nodes" to nodes.map {
                    // Node maps follow the order of nodes, so the card lists the functions in call
                    // order, matching the edges.
                    mapOf(
                        "id" to it.id,
                        "label" to it.label,
                        "owner" to it.owner,
                        "file" to it.file,
                        "startLine" to it.startLine,
                        "language" to it.language,
                    )
                },
                        "edges" to edges,
                    ),
                ),
                hint = "the path is on screen. It shows possible calls, not an observed run; do not call it a trace.",
            )
    }

    /**
     * Used in error text and the reply text. The summary shows bare labels instead.
     */
    private fun FlowNode.qualifiedName(): String = "$owner.$label"
}
