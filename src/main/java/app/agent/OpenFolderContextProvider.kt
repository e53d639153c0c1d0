package app.agent

/**
 * Always tells the model what is actually open: the folder's name and, when the
 * index has them, its file and symbol counts. With no folder open it tells the
 * model to say so and ask the user to open one.
 */
class OpenFolderContextProvider(
    private val folderSource: CodeIndex,
) : ContextSource {
    private val sourceName = "folder"

    /**
     * Never returns null, so every turn gets a folder line or the note that none is open.
     */
    override suspend fun buildContext(turn: TurnContext): ContextBlock {
        val open = folderSource.path()
            ?: return ContextBlock(
                "No folder is open, so there is no code to search. Say so, " +
                    "and ask the user to open one.",
            )
        val stats = folderSource.index()
        val name = open.fileName
        // Without stats the detail is empty, e.g. "Open folder: app." rather than "Open folder:
        // app (12 indexed source files, 80 symbols)."
        val detail = stats?.let { " (${it.files} indexed source files, ${it.symbols} symbols)" } ?: ""
        return ContextBlock("Open folder: $name$detail.")
    }
}
