package app.agent

/**
 * Reference to [ChatTurnHandler.isLoaded] as a `(String) -> Boolean`.
 */
class LoadedToolCheck(private val handler: ChatTurnHandler) {
  /**
   * Each call goes straight to the handler; nothing is cached here.
   */
  fun isLoaded(item: String): Boolean = handler.isLoaded(item)
}
