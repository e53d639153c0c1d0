package app.agent

/** Adds the result of [search] as context when an index is loaded and search is enabled. */
class SearchContextProvider(
  private val graph: CodeIndex,
  private val search: suspend (TurnContext) -> String,
) : ContextSource {
  private val type = "search"

  /**
   * No block without a loaded index or enabled capabilities, or when history is included.
   */
  override suspend fun buildContext(turn: TurnContext): ContextBlock? =
    if (graph.index() == null || !turn.request.options.usesTools || turn.isHistoryIncluded) {
      null
    } else {
      ContextBlock(text = search(turn))
    }
}
