/*
 * Turns the class at the asker's symbol id into a context block, built from the indexed class's
 * kind and name, its mapped summary and that summary's locations.
 */
package app.agent

/**
 * Describes the open class from the index: its shape only, members by signature, no bodies.
 */
class ClassContextResolver(private val codeIndex: CodeIndex) : ContextSource {

    private val name = "class"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        // Any missing request, symbol id or indexed class yields null, so no block is built.
        val contextRequest = turn.contextRequest ?: return null
        val symbolId = contextRequest.symbolId ?: return null
        val detail = codeIndex.findClass(symbolId) ?: return null
        val info = ClassIndexMapper.toSymbolInfo(detail)
        val text = "The user is looking at the ${detail.symbol.kind} ${detail.symbol.name} " +
            "(symbol_id=$symbolId). From the index:\n${info.summary}\n" +
            "Members are listed by signature, not shown: read a member's lines in its file for its body."
        return ContextBlock(text, info.locations)
    }
}
