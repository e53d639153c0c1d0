/*
 * Checks and trims the demo options the model sends, records them through an optional backend, and
 * returns them as a chat card for the user to pick from. execute cleans each option into a map,
 * removes repeated titles, and rejects the call unless 2 to 12 remain. The same list of maps feeds
 * the backend, the reply text and the widget data, so the card shows exactly the options that were
 * counted. The returned hint tells the model to stop until the user picks.
 */
package app.agent

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat listing the demos that can be made, then waits for the user to pick one.
 * Nothing is drafted here.
 *
 * Each option is one use case, tagged with the surface that shows it and the indexed files it lives in.
 */
class ShowDemoOptionsTool(
    private val index: CodeIndex,
    private val backend: DemoBackend?,
) : AgentTool {

    override val name = "show_demo_options"
    override val title = "Listing demos to choose from"
    override val description =
        "Put one card in the chat listing the use cases this app can demo, for the user to pick one. " +
            "Each option names a use case a person would recognize (several pages can be one flow), says " +
            "in a sentence what it shows, whether it is shown in the browser (web) or a terminal (an " +
            "API), and the files it lives in. Picking one asks you to make that demo: a web one with " +
            "demo_look and demo_capture, a terminal one with show_demo_feature."
    /**
     * The limits stated here (2 to 12 options, the three surfaces, required fields) are checked or
     * clamped again in execute, which does not rely on the arguments matching this schema.
     */
    override val schema = JsonObjectSchema.builder()
        .addProperty(
            "options",
            JsonArraySchema.builder()
                .description("2 to 12 use cases, the most useful first.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("title", "The use case, in a few words: \"Search the code\".")
                        .addStringProperty("description", "One sentence: what the viewer sees happen.")
                        .addEnumProperty(
                            "surface",
                            listOf("web", "terminal", "mobile"),
                            "web for pages, terminal for an API, mobile for phone screens (not recordable yet).",
                        )
                        .addProperty(
                            "files",
                            JsonArraySchema.builder()
                                .description("Indexed files it lives in.")
                                .items(JsonStringSchema.builder().build())
                                .build(),
                        )
                        .required("title", "description", "surface")
                        .build(),
                )
                .build(),
        )
        .addStringProperty(
            "note",
            "Optional: one sentence on what was left out and why (needs sign-in, an outside service).",
        )
        .required("options")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // A missing or non-array options value gives an empty list, which then fails the size
        // check. An option whose title JsonArgs.string returns as null is dropped, and distinctBy
        // keeps only the first option of each title.
        val options = (args["options"]?.takeIf { it.isArray })
            ?.mapNotNull { option ->
                val title = JsonArgs.string(option, "title")?.take(80) ?: return@mapNotNull null
                // Each file entry is trimmed and blanks are dropped, then only entries that
                // index.isIndexed accepts are kept. At most 6 of these go into the map.
                val files = (option["files"]?.takeIf { it.isArray })
                    ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
                    .orEmpty()
                    .filter { index.isIndexed(it) } // keep only indexed files
                // The title is cut to 80 characters and the description to 240, and a missing
                // description becomes empty. A surface that is missing or outside the three
                // allowed values falls back to web.
                mapOf(
                    "title" to title,
                    "description" to (JsonArgs.string(option, "description") ?: "").take(240),
                    "surface" to (JsonArgs.string(option, "surface")
                        ?.takeIf { it in setOf("web", "terminal", "mobile") } ?: "web"),
                    "files" to files.take(6),
                )
            }
            .orEmpty()
            .distinctBy { it["title"] }
        // The count is taken after dropped and repeated options are removed. For example, 3
        // options where one lacks a title leave 2 and pass, and 13 options where two share a title
        // leave 12 and pass.
        if (options.size !in 2..12) {
            throw ToolException("Give 2 to 12 options, each with a title, a description and a surface.")
        }
        val note = JsonArgs.string(args, "note")?.take(300)

        // With no backend, nothing is recorded. runCatching discards any failure from
        // recordDemoEvents, so the card is still returned.
        backend?.let { demoBackend ->
            runCatching { demoBackend.recordDemoEvents(options, note) }
        }

        val reply =
            "The user now sees ${options.size} demos to choose from: ${options.joinToString { titleOf(it) }}. " +
                "Nothing has run."
        // note is null when the argument is absent, and it is passed into the widget data as is.
        return ToolOutcome(
            text = reply,
            summary = "${options.size} demos",
            widget = WidgetResponse(
                chatId = ChatIds.chatIdOf(context),
                kind = "demo_options",
                title = "Demos you can make",
                data = mapOf("options" to options, "note" to note),
            ),
            hint = "stop here: say in one line to pick one. Do not draft any demo until the user " +
                "picks.",
        )
    }

    /**
     * Every title was set above as a String, so toString yields the title itself.
     */
    private fun titleOf(option: Map<String, Any?>): CharSequence = option["title"].toString()
}
