/*
 * Turns a flow the user recorded into a demo through the backend, then hands the agent a reply, a
 * card widget and a hint that points to the next tools. execute reads the recording id, waits on
 * convertRecordingToDemo, and turns any failure except cancellation into a ToolException. On
 * success it builds a "demo_live" widget for the current chat from the returned job and reports
 * the job's title and scene count.
 */
package app.agent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode

internal class DemoFromRecordingTool(
    private val backend: DemoBackend,
) : AgentTool {
    override val name = "demo_from_recording"
    /**
     * 300_000 ms is five minutes.
     */
    override val timeoutMillis: Long? = 300_000
    override val title: String = "Making the demo from your recording"
    override var hidden: Boolean = false
        private set

    override val description =
        "Make a flow the user recorded in Chrome (by its id) into a demo, from " +
            "the pictures taken while they recorded it: one scene per page, nothing " +
            "run again. Answers with the demo's id; then word it with demo_scenes " +
            "and demo_write."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "recording",
            "The recording's id, as the user's message gave it.",
        )
        .required("recording")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        val recording = JsonArgs.string(arguments, "recording")
            ?: throw ToolException("recording is required.")

        val job = try {
            backend.convertRecordingToDemo(recording)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            throw ToolException(e.message ?: "The recording could not be made into a demo.")
        }
        val chatId = ChatIds.chatIdOf(context)
        val widget = WidgetResponse(
            chatId = chatId,
            kind = "demo_live",
            title = job.title,
            data = buildMap<String, Any?> {
                put("jobId", job.id)
                put("origin", job.recording?.origin)
                put("title", job.title)
            },
        )
        // Reported as 0 when the job has no script or the script has no scene list.
        val scenes = job.script?.scenes?.size ?: 0
        // Goes out as the outcome's hint so that the agent continues with demo_scenes and then one
        // demo_write on this job id.
        val todo = "word it now: demo_scenes with demo ${job.id}, then one demo_write."
        return ToolOutcome(
            text = "Made demo ${job.id} from the recording: \"${job.title}\", $scenes scenes. " +
                "The user sees it on a card.",
            summary = "demo ${job.id}",
            widget = widget,
            hint = todo,
        )
    }
}
