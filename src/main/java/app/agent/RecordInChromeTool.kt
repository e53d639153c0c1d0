package app.agent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Asks the user to record one use case in their own Chrome: the address to open, and a
 * checklist of what to do. The card it puts in the chat is where the recording arrives.
 */
class RecordInChromeTool(
    private val demoBackend: DemoBackend,
) : AgentTool {

    override val name = "show_record_in_chrome"

    override val title = "Asking you to record it in Chrome"

    override val description =
        "Put a card in the chat asking the user to record one use case in their own Chrome " +
            "with the wtfcode recorder: the app's address to open, and a checklist of what " +
            "to do, in the words on screen. Then stop; the recording comes to the card."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty("title", "The use case, in a few words.")
        .addStringProperty(
            "origin",
            "Leave out: the app the studio shows. Else the app's local address."
        )
        .addStringProperty("path", "Where to start, such as /transactions.")
        .addProperty(
            "checklist",
            JsonArraySchema.builder()
                .description("5 to 8 short steps, in order, in the labels on screen.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("title", "checklist")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // The title is cut to 80 characters because it is also the card text and the summary. A
        // missing title fails the call.
        val shortTitle = JsonArgs.string(args, "title")?.take(80)
            ?: throw ToolException("title is required.")
        // A checklist that is not an array counts as empty. Each step is trimmed and cut to 140
        // characters, and blank steps are dropped. At most 10 steps are kept, a little above the 5
        // to 8 the schema asks for.
        val checklist = args.get("checklist")?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.take(140)?.takeIf { s -> s.isNotBlank() } }
            .orEmpty()
            .take(10)
        // This check runs after filtering, so an array of only blank strings fails here too.
        if (checklist.isEmpty()) {
            throw ToolException("Give a checklist of what to do, 5 to 8 short steps.")
        }

        // An origin given in the call wins over the app the studio shows.
        val origin = JsonArgs.string(args, "origin") ?: demoBackend.studioOrigin()
        // A path without a leading slash becomes the root. The origin's trailing slashes are
        // trimmed below, so an origin ending in "/" and path "/transactions" join with a single
        // slash.
        val path = JsonArgs.string(args, "path")?.takeIf { it.startsWith("/") } ?: "/"
        // No origin given and none shown in the studio: the card goes out without an address.
        val address = origin?.trimEnd('/')?.let { it + path }

        val text = buildString {
            append("The user sees a card asking them to record \"$shortTitle\" in Chrome")
            if (address != null) {
                append(", starting at $address")
            }
            append(", with ${checklist.size} steps.")
        }
        val response = WidgetResponse(
            chatId = ChatIds.chatIdOf(context),
            kind = "demo_record",
            title = shortTitle,
            data = mapOf(
                "title" to shortTitle,
                "address" to address,
                "checklist" to checklist,
                "asked" to System.currentTimeMillis(),
            ),
        )
        // The note makes the agent end its turn, because the recording goes to the card and never
        // comes back to this call.
        return ToolOutcome(
            text = text,
            summary = shortTitle,
            widget = response,
            hint = "stop here: say in one line to record it in Chrome. The recording " +
                "comes to the card.",
        )
    }
}
