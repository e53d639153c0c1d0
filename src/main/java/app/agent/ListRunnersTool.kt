/*
 * Fetches the folder's runners from the backend and checks the model's `needed` names against
 * them, keeping only names that exist, compared without regard to case. One pass builds both the
 * text the agent reads, with one line per runner from describeRunner, and a "demo_runners" widget
 * holding the matched names, the shortened `why` and backend.demoNote. Both `needed` and `why` are
 * optional in the schema, so each has its own fallback. The hint tells the agent to stop and wait
 * for the user.
 */
package app.agent

import com.altatix.client.response.DemoRunner
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Shows the user a card with the open folder's runners, one Run button each. The tool starts
 * nothing itself; the user presses Run and says when the app is up.
 */
internal class ListRunnersTool(
    private val backend: DemoBackend,
) : AgentTool {
    override val name = "demo_runners"
    override val title: String = "Asking you to start the app"
    override var hidden: Boolean = false
        private set

    override val description =
        "Put a card in the chat with the open folder's runners that bring an " +
            "app up (its dev server, its backend, docker compose), as the Run " +
            "panel has them, each with one Run button and whether it runs now. " +
            "Use it when the app, or what its page needs, is not running: only " +
            "when a look listed requests that failed. Never for an empty page " +
            "(look again), and never for a runner shown running or one a running " +
            "runner starts (a runDeployables or compose up that brings everything " +
            "up). Name in `needed` the runners the demo needs. Then stop: the " +
            "user starts them and says so."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "needed",
            JsonArraySchema.builder()
                .description("The runners the demo needs, by name as listed, in start order.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .addStringProperty("why", "One sentence: what is not running, as the page showed it.")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        val runners = backend.listDemoRunners()
        // An absent or non-array `needed` gives an empty list; each entry is trimmed, and blank
        // entries are dropped.
        val needed = arguments.get("needed")?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
            .orEmpty()
        // Keeps the model's spelling, order and duplicates, but only for names a runner has. For
        // example, needed ["Web", "cache"] with runners "web" and "api" gives ["Web"].
        val matched = needed.filter { name ->
            runners.any { runner -> runner.name.equals(name, ignoreCase = true) }
        }
        val card = buildString {
            // With no runners the text says so, and `needed` cannot match anything.
            if (runners.isEmpty()) {
                append(
                    "This folder has no runner that brings an app up. The user sees a " +
                        "card saying so, with the Run panel to add one.",
                )
            } else {
                append("The user sees a card with these runners, one Run each")
                // Unmatched names are dropped without a word; "you asked for" appears only if at
                // least one name matched.
                if (matched.isNotEmpty()) {
                    append("; you asked for ").append(matched.joinToString())
                }
                append(":\n")
                append(runners.joinToString("\n") { runner -> describeRunner(runner) })
            }
        }

        val chatId = ChatIds.chatIdOf(context)
        val widget = WidgetResponse(
            chatId = chatId,
            kind = "demo_runners",
            title = "Start what the demo needs",
            data = buildMap<String, Any?> {
                put("needed", matched)
                // Capped at 300 characters; null when the model gave no `why`.
                put("why", JsonArgs.string(arguments, "why")?.take(300))
                put("root", backend.demoNote)
            },
        )
        return ToolOutcome(
            text = card,
            summary = "${runners.size} runners",
            widget = widget,
            hint = "stop here: say in one line what to start. The user presses " +
                "Run and tells you when it is up.",
        )
    }

    private fun describeRunner(runner: DemoRunner): String {
        // Only the first address is shown; the leading ", " means that a runner without addresses
        // adds nothing.
        val at = runner.addresses.firstOrNull()?.let { url -> ", $url" }.orEmpty()
        val status = (if (runner.saved) "saved" else "suggested") + ", ${runner.state}$at"
        return "- ${runner.name}: `${runner.command}` in ${runner.folder} ($status)"
    }
}
