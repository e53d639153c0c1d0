package app.agent

/** Passes the request's conversation id and turn id to the runner's summary service. */
class SummaryUpdateTask(private val runner: ChatTurnRunner, private val request: TurnRequest) {
  suspend fun updateSummary() {
    // Any result of summarize is discarded; failures reach the caller uncaught.
    runner.summaryService.summarizeConversation(request.conversationId, request.turnId)
  }
}
