/*
 * Finds what the open app lets a person demo and reports it as text. It lists the tree, keeps the
 * files the backend flags with `hasDemo`, reads at most the first 3000 of them and hands their
 * texts to `findDemoCandidates`. It then narrows the result by the optional `surface` argument and
 * renders it. The rendered text groups candidates by surface and adds either the studio's live
 * origin or the probable local addresses.
 */
package app.agent

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import tools.jackson.databind.JsonNode

/**
 * Lists what the open app lets a person do, found from its routers and route declarations,
 * together with the local addresses it probably runs on.
 */
internal class DemoCandidatesTool(
    private val client: CodeIndex,
    private val scanner: DemoBackend,
) : AgentTool {
    override val name: String = "find_demo_candidates"
    override val title: String = "Finding what can be demoed"
    override val description: String =
        "List what this codebase lets a person do, found from its routers and route declarations: web pages, " +
            "phone screens and HTTP endpoints, each with file and line, plus the local addresses the app probably " +
            "runs on. Call it first when asked what can be demoed, then read the files of the ones worth showing. " +
            "Optional `surface` narrows it to web, terminal or mobile."
    override val schema: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addEnumProperty("surface", listOf("web", "terminal", "mobile"), "Only this kind.")
            .build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        val files = client.loadTree().files
        // `source` holds every flagged file, not just the ones read, so its size is what shows
        // whether the scan had to be cut.
        val source = files.filter(scanner::hasDemo)
        // Only the first MAX_SCANNED flagged files are read. An unreadable file and one over
        // MAX_SCANNED_FILE_BYTES both become null and are dropped by `mapNotNull`.
        val bodies =
            source.take(MAX_SCANNED).mapNotNull { path ->
                // A file that cannot be read is skipped, but cancellation still stops the scan.
                val bytes =
                    runCatching { client.readFile(path) }
                        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                        .getOrNull()
                        ?.takeIf { it.size <= MAX_SCANNED_FILE_BYTES }
                bytes?.let { path to it.toString(Charsets.UTF_8) }
            }
        // The flag is true only when more files were flagged than were read. For example, 3500
        // flagged files give true, while 3000 give false.
        val result = scanner.findDemoCandidates(bodies, source.size > MAX_SCANNED)
        val only = JsonArgs.string(args, "surface")
        // With no `surface` argument every candidate is kept. A value that matches no candidate's
        // surface leaves the list empty.
        val candidates = result.candidates.filter { only == null || it.surface == only }
        // The fallback is used only when both lists are empty. Filtering away every candidate
        // while origins remain still renders, and the output then shows only addresses.
        if (candidates.isEmpty() && result.origins.isEmpty()) {
            return ToolOutcome(
                text = "No routes, pages, screens or endpoints were found by the framework rules in ${result.scannedFiles} files.",
                summary = "nothing found",
                hint =
                    "grep for the app's navigation (links, menus) or its HTTP handlers; " +
                        "the framework may be one the rules do not know.",
            )
        }
        return ToolOutcome(
            text = render(candidates, result),
            summary = "${candidates.size} candidates",
            hint =
                "group these into use cases a person would recognize (several pages can be one flow). " +
                    "Read a page's component or an endpoint's handler before drafting its demo; " +
                    "the names on screen and the validation rules are there.",
        )
    }

    private fun render(
        candidates: List<DemoCandidate>,
        result: DemoCandidatesResponse,
    ): String =
        buildString {
            // `groupBy` keeps surfaces in the order they first appear. Any surface other than
            // "web" or "terminal" gets the phone-screens heading.
            candidates.groupBy { it.surface }.forEach { (surface, group) ->
                appendLine(
                    when (surface) {
                        "web" -> "Web pages:"
                        "terminal" -> "HTTP endpoints (demo through a terminal):"
                        else -> "Phone screens (not recordable yet):"
                    },
                )
                for (c in group) {
                    // A candidate with a method prints as, for example, "- GET /users". One
                    // without a method prints with no verb, as "- /users".
                    val verb = c.method?.let { "$it " }.orEmpty()
                    appendLine("- $verb${c.path}  (${c.framework}, ${c.file}:${c.line})")
                }
            }
            // When the studio reports a live origin, it is shown instead of the scanned origins,
            // which are then left out entirely.
            val live = scanner.studioOrigin()
            if (live != null) {
                appendLine("The studio shows the app at $live: the demo is of that app. Leave origin out of the demo tools.")
            } else if (result.origins.isNotEmpty()) {
                appendLine("Where the app probably runs:")
                for (o in result.origins) appendLine("- ${o.url}  (${o.why}, ${o.file}:${o.line})")
            }
            // This line appears when the backend marks the result as truncated, which covers the
            // flag passed in above and any limit it applies itself.
            if (result.truncated) {
                appendLine("(Cut: more files or candidates than one look covers.)")
            }
        }

    private companion object {
        /**
         * This caps how many flagged files are read in one call.
         */
        const val MAX_SCANNED = 3000
        /**
         * Files larger than this many bytes are skipped and are never decoded as UTF-8.
         */
        const val MAX_SCANNED_FILE_BYTES = 400_000
    }
}
