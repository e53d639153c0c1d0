/*
 * Checks one file's text, as the index reads it, line by line and reports each finding as
 * file:line. execute collects (line number, problem) pairs in file order and keeps a running
 * bracket depth across lines. A final finding is added when brackets are still open at the end.
 * The findings become the tool's text, capped at 100, with a code location for each finding shown.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `lint`: a line-based check of one file for the slips a reader trips over: merge conflict
 * markers, unbalanced brackets, mixed indentation, trailing spaces and long lines.
 */
class LintTool(private val index: CodeIndex) : AgentTool {
    override val name = "lint"
    override val title = "Checking a file"
    override val readsFolder = true

    override val description =
        "Check one file of the open folder, line by line, for merge conflict markers, unbalanced " +
            "brackets, indentation mixing tabs and spaces, trailing spaces and lines over $MAX_WIDTH " +
            "characters. Nothing is compiled or run; use it after an edit, or when asked to tidy a file."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path from the project root.")
            .required("file")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val file = JsonArgs.string(args, "file")
            ?: throw ToolException("file is required.", "name the file as list_files shows it.")
        // The trailing newline is removed first, because lines() on "a\n" gives an extra empty
        // last line that would be counted.
        val lines = index.readText(file)?.removeSuffix("\n")?.lines()
            ?: throw ToolException("$file could not be read.", "name the file as list_files shows it.")
        val problems = mutableListOf<Pair<Int, String>>()
        var depth = 0
        lines.forEachIndexed { i, line ->
            val n = i + 1
            if (CONFLICT.matches(line)) problems += n to "merge conflict marker"
            // Only leading spaces and tabs count as indentation: "\t  x" is flagged, but a line
            // indented with tabs only or spaces only is not.
            val indent = line.takeWhile { it == ' ' || it == '\t' }
            if (' ' in indent && '\t' in indent) problems += n to "indentation mixes tabs and spaces"
            // Lines that are entirely whitespace are skipped, so empty indented lines are not
            // reported as trailing spaces.
            if (line.isNotBlank() && line.last().isWhitespace()) problems += n to "trailing spaces"
            if (line.length > MAX_WIDTH) problems += n to "${line.length} characters long"
            // Depth is opening characters minus closing ones, whatever their kind, so "(]" counts
            // as balanced.
            depth += line.count { it in "([{" } - line.count { it in ")]}" }
            // A negative depth is reported on that line and reset to 0, so one stray ")" is not
            // reported again on every later line.
            if (depth < 0) {
                problems += n to "closes a bracket that was not opened"
                depth = 0
            }
        }
        // Brackets still open are reported on the last line: a depth of 2 gives "2 brackets left
        // open at the end".
        if (depth > 0) problems += lines.size to "$depth bracket${if (depth == 1) "" else "s"} left open at the end"
        if (problems.isEmpty()) {
            return ToolOutcome(text = "$file: no problems found in ${lines.size} lines.", summary = "No problems")
        }
        // The count in the text covers every problem, but the list and the locations take only the
        // first 100. For example, 130 problems show 100 lines and "(Cut: 30 more.)".
        return ToolOutcome(
            text = "$file: ${problems.size} problem${if (problems.size == 1) "" else "s"} " +
                "(brackets are counted in strings and comments too):\n" +
                problems.take(MAX_PROBLEMS).joinToString("\n") { (n, what) -> "$file:$n: $what" } +
                if (problems.size > MAX_PROBLEMS) "\n(Cut: ${problems.size - MAX_PROBLEMS} more.)" else "",
            summary = "${problems.size} problems",
            locations = problems.take(MAX_PROBLEMS).map { (n, _) -> CodeLocation(file, n, n) },
        )
    }

    private companion object {
        const val MAX_WIDTH = 120
        const val MAX_PROBLEMS = 100
        /**
         * Matches exactly seven <, = or > characters, alone or followed by a space and text:
         * "=======" matches, "========" does not.
         */
        val CONFLICT = Regex("^(<{7}|={7}|>{7})( .*)?$")
    }
}
