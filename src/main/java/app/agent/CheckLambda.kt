package app.agent

/** Passes the request's session id and turn id to the runner's message builder. */
class CheckLambda(private val runner: ChatTurnRunner, private val request: TurnRequest) {
  suspend fun runCheck() {
    val summaryService = runner.messageBuilder
    // Any result of summarize is discarded; failures reach the caller uncaught.
    summaryService.summarizeConversation(request.sessionId, request.sourceId)
  }
}
