package app.agent

/** Passes the request's session id and turn id to the runner's title generator. */
class CommitLambda(
  private val runner: ChatTurnRunner,
  private val request: TurnRequest,
) {
  suspend fun runCommit() {
    val generator = runner.titleGenerator
    // Session id and turn id are forwarded unchanged; failures reach the caller uncaught.
    generator.updateTitle(request.sessionId, request.sourceId)
  }
}
