package app.agent

/**
 * Reference to [ChatTurnHandler.isLoaded] as a `(String) -> Boolean`.
 */
class StringCheckReference(private val handler: ChatTurnHandler) {
  /**
   * Each call goes straight to the handler; nothing is cached here.
   */
  fun checkItem(item: String): Boolean = handler.isLoaded(item)
}
