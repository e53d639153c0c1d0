/*
 * Implements a read-only agent tool. It fetches a demo from DemoBackend by id and renders its
 * script as plain text: a header line with the title and summary, one line per scene, and an
 * indented line for each step. The outcome's hint steers the model toward a single demo_write
 * call, which makes this the read half of a read-then-reword pair.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode

/**
 * Lets the studio read a demo: its title, its summary and each scene with the steps done in it.
 */
class ReadDemoTool(private val backend: DemoBackend) : AgentTool {

    override val name = "demo_scenes"

    override val description =
        "Read a demo the user has (by its id): its title, summary, and each scene's id, " +
            "title, caption and the steps done in it. Use it before rewording a demo with " +
            "demo_write."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("demo", "The demo's id, as the user's message or an earlier tool gave it.")
        .required("demo")
        .build()

    override val timeoutMillis = 300_000L
    override val title = "Reading the demo"
    override val isAutoApproved: Boolean = true

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        val demo = JsonArgs.string(arguments, "demo") ?: throw ToolException("demo is required.")
        val script = try {
            backend.getDemo(demo)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown, so a cancelled or timed-out call is not reported as a
            // missing demo.
            throw cause
        } catch (cause: Exception) {
            // Any other failure becomes a ToolException carrying the backend's message. A demo
            // that comes back without a script is reported as a ToolException too.
            throw ToolException(cause.message ?: "There is no such demo.")
        }.script ?: throw ToolException("Demo $demo kept no scenes.")

        val text = buildString {
            // A blank summary, or a blank caption below, prints as (none).
            append("Demo $demo: \"${script.title}\". Summary: ${script.summary.ifBlank { "(none)" }}")
                .append('\n')
            script.scenes.forEach { scene ->
                append("- ${scene.id}: \"${scene.title}\". Caption: ${scene.caption.ifBlank { "(none)" }}")
                    .append('\n')
                scene.steps.forEach { step ->
                    val target = step.target?.let { " ${it.role ?: it.by} \"${it.name}\"" } ?: ""
                    // Values are cut to 60 characters, so long typed text or commands cannot swamp
                    // the listing.
                    val value = step.value?.let { " = \"${it.take(60)}\"" } ?: ""
                    append("    ${step.action}$target$value").append('\n')
                }
            }
        }
        return ToolOutcome(
            text = text,
            summary = "${script.scenes.size} scenes",
            hint = "word it in one demo_write call: a title, a one-sentence summary, and each scene's caption.",
        )
    }
}
