package app.agent

/**
 * When the user asks about a specific symbol (a method, function, or class), puts that symbol's
 * own body into the context, followed by what the call graph says about it.
 */
class SymbolContextProvider(
    private val index: CodeIndex
) : ContextSource {

    private val kind: String = "symbol"

    private val callGraph = CallGraphFormatter(index)

    /**
     * Returns null when there is no request, no symbol id, or the index has no such symbol; only
     * an unresolvable body gives the empty block.
     */
    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        val request = turn.contextRequest ?: return null
        val symbolId = request.symbolId ?: return null
        val symbol = index.findNode(symbolId) ?: return null

        // A symbol whose body cannot be resolved yields an empty context block.
        val resolved = SymbolInfo.resolve(index, symbol, request.line)
            ?: return ContextBlock("")

        // The call graph is described from the indexed symbol, not from the resolved snippet.
        val graph = callGraph.describeCalls(symbol)

        val text = buildString {
            appendLine(
                "The user is looking at ${symbol.owner}.${symbol.label} " +
                    "(symbol_id=${symbol.id}), ${symbol.file}:${symbol.startLine}-${symbol.endLine}:"
            )
            appendLine(resolved.summary)
            // A blank line separates the body from the call-graph text.
            appendLine()
            append(graph.text)
        }

        // The symbol's own locations come first, then the ones the call graph refers to.
        return ContextBlock(text, resolved.locations + graph.locations)
    }
}
