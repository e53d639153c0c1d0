/*
 * Implements the agent tool that rewords a demo. It checks the demo id, maps the whole argument
 * object onto DemoWording with the shared Json mapper, stamps it with the conversation id from the
 * ToolContext, and hands it to DemoBackend.rewordDemo. A mapping failure and a backend failure
 * each become a ToolException with its own message, while cancellation from the backend call
 * passes through. The result text gives the title the backend returns and the number of scenes
 * sent. Its hint tells the model to answer in one line and ask nothing.
 */
package app.agent

import com.altatix.client.Json
import com.altatix.client.request.DemoWording
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode

/**
 * Lets the studio re-word a demo: the title, the summary, and what each scene
 * is called and what the viewer reads under it.
 */
class WriteDemoTool(private val backend: DemoBackend) : AgentTool {

    override val name = "demo_write"

    override val description =
        "Set a demo's title, its one-sentence summary and its scenes' titles and captions in " +
            "one call; what is left out stays. Captions say what the viewer sees happen, in a " +
            "short sentence, using the labels on screen; never invent a result the scene does " +
            "not show. The page is made again and the studio plays it."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("demo", "The demo's id.")
        .addStringProperty("title", "The demo's title, a few words.")
        .addStringProperty("summary", "One sentence: what the demo shows and why it matters.")
        .addProperty(
            "scenes",
            JsonArraySchema.builder().items(
                JsonObjectSchema.builder()
                    .addStringProperty("id", "The scene's id, as demo_scenes gave it.")
                    .addStringProperty("title", "The scene's title, a few words.")
                    .addStringProperty("caption", "One short sentence the viewer reads.")
                    .required("id")
                    .build(),
            ).build(),
        )
        .required("demo")
        .build()

    override val timeoutMillis = 300_000L
    override val title = "Writing the demo's words"
    override val isAutoApproved: Boolean = true

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        // The id is checked before mapping, so a missing demo gets its own message instead of the
        // generic shape error.
        val demo = JsonArgs.string(arguments, "demo") ?: throw ToolException("demo is required.")
        val wording = try {
            // The whole arguments tree is mapped, so the property names in schema must match
            // DemoWording's fields. The copy replaces any conversationId in the arguments with the
            // one from the context.
            Json.mapper.treeToValue(arguments, DemoWording::class.java)
                .copy(conversationId = context.conversationId)
        } catch (cause: Exception) {
            // Every mapping failure, whatever its cause, gives this same message. The second text
            // names the fields the call should carry.
            throw ToolException(
                "The wording is not in the expected shape.",
                "give demo, and title, summary or scenes (each with id and caption).",
            )
        }

        val response = try {
            backend.rewordDemo(demo, wording)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown unchanged, so a cancelled or timed-out call is not reported
            // as a reword failure.
            throw cause
        } catch (cause: Exception) {
            throw ToolException(cause.message ?: "The demo could not be reworded.")
        }

        return ToolOutcome(
            text = "Demo $demo reworded: \"${response.title}\", ${wording.scenes.size} scene" +
                (if (wording.scenes.size == 1) "" else "s") +
                " changed. The page is being made again; the studio plays it.",
            summary = "reworded",
            hint = "say in one line that the captions are written and the user can ask for changes. " +
                "Ask nothing.",
        )
    }
}
