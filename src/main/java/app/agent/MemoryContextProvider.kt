package app.agent

/**
 * Memory saved for the conversation's workspace, when memory is enabled.
 */
class MemoryContextProvider(
    private val store: MemoryRepository?,
) : ContextSource {
    private val sourceName = "memory"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        // With memory off, the store is not even read.
        if (!turn.request.options.remembers) return null
        val memories = store?.list(turn.conversation.workspace) ?: return null
        // A null from the formatter means nothing worth showing, so no block is produced.
        return ContextBlock(MemoryRepository.format(memories) ?: return null)
    }
}
