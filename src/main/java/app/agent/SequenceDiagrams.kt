package app.agent

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A sequence diagram the agent draws: the schema of its lanes, frames and messages, and the
 * check that keeps only the messages that cite a line inside an indexed function.
 */
object SequenceDiagrams {
    /** A participant: a class, or a database, queue or service it reaches. */
    data class Lane(val id: String, val label: String, val kind: String)

    /** An alt, else, loop or opt box around the messages that name it. */
    data class Frame(val id: String, val kind: String, val label: String)

    /** One arrow, with the call it cites and the function ([symbolId]) that call lies in. */
    data class Message(
        val from: String,
        val to: String,
        val label: String,
        val file: String,
        val line: Int,
        val symbolId: String,
        val frame: String?,
        val reply: Boolean,
    )

    /** The drawn diagram; [dropped] counts the messages left out because they matched no indexed function. */
    data class Diagram(
        val entrySymbolId: String,
        val summary: String?,
        val lanes: List<Lane>,
        val frames: List<Frame>,
        val messages: List<Message>,
        val dropped: Int,
    )

    fun diagramSchema(): JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty("lanes", array(
            "The participants, left to right: the classes that matter, then the databases, queues and services they reach.",
            JsonObjectSchema.builder()
                .addStringProperty("id", "A short id the messages use.")
                .addStringProperty("label", "The name shown on the lane.")
                .addEnumProperty("kind", listOf("actor", "class", "database", "queue", "service"))
                .required("id", "label")
                .build(),
        ))
        .addProperty("frames", array(
            "Boxes around messages: alt for a branch (else for its other branch, listed after it), loop, opt.",
            JsonObjectSchema.builder()
                .addStringProperty("id", "A short id the messages use.")
                .addProperty("kind", JsonEnumSchema.builder().enumValues("alt", "else", "loop", "opt").build())
                .addStringProperty("label", "The condition, or what repeats.")
                .required("id", "kind", "label")
                .build(),
        ))
        .addProperty("messages", array(
            "The calls in the order they happen.",
            JsonObjectSchema.builder()
                .addStringProperty("from", "The calling lane's id.")
                .addStringProperty("to", "The called lane's id.")
                .addStringProperty("label", "The call, in a few words.")
                .addStringProperty("file", "The file of the call, by its path from the project root.")
                .addProperty("line", JsonIntegerSchema.builder().description("The line of the call.").build())
                .addStringProperty("frame", "Optional: the id of the frame it is in.")
                .addProperty("reply", JsonBooleanSchema.builder().description("True for a return arrow.").build())
                .required("from", "to", "label", "file", "line")
                .build(),
        ))
        .build()

    /**
     * The diagram drawn in [args], keeping each message whose file and line lie inside a function of
     * [snapshot]; null when none does.
     */
    fun buildDiagram(snapshot: IndexSnapshot, args: JsonNode, entrySymbolId: String): Diagram? {
        var dropped = 0
        val messages = args["messages"]?.mapNotNull { m ->
            val file = JsonArgs.string(m, "file")?.trim()?.trim('/')
            val line = JsonArgs.integer(m, "line")
            val from = JsonArgs.string(m, "from")
            val to = JsonArgs.string(m, "to")
            val function = snapshot.nodes
                .filter { it.file == file && line != null && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
            if (function == null || from == null || to == null || file == null || line == null) {
                dropped++
                null
            } else {
                Message(from, to, JsonArgs.string(m, "label").orEmpty(), file, line, function.id,
                    JsonArgs.string(m, "frame"), m["reply"]?.asBoolean() == true)
            }
        }.orEmpty()
        if (messages.isEmpty()) return null
        val declared = args["lanes"]?.mapNotNull { lane ->
            JsonArgs.string(lane, "id")?.let { Lane(it, JsonArgs.string(lane, "label") ?: it, JsonArgs.string(lane, "kind") ?: "class") }
        }.orEmpty()
        // Lanes in their declared order, then any a message names without declaring; unused lanes go.
        val used = messages.flatMap { listOf(it.from, it.to) }.toSet()
        val lanes = declared.filter { it.id in used }.distinctBy { it.id }
            .let { kept -> kept + (used - kept.map { it.id }.toSet()).map { Lane(it, it, "class") } }
        val frames = args["frames"]?.mapNotNull { frame ->
            val id = JsonArgs.string(frame, "id") ?: return@mapNotNull null
            Frame(id, JsonArgs.string(frame, "kind") ?: "opt", JsonArgs.string(frame, "label").orEmpty())
        }.orEmpty().filter { frame -> messages.any { it.frame == frame.id } }
        return Diagram(entrySymbolId, JsonArgs.string(args, "summary"), lanes, frames, messages, dropped)
    }

    private fun array(description: String, items: JsonObjectSchema) =
        JsonArraySchema.builder().description(description).items(items).build()
}
