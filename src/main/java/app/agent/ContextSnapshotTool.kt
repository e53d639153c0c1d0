/*
 * Lists the files under an absolute folder the agent names, but only when that folder lies inside
 * one of the sandbox's readable roots. The walk runs on the IO dispatcher and yields sorted paths
 * relative to the folder, with '/' separators. The list is cut at MAX_FILES.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/**
 * `context_snapshot`: the files under a folder the app's [sandbox] lets the agent read, as they
 * are now.
 */
class ContextSnapshotTool(private val sandbox: () -> Sandbox?) : AgentTool {
    override val name = "context_snapshot"
    override val title = "Looking at another folder"

    override val description =
        "List the files under one of the folders list_context names (or a folder inside it), by path " +
            "relative to it, at most $MAX_FILES. Read one with read_code and its full path."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("folder", "The folder's full path, as list_context gives it or inside one.")
            .required("folder")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Relative paths are refused. normalize resolves ".." before the containment check, so
        // root/../other is compared as other.
        val folder = JsonArgs.string(args, "folder")?.let { Path.of(it) }
            ?.takeIf { it.isAbsolute }?.normalize()
            ?: throw ToolException("folder is required, as a full path.", "call list_context for the folders you may read.")
        // Without a sandbox there are no roots, so every folder is refused.
        val roots = sandbox()?.readableRoots().orEmpty().map { it.toAbsolutePath().normalize() }
        // startsWith compares whole path components, so /a/bc is not inside /a/b.
        if (roots.none { folder.startsWith(it) }) {
            throw ToolException("$folder is outside the folders you may read.", "call list_context for the folders you may read.")
        }
        val files = try {
            withContext(Dispatchers.IO) {
                // It keeps MAX_FILES + 1 paths, which tells whether more exist without collecting
                // them all.
                Files.walk(folder).use { paths ->
                    paths.filter { it.isRegularFile() }.map { folder.relativize(it).toString().replace('\\', '/') }
                        .sorted().limit(MAX_FILES + 1L).toList()
                }
            }
        } catch (e: IOException) {
            // A missing or unreadable folder becomes a tool error.
            throw ToolException("$folder could not be listed.")
        }
        // Example: 501 paths kept means cut is true, the text says "more than 500" and the summary
        // reads "500+".
        val cut = files.size > MAX_FILES
        return ToolOutcome(
            text = "$folder holds ${if (cut) "more than $MAX_FILES" else files.size} files:\n" +
                files.take(MAX_FILES).joinToString("\n") + if (cut) "\n(Cut: list a folder inside it.)" else "",
            summary = "${files.take(MAX_FILES).size}${if (cut) "+" else ""} files",
        )
    }

    private companion object {
        const val MAX_FILES = 500
    }
}
