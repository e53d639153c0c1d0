/*
 * Turns a model's JSON demo script into a proposal card in the chat, after checking that it can be
 * recorded. The schema tells the model what arguments to send, and describe() builds its
 * description from the backend's terminal action labels. execute() runs checks in a fixed order:
 * it parses the node into a DemoScript, accepts only the terminal surface, looks up every
 * referenced path in the code index, then asks the backend to plan the demo. The first failed
 * check throws a ToolException that carries both a message and a hint for the model. Only a script
 * that passes every check becomes a ToolOutcome with a widget.
 */
package app.agent

import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Puts a card in the chat that proposes a terminal demo, after checking its script. */
class DemoFeatureTool(
    private val index: CodeIndex,
    private val backend: DemoBackend,
) : AgentTool {
    override val name = "show_demo_feature"
    override val title = "Proposing a demo"

    /**
     * Built once, when the tool is constructed. Only title, surface, summary and scenes are
     * required. Each entry in needs must have name, command and ready, while why and cwd may be
     * left out. The surface enum lists only "terminal", the one value that execute accepts.
     */
    override val schema: JsonObjectSchema = run {
        JsonObjectSchema
            .builder()
            .addStringProperty("title", "The feature, in a few words.")
            .addEnumProperty(
                "surface",
                listOf("terminal"),
                "terminal: a backend shown through commands such as curl.",
            ).addStringProperty(
                "summary",
                "One or two sentences: what the demo shows and why it matters.",
            ).addProperty(
                "files",
                JsonArraySchema
                    .builder()
                    .description("Indexed source files the feature lives in.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            ).addProperty("data", ElementSchemas.data)
            .addProperty(
                "needs",
                JsonArraySchema
                    .builder()
                    .description(
                        "What must be running first, in start order: Docker services, then the " +
                            "backend. The user starts each with a Run button; nothing runs until they do.",
                    ).items(
                        JsonObjectSchema
                            .builder()
                            .addStringProperty("name", "Short: \"Postgres\", \"API server\".")
                            .addStringProperty("why", "One sentence: what the demo uses it for.")
                            .addStringProperty(
                                "command",
                                "The command that starts it, as the repo documents it: " +
                                    "docker compose up -d postgres, make run-api, ./gradlew :api:run.",
                            ).addStringProperty("cwd", "The folder to run it in, relative to the repository root; . for the root.")
                            .addStringProperty(
                                "ready",
                                "The address that answers once it is up: http://localhost:8080/health, " +
                                    "or tcp://localhost:5432 for a database.",
                            ).required("name", "command", "ready")
                            .build(),
                    ).build(),
            ).addProperty(
                "setup",
                JsonArraySchema
                    .builder()
                    .description(
                        "Steps run before recording and never shown: seed a record.",
                    ).items(ElementSchemas.step)
                    .build(),
            ).addProperty(
                "scenes",
                ElementSchemas.sceneList(
                    "2 to 6 scenes in order; each ends on the result it shows.",
                ),
            ).required("title", "surface", "summary", "scenes")
            .build()
    }

    /**
     * As a getter, this calls describe() on every read, so the description follows the backend's
     * current labels instead of being fixed at construction.
     */
    override val description: String get() = describe()

    override fun describe(): String {
        // If the backend has no "terminal" entry, the map is empty and the description ends with
        // "Terminal actions: " and nothing after it.
        val available = backend.demoLabels["terminal"] ?: emptyMap()
        // Each label becomes "key (value)". For example, the map {a: x, b: y} gives "a (x); b
        // (y)".
        val actions = available.entries.joinToString("; ") { "${it.key} (${it.value})" }
        return "Put a card in the chat proposing a terminal demo: a backend shown through " +
            "commands such as curl, which the user records and exports as an animated page and a video. " +
            "A web demo is captured with demo_look and demo_capture instead. " +
            "The script is checked before the card appears; a refusal lists what to fix. " +
            "Terminal actions: $actions"
    }

    override suspend fun execute(
        node: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        val script = try {
            // Any mapping failure, whatever its cause, is reported as the same ToolException, and
            // the original exception is discarded.
            Json.mapper.treeToValue(node, DemoScript::class.java)
        } catch (e: Exception) {
            throw ToolException(
                "The demo script is not in the expected shape.",
                "give title, surface, summary and scenes, each scene with id, title, caption and steps.",
            )
        }

        // The schema enum does not stop the model from sending another value, so the surface is
        // checked again here.
        if (script.surface != "terminal") {
            throw ToolException(
                "show_demo_feature makes terminal demos only.",
                "capture a web demo from its page: demo_look, then demo_capture with every scene.",
            )
        }

        // Data entries without a file are skipped. For example, files [a.kt, b.kt] and data files
        // [a.kt, null] produce the paths a.kt, b.kt, a.kt.
        val paths = script.files + script.data.mapNotNull { it.file }
        // distinct() ensures that a path named more than once is looked up, and reported, only
        // once.
        val missing = paths.distinct().filterNot { index.isIndexed(it) }
        if (missing.isNotEmpty()) {
            throw ToolException("Not indexed: ${missing.joinToString()}.", "use paths exactly as glob or grep returned them.")
        }

        // The backend plans the demo only after the script's shape, surface and paths have all
        // passed. Each problem it returns becomes its own "- " line in the refusal.
        val problems = backend.planDemo(script)
        if (problems.isNotEmpty()) {
            throw ToolException(
                "The demo cannot be recorded yet:\n" + problems.joinToString("\n") { "- $it" },
                "fix each problem and call show_demo_feature again.",
            )
        }

        // Only data entries that name a file become sources, and a missing line defaults to 1. For
        // example, name "user", file "a.kt" and line null give {name: user, file: a.kt, line: 1}.
        val sources = script.data.mapNotNull { data ->
            data.file?.let { mapOf("name" to data.name, "file" to it, "line" to (data.line ?: 1)) }
        }

        // The card starts idle: jobId is null and autoRecord is false, so nothing runs until the
        // user presses Record, as text and hint both tell the model.
        return ToolOutcome(
            text = "The user now sees a demo card \"${script.title}\" (${script.surface}, " +
                "${script.scenes.size} scenes, ${script.data.size} test values). Nothing has run: " +
                "its commands run on their machine when they press Record.",
            summary = script.title,
            widget = WidgetResponse(
                chatId = ChatIds.chatIdOf(context),
                kind = "demo_feature",
                title = script.title,
                data = mapOf(
                    "script" to script,
                    "sources" to sources,
                    "jobId" to null,
                    "autoRecord" to false,
                    "conversationId" to context.conversationId,
                ),
            ),
            hint = "the user presses Record on the card. Do not repeat the steps; say in a line what the demo shows.",
        )
    }
}
