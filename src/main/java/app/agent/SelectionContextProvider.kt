package app.agent

class SelectionContextProvider : ContextSource {
  private val type = "selection"

  override suspend fun buildContext(turn: TurnContext): ContextBlock? {
    // Blank values count as absent.
    val source = turn.contextRequest?.selectionFrom?.takeIf { it.isNotBlank() }
    val selection = turn.contextRequest?.selection?.takeIf { it.isNotBlank() }
    if (selection != null) {
      return ContextBlock(
        text =
          buildString {
            // A named source replaces the generic editor wording.
            appendLine(
              source?.let { "The user selected this text in the app's $it:" }
              ?: "The user has this text selected in the editor:"
            )
            appendLine("```")
            // The selection is cut to 14,000 by TextLimiter.limit, and the closing fence is still appended
            // after it.
            appendLine(TextLimiter.limit(selection, 14_000, "Ask the user to select less, or read the file with read_file."))
            append("```")
          },
      )
    }
    // Without a selection, only tell where in the app the user is asking from.
    return source?.let { ContextBlock(text = "The user is asking from the app's $it.") }
  }
}
