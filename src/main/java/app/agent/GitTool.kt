/*
 * Runs `git log` in the indexed folder and hands its lines back to the model as a tool result.
 * execute reads the optional file and limit arguments, builds the command and runs it on the IO
 * dispatcher with stderr merged into stdout. A launch failure or a nonzero exit becomes a
 * ToolException whose hint tells the model to answer from the current code. A successful run
 * becomes one text line per commit, plus a short count for the chat.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import java.io.IOException

/**
 * `git_log`: the open folder's recent commits, or one file's, as `git log` gives them.
 */
class GitTool(private val index: CodeIndex) : AgentTool {
    override val name = "git_log"
    override val title = "Reading the history"

    override val description =
        "List the open folder's recent Git commits, newest first: short hash, date, author and subject. " +
            "Give a file for that file's history, across renames."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "Optional: a file's path from the project root, for its history only.")
            .addIntegerProperty("limit", "How many commits, at most $MAX_COMMITS. Default 20.")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val folder = index.path()?.toFile() ?: throw ToolException("No folder is open, so there is no history.")
        val file = JsonArgs.string(args, "file")
        // A missing limit means 20, and any other value is clamped to 1..50, so 0 becomes 1 and
        // 200 becomes 50.
        val limit = (JsonArgs.integer(args, "limit") ?: 20).coerceIn(1, MAX_COMMITS)
        // Each commit comes out as one line: short hash, short date, author name, a colon and the
        // subject. The file goes after `--`, so git reads it as a path and not as a revision.
        val command = listOf("git", "log", "-n", "$limit", "--date=short", "--format=%h %ad %an: %s") +
            (if (file != null) listOf("--follow", "--", file) else emptyList())
        val (code, output) = try {
            // runInterruptible lets a cancelled coroutine interrupt the blocking read and wait.
            runInterruptible(Dispatchers.IO) {
                val process = ProcessBuilder(command).directory(folder).redirectErrorStream(true).start()
                // All output is read before waitFor, so the process cannot stall on a full pipe.
                // Because stderr is merged, git's error text also lands here.
                val text = process.inputStream.bufferedReader().readText()
                process.waitFor() to text
            }
        } catch (e: IOException) {
            throw ToolException("Git could not be run: ${e.message}", "answer from the current code.")
        }
        if (code != 0) {
            // Only the first line of git's merged output goes into the message.
            throw ToolException(
                "git log failed: ${output.trim().lineSequence().firstOrNull().orEmpty()}",
                "the folder may not be a Git repository; answer from the current code.",
            )
        }
        // Blank lines are dropped, so empty output reaches the "No commits" outcome.
        val commits = output.lines().filter { it.isNotBlank() }
        if (commits.isEmpty()) {
            return ToolOutcome(text = "No commits${file?.let { " touch $it" } ?: " yet"}.", summary = "No commits")
        }
        return ToolOutcome(
            text = "The last ${commits.size} commits${file?.let { " of $it" }.orEmpty()}:\n" + commits.joinToString("\n"),
            summary = "${commits.size} commits",
        )
    }

    private companion object {
        const val MAX_COMMITS = 50
    }
}
