package app.agent

/**
 * Lists the files of the folder the user has in context, with paths relative to it.
 */
class FolderFocusContextProvider(
    private val folderSource: CodeIndex,
) : ContextSource {
    private val sourceName = "folder-focus"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        val folder = turn.contextRequest?.folder ?: return null
        // Trimming makes "/src/" and "src" the same scope; "/" trims to empty, which scopeLabel
        // shows as the whole project.
        val scope = folder.trim('/')
        val files = FileListing.of(scope, folderSource.loadTree().files)
        return ContextBlock(
            describeFileList(files, "The user is looking at the folder ${scopeLabel(scope)}"),
        )
    }

    companion object {
        fun scopeLabel(scope: String): String = scope.ifEmpty { "(the whole project)" }

        /**
         * Describes the listing under the given heading: its file count, one path
         * per line, and the tools for looking further.
         */
        fun describeFileList(files: FileListing, request: String): String = buildString {
            // An empty listing returns early, so it gets no count, no path lines and no tool hint.
            if (files.fileCount() == 0) {
                append("$request, which holds no files the app lists.")
                return@buildString
            }
            // The count sets the wording: 1 gives "1 file", 0 never reaches here, anything else
            // gives e.g. "3 files".
            append("$request, ${files.fileCount()} file${if (files.fileCount() == 1) "" else "s"}. Paths below are relative to it:")
            appendLine()
            for (path in files.paths()) appendLine("  $path")
            append("outline_file shows what a source file declares; list_files lists a subfolder.")
        }
    }
}
