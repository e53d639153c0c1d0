/*
 * Lets the agent record a web demo through a DemoBackend in three steps. First, execute maps the
 * tool arguments to a DemoScript with the surface forced to web. Then it asks the backend to plan
 * the script, refusing with the listed problems if there are any. Finally it captures the demo and
 * returns a demo_live widget card for this chat. describe appends the backend's web action labels,
 * so the model sees which actions it may script, and timeoutMillis is set to five minutes.
 */
package app.agent

import com.altatix.client.Json
import com.altatix.client.request.DemoScript
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * `demo_capture`: records a web demo on the app the studio shows, scene by scene, after the
 * backend has checked its script.
 */
class RecordScreenTool(private val backend: DemoBackend) : AgentTool {
    override val name = "demo_capture"
    override val title = "Recording the demo"
    override val timeoutMillis: Long? = 300_000

    override val description =
        "Record a web demo on the app the studio shows: every scene in one call, each a few steps " +
            "that end on the result it shows. The script is checked first; a refusal lists what to fix."

    override fun describe(): String {
        // A backend with no "web" entry gives an empty list, and the text then ends with "Web
        // actions: " and nothing after.
        val actions = (backend.demoLabels["web"] ?: emptyMap()).entries.joinToString("; ") { "${it.key} (${it.value})" }
        return "$description Web actions: $actions"
    }

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("title", "The use case, in a few words.")
            .addStringProperty("summary", "One sentence: what the demo shows and why it matters.")
            .addProperty("data", ElementSchemas.data)
            .addProperty("scenes", ElementSchemas.sceneList("2 to 6 scenes in order; each ends on the result it shows."))
            .required("title", "summary", "scenes")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // The surface is always web here; terminal demos go through show_demo_feature.
        val script = try {
            // The arguments are copied before surface is set, so the caller's JsonNode is left
            // unchanged. A non-object argument fails the cast and lands in the catch below like
            // any mapping error.
            Json.mapper.treeToValue((args.deepCopy() as ObjectNode).put("surface", "web"), DemoScript::class.java)
        } catch (e: Exception) {
            throw ToolException(
                "The demo script is not in the expected shape.",
                "give title, summary and scenes, each scene with id, title, caption and steps.",
            )
        }
        // planDemo returns the problems it finds, and only an empty list lets recording go ahead.
        val problems = backend.planDemo(script)
        if (problems.isNotEmpty()) {
            throw ToolException(
                "The demo cannot be recorded yet:\n" + problems.joinToString("\n") { "- $it" },
                "fix each problem and call demo_capture again.",
            )
        }
        val job = try {
            backend.captureDemo(script)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a ToolException with the backend's message, or a fixed one
            // when the exception has none.
            throw ToolException(e.message ?: "The demo could not be recorded.")
        }
        // The widget carries the job id, the title and the recording's origin, which is null when
        // the job has no recording, and it is tied to this chat's id.
        return ToolOutcome(
            text = "Recorded demo ${job.id}: \"${job.title}\", ${script.scenes.size} scenes. The user sees it on a card.",
            summary = "demo ${job.id}",
            widget = WidgetResponse(
                chatId = ChatIds.chatIdOf(context),
                kind = "demo_live",
                title = job.title,
                data = mapOf("jobId" to job.id, "origin" to job.recording?.origin, "title" to job.title),
            ),
            hint = "say in one line what the demo shows; the user can ask for other words.",
        )
    }
}
