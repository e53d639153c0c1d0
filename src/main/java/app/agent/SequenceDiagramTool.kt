/*
 * Puts a sequence diagram card in the chat, either traced through the call graph or drawn by the
 * agent. execute resolves the entry point against the CodeIndex, then takes one of two paths. With
 * no messages it sends only the resolved symbol for the call graph to be followed. With messages
 * it has SequenceDiagrams build a diagram from a snapshot of the index. Both paths return a
 * ToolOutcome with a sequence_diagram widget, a text for the model and a hint on what to say next.
 */
package app.agent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Draws what happens from an entry point (a route, a consumer, a job or main) as a
 * sequence diagram: either followed through the call graph by the app, or drawn by the
 * agent from the code it read.
 */
class SequenceDiagramTool(private val projectIndex: CodeIndex) : AgentTool {

    override val name = "show_sequence_diagram"

    override val title = "Drawing a sequence diagram"

    override val description =
        "Put a sequence diagram in the chat: what happens from an entry point (a route, a " +
            "consumer, a job, main), across classes and out to databases, queues and other " +
            "services, in order. Give only entry_symbol_id and the app follows the call " +
            "graph itself (complete but noisy). Or, after you have read the code, draw it: " +
            "lanes for the classes and systems that matter, messages for the calls in the " +
            "order they happen with alt/loop frames, each citing the file and line of its " +
            "call. Leave out logging, mapping and helpers; one arrow per meaningful step."

    /**
     * Only entry_symbol_id and title are required, so a call carrying just those two is valid and
     * takes the call-graph path.
     */
    override val schema = run {
        // Lanes, frames and messages are taken from the shared diagram schema.
        val diagram = SequenceDiagrams.diagramSchema()
        JsonObjectSchema.builder()
            .addStringProperty(
                "entry_symbol_id",
                "The function the flow starts from: its symbol_id when the question's " +
                    "context gave one, else `path/File.kt:42` (a line inside it) or " +
                    "`Owner.name`.",
            )
            .addStringProperty("title", "What the flow is, in a few words.")
            .addStringProperty(
                "summary",
                "When drawing: two or three sentences on what happens, start to end.",
            )
            .addProperty("lanes", diagram.properties()["lanes"])
            .addProperty("frames", diagram.properties()["frames"])
            .addProperty("messages", diagram.properties()["messages"])
            .required("entry_symbol_id", "title")
            .build()
    }

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val entrySymbolId = JsonArgs.string(args, "entry_symbol_id")
            ?: throw ToolException("entry_symbol_id is required.")
        // The resolved node.id, not the raw argument, is what both paths pass on, so any of the
        // accepted forms (symbol id, path:line, Owner.name) reaches the widget as the node's own
        // id.
        val node = SymbolLookup.findFlowNode(projectIndex, entrySymbolId)
        // With no title and a node owned by OrderController labelled create, the title becomes
        // "OrderController.create". A given title and a built one are both cut to 80 characters.
        val shortTitle = (JsonArgs.string(args, "title") ?: "${node.owner}.${node.label}").take(80)
        // A messages value that is not an array, or is an empty array, counts as absent, so the
        // call falls back to the call-graph path instead of drawing an empty diagram.
        val drawn = args.get("messages")?.takeIf { it.isArray && it.size() > 0 }

        // No messages: the app follows the call graph. Otherwise the messages that match
        // the code are drawn; if none match, the call fails with a hint.
        if (drawn == null) {
            val text =
                "The user now sees the flow from ${node.owner}.${node.label}, followed through " +
                    "the call graph by the app."
            return ToolOutcome(
                text = text,
                summary = shortTitle,
                widget = WidgetResponse(
                    chatId = ChatIds.chatIdOf(context),
                    kind = "sequence_diagram",
                    title = shortTitle,
                    data = mapOf("symbolId" to node.id, "label" to "${node.owner}.${node.label}"),
                ),
                hint = "the diagram shows possible calls found by static analysis. " +
                    "Say in a sentence or two what the flow does.",
            )
        }

        // A null result becomes a ToolException whose second argument tells the model how to cite
        // calls, so that a retry can match.
        val diagram = SequenceDiagrams.buildDiagram(
            projectIndex.snapshot(),
            args,
            entrySymbolId = node.id,
        )
            ?: throw ToolException(
                "None of the messages matched the code.",
                "cite each call's file by its path from the project root, and the line number " +
                    "of the call inside an indexed function.",
            )

        // For 3 lanes, 7 messages and 2 dropped this reads "…: 3 lanes, 7 steps. 2 step(s) did not
        // match a line in an indexed function and were left out."; with none dropped the second
        // sentence is omitted.
        val text = "The user now sees \"$shortTitle\": ${diagram.lanes.size} lanes, " +
            "${diagram.messages.size} steps." +
            if (diagram.dropped > 0) {
                " ${diagram.dropped} step(s) did not match a line in an indexed function " +
                    "and were left out."
            } else ""
        // Unlike the call-graph path, the widget data here also carries the built diagram beside
        // symbolId and label.
        return ToolOutcome(
            text = text,
            summary = shortTitle,
            widget = WidgetResponse(
                chatId = ChatIds.chatIdOf(context),
                kind = "sequence_diagram",
                title = shortTitle,
                data = mapOf(
                    "symbolId" to node.id,
                    "label" to "${node.owner}.${node.label}",
                    "diagram" to diagram,
                ),
            ),
            hint = "the diagram is on screen. Do not list its steps again; point " +
                "out the one or two things worth noticing.",
        )
    }
}
