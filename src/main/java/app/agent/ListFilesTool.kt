/*
 * Lists one level of the indexed tree for the model. execute trims slashes from the folder
 * argument and narrows the index's file list to paths under that folder with FileListing. It then
 * splits those paths into the folder's own files and deeper ones, counting the deeper ones under
 * their first folder. Output is capped at 300 entries and notes when the app's own file list was
 * cut.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `list_files`: what one folder of the open folder holds, its subfolders with their file counts and
 * its own files.
 */
class ListFilesTool(private val index: CodeIndex) : AgentTool {
    override val name = "list_files"
    override val title = "Listing files"
    override val readsFolder = true

    override val description =
        "List what a folder of the open folder holds: its subfolders, each with how many files are under " +
            "it, and its own files. Leave folder out for the top. Go deeper with list_files on a subfolder."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("folder", "The folder's path from the project root, such as src/main. Leave out for the top.")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Trimming makes "src/main/" and "/src/main" both match the prefix "src/main/". A missing
        // folder gives the empty scope, which means the whole tree.
        val scope = JsonArgs.string(args, "folder")?.trim('/').orEmpty()
        val tree = index.loadTree()
        val listing = FileListing.of(scope, tree.files)
        // A folder with nothing under it, and a path that names no folder, both end here.
        if (listing.fileCount() == 0) {
            throw ToolException(
                "${FolderFocusContextProvider.scopeLabel(scope)} holds no files the app lists.",
                "list_files with no folder shows the top of the project.",
            )
        }
        // Paths are relative to the scope, so a path with a slash lies in a subfolder: "a/b/C.kt"
        // counts toward folder "a".
        val (nested, own) = listing.paths().partition { '/' in it }
        val folders = nested.groupingBy { it.substringBefore('/') }.eachCount()
        // Folder lines come before the folder's own files, and the cap applies to both together,
        // so many subfolders can push the files past the cut.
        val lines = folders.map { (name, count) -> "$name/ ($count file${if (count == 1) "" else "s"})" } + own
        val shown = lines.take(MAX_ENTRIES)
        return ToolOutcome(
            text = buildString {
                append("${FolderFocusContextProvider.scopeLabel(scope)}: ${folders.size} folders, ${own.size} files")
                append(if (scope.isEmpty()) ".\n" else ". Paths are relative to it:\n")
                append(shown.joinToString("\n"))
                if (lines.size > shown.size) append("\n(Cut: ${lines.size - shown.size} more entries.)")
                if (tree.truncated) append("\n(The app's file list is cut: some files are not listed.)")
            },
            summary = "${folders.size} folders, ${own.size} files",
        )
    }

    private companion object {
        const val MAX_ENTRIES = 300
    }
}
