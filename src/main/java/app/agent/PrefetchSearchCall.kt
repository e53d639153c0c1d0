package app.agent

/**
 * Suspend lambda that runs the runner's prefetch for [request] and [turnState] and returns its text.
 */
class PrefetchSearchCall(
  private val runner: ChatTurnRunner,
  private val request: TurnRequest,
  private val turnState: ChatTurnState,
) {
  suspend fun prefetch(
    /** The lambda's argument; not used by the body. */
    turnContext: TurnContext,
  ): String? {
    // Runs inside with(runner) so runner members resolve on request; turnContext is never read.
    return with(runner) { request.prefetchSearch(turnState) }
  }
}
