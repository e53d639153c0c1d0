/*
 * Scans the files in the index's tree for lines that contain a literal text, ignoring case,
 * optionally limited to one folder. Each file is read in full through readText and skipped when it
 * cannot be read. The first MAX_MATCHES hits become both the printed lines and the code locations,
 * while later hits are only counted. Totals, a cut note and a note on a truncated file list go
 * into one ToolOutcome.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `search_code`: the lines of the open folder's files that hold a text, ignoring case.
 */
class SearchTextTool(private val index: CodeIndex) : AgentTool {
    override val name = "search_code"
    override val title = "Searching the code"
    override val readsFolder = true

    override val description =
        "Find the lines of the open folder's files that contain a text (not a pattern), ignoring case: " +
            "each as file:line: text, at most $MAX_MATCHES. Narrow it to a folder. Read around a match with read_code."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("text", "The text to find, such as a name or a message.")
            .addStringProperty("folder", "Optional: only files under this folder, from the project root.")
            .required("text")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Blank text is refused, because an empty text would match every line.
        val text = JsonArgs.string(args, "text")?.takeIf { it.isNotBlank() }
            ?: throw ToolException("text is required.", "give a name or a few words to find.")
        val scope = JsonArgs.string(args, "folder")?.trim('/').orEmpty()
        val tree = index.loadTree()
        // The folder is matched as a prefix plus a slash, so "src" covers "src/a.kt" but not
        // "srcgen/a.kt".
        val files = tree.files.filter { scope.isEmpty() || it.startsWith("$scope/") }
        val matches = mutableListOf<CodeLocation>()
        val lines = mutableListOf<String>()
        var more = 0
        for (file in files) {
            val content = index.readText(file) ?: continue
            // Line numbers are the sequence index plus one. Matching uses the untrimmed line, and
            // only the shown text is trimmed and cut to 200 characters.
            content.lineSequence().forEachIndexed { i, line ->
                if (!line.contains(text, ignoreCase = true)) return@forEachIndexed
                // Past the cap the scan still reads every file, only counting hits, so the
                // reported total stays exact.
                if (matches.size < MAX_MATCHES) {
                    matches += CodeLocation(file, i + 1, i + 1)
                    lines += "$file:${i + 1}: ${line.trim().take(200)}"
                } else {
                    more++
                }
            }
        }
        // No match is a normal outcome rather than an error, so the model gets a hint to try other
        // words.
        if (matches.isEmpty()) {
            return ToolOutcome(
                text = "No line of ${files.size} files contains \"$text\".",
                summary = "No matches",
                hint = "try another spelling or a shorter part of the name.",
            )
        }
        // The total adds the shown and counted hits: 130 hits print 100 lines followed by "(Cut:
        // 30 more; narrow it to a folder.)".
        return ToolOutcome(
            text = "${matches.size + more} lines contain \"$text\":\n" + lines.joinToString("\n") +
                (if (more > 0) "\n(Cut: $more more; narrow it to a folder.)" else "") +
                (if (tree.truncated) "\n(The app's file list is cut: some files were not searched.)" else ""),
            summary = "${matches.size + more} matches",
            locations = matches,
        )
    }

    private companion object {
        const val MAX_MATCHES = 100
    }
}
