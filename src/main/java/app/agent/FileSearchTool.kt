package app.agent

import com.altatix.ai.session.FileToolEntry
import com.altatix.ai.session.FileTools
import com.altatix.ai.session.ToolFailure
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.TreeResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlin.jvm.internal.Ref
import tools.jackson.databind.JsonNode
import java.io.IOException

/**
 * A tool backed by one of the [FileTools] entries (`glob`, `grep`, `read_file`), recording the
 * regions it reports as [CodeLocation]s.
 *
 * Built per name by [createTools]: it reuses the entry's JSON schema and that schema's description,
 * and fetches the repository tree lazily, at most once per [FileTools] instance.
 */
class FileSearchTool private constructor(
    private val client: CodeIndex,
    override val name: String,
    override val title: String,
) : AgentTool {

    /**
     * The no-op reporter builds an entry only to read its schema and description.
     */
    private val entry: FileToolEntry = findEntry { _, _, _ -> }
    override val description: String = entry.inputSchema.description()
    override val schema: JsonObjectSchema = entry.inputSchema
    override val readsFolder: Boolean = true

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Locations are collected fresh for each call, in the order the entry reports them.
        val locations = mutableListOf<CodeLocation>()
        val tool =
            findEntry { file, startLine, endLine ->
                // A range in the same file that touches or overlaps the last one extends it.
                val last = locations.lastOrNull()
                // Adjacent ranges merge too, so 10–20 followed by 21–30 becomes 10–30, while 10–20
                // followed by 22–30 stays as two entries.
                if (last != null && last.file == file && startLine <= last.endLine + 1 && endLine >= last.startLine) {
                    locations[locations.lastIndex] = last.copy(endLine = maxOf(last.endLine, endLine))
                } else {
                    locations.add(CodeLocation(file, startLine, endLine))
                }
            }
        val text =
            try {
                tool.execute(args)
            } catch (e: ToolFailure) {
                throw ToolException(e.message)
            }
        return ToolOutcome(text, previewOf(text), locations)
    }

    /** Finds this tool's entry among the ones [FileTools] builds. */
    private fun findEntry(report: (String, Int, Int) -> Unit): FileToolEntry {
        // A new holder exists for each FileTools instance, so the tree is fetched at most once per
        // execute call and never shared between calls.
        val tree = Ref.ObjectRef<TreeResponse>()
        return FileTools(
            files = { tree.ensureTree().files },
            readFile = { path -> readFileText(path) },
            truncated = { tree.ensureTree().truncated },
            maxOutputChars = 12000,
            report = report,
        )
            .tools()
            .first { it.name == name }
    }

    /** The file's UTF-8 text, or `null` if it can't be read. */
    private suspend fun readFileText(path: String): String? =
        try {
            String(client.readFile(path), Charsets.UTF_8)
        } catch (_: ClientException) {
            // An unreadable file becomes null instead of failing the whole tool call.
            null
        } catch (_: IOException) {
            null
        }

    private suspend fun Ref.ObjectRef<TreeResponse>.ensureTree(): TreeResponse {
        val cached = element
        if (cached != null) return cached
        return client.loadTree().also { element = it }
    }

    /**
     * An empty text yields one empty line, so first() does not throw.
     */
    private fun previewOf(text: String): String = text.lineSequence().first().removeSuffix(".")

    companion object Factory {
        fun createTools(client: CodeIndex): List<AgentTool> =
            listOf(
                FileSearchTool(client, "glob", "Finding files"),
                FileSearchTool(client, "grep", "Searching lines"),
                FileSearchTool(client, "read_file", "Reading a file"),
            )
    }
}
