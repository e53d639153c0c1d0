/*
 * Applies a unified diff by turning each hunk into an old/new text pair and sending the pairs in
 * order to the FileEditor as single replacements. The @@ headers' line numbers are never read.
 * Each hunk is found by its text, so its old text must match the file as it stands after the hunks
 * before it. The first refusal stops the loop and reports how many hunks went in. On success, the
 * outcome joins each edit's result text and shows the first edit's widget.
 */
package app.agent

import com.altatix.client.response.EditResponse
import com.altatix.codewriter.Author
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `patch_file`: apply a unified diff to one file, each hunk as one exact replacement.
 */
class PatchFileTool(private val editor: FileEditor) : AgentTool {
    override val name = "patch_file"
    override val title = "Patching a file"
    override val readOnly = false
    override val changesFiles = true

    override val description =
        "Change one file of the open folder with a unified diff: hunks starting with @@, lines kept " +
            "with a space, removed with -, added with +. The kept and removed lines of each hunk must " +
            "match the file exactly, as you last read it. For one change, edit_file is simpler."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path in the folder, as list_files shows it.")
            .addStringProperty("patch", "The unified diff of that file.")
            .required("file", "patch")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        EditResults.checkEditingEnabled(context)
        val file = JsonArgs.string(args, "file") ?: throw ToolException("file is required.")
        val patch = JsonArgs.string(args, "patch") ?: throw ToolException("patch is required.")
        val hunks = hunks(patch)
        if (hunks.isEmpty()) {
            throw ToolException("The patch has no hunks.", "start each hunk with an @@ line.")
        }
        val responses = mutableListOf<EditResponse>()
        for ((i, hunk) in hunks.withIndex()) {
            try {
                // replaceAll is false, so each hunk replaces one occurrence of its old text.
                responses += editor.edit(file, hunk.first, hunk.second, false, Author.ASSISTANT, context.requestId)
            } catch (e: EditException) {
                // Earlier hunks stay applied; the message says how far the patch got.
                throw ToolException("Hunk ${i + 1} of ${hunks.size} failed (${i} applied): ${e.message}", e.hint())
            }
        }
        // Each hunk's edit gives one result text, joined here line by line.
        val text = responses.joinToString("\n") { EditResults.toToolResult(it, verb = "Patched").text }
        return ToolOutcome(
            text = text,
            summary = "Patched $file (${hunks.size} hunk${if (hunks.size == 1) "" else "s"})",
            widget = EditResults.toWidgetResponse(responses.first(), context),
            hint = "the file is saved. Read it again before another edit near these lines: their numbers moved.",
        )
    }

    /** Each hunk's old and new text: kept lines in both, - lines in the old, + lines in the new. */
    private fun hunks(patch: String): List<Pair<String, String>> {
        // Each hunk is a pair of line lists, old then new, filled as the patch is read.
        val hunks = mutableListOf<Pair<MutableList<String>, MutableList<String>>>()
        // Removing the final newline keeps lines() from yielding an empty last line, which the
        // context branch would add to both sides of the last hunk.
        for (line in patch.removeSuffix("\n").lines()) {
            when {
                // Each @@ line starts a new hunk; nothing else on that line is used.
                line.startsWith("@@") -> hunks += mutableListOf<String>() to mutableListOf()
                // Lines before the first @@, such as the ---/+++ file headers, and "\ No newline
                // at end of file" markers are skipped.
                hunks.isEmpty() || line.startsWith("\\") -> Unit
                line.startsWith("-") -> hunks.last().first += line.drop(1)
                // Lines that are neither -, + nor @@ are context: one leading space is stripped
                // and the line goes to both sides.
                line.startsWith("+") -> hunks.last().second += line.drop(1)
                else -> line.removePrefix(" ").let { hunks.last().first += it; hunks.last().second += it }
            }
        }
        // Lines are joined with "\n" and no trailing newline. For example, the hunk " a", "-b",
        // "+c" gives old "a\nb" and new "a\nc".
        return hunks.map { (old, new) -> old.joinToString("\n") to new.joinToString("\n") }
    }
}
