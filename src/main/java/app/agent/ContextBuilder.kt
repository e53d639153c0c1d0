package app.agent

import com.altatix.client.response.CodeLocation

/**
 * Builds the context block for a turn from its providers, in order.
 *
 * A provider returning null is skipped; the locations of every block are handed
 * to the caller, and blocks with blank text add nothing to the prompt.
 */
class ContextBuilder(
    private val providers: List<ContextSource>,
) {
    suspend fun buildContext(
        turn: TurnContext,
        question: String?,
        onLocations: (List<CodeLocation>) -> Unit,
    ): String {
        val body = StringBuilder()
        var first = true
        for (provider in providers) {
            val block = provider.buildContext(turn) ?: continue
            // Locations are reported before the blank check, so a block with blank text still
            // passes its locations on.
            onLocations(block.locations)
            if (block.text.isBlank()) continue
            // Each block already ends with a newline, so this leaves one empty line between
            // blocks.
            if (!first) body.append('\n')
            body.append(block.text).append('\n')
            first = false
        }
        // When no block has text, only the header is returned, without wrapping and without the
        // question.
        if (body.isBlank()) return "[Context from the app, not written by the user]"
        // Trimming drops the newline after the last block.
        val text = body.toString().trim()
        return "[Context from the app, not written by the user]\n" +
            if (question != null) {
                ContentTrimmer.wrapWithQuestion(text, "question-context", question)
            } else {
                ContentTrimmer.wrap(text, "question-context")
            }
    }

    /**
     * OpenFolderContextProvider comes first and never returns null, so prompts built from create
     * always state the folder.
     */
    companion object {
        /**
         * Order is the argument: most specific first.
         */
        fun create(
            codeIndex: CodeIndex,
            schemaSource: SchemaSource?,
            attachmentStore: AttachmentStore?,
            memoryRepository: MemoryRepository?,
            searchCall: suspend (TurnContext) -> String,
        ): ContextBuilder = ContextBuilder(
            listOf(
                OpenFolderContextProvider(codeIndex),
                // Only the first focus provider with something to say is used.
                ChainedContextProvider(
                    "focus",
                    listOf(
                        TerraformContextProvider(codeIndex),
                        SchemaContextProvider(schemaSource),
                        ReviewContextProvider(attachmentStore),
                        FolderFocusContextProvider(codeIndex),
                        SymbolContextProvider(codeIndex),
                        ClassContextResolver(codeIndex),
                        FileContextResolver(codeIndex),
                    ),
                ),
                MentionContext(codeIndex, schemaSource),
                SelectionContextProvider(),
                OutputContextProvider(),
                ValueContextProvider(),
                SearchContextProvider(codeIndex, searchCall),
                MemoryContextProvider(memoryRepository),
                SummaryContextSource(),
            ),
        )
    }
}
