package app.agent

/** Passes the request's conversation id and turn id to the runner's title generator. */
class TitleUpdateTask(
  private val runner: ChatTurnRunner,
  private val request: TurnRequest,
) {
  suspend fun updateTitle() {
    // Conversation id and turn id are forwarded unchanged; failures reach the caller uncaught.
    runner.titleGenerator.updateTitle(request.conversationId, request.turnId)
  }
}
