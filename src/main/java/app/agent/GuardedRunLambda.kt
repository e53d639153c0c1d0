package app.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [CheckLambda] and swallows any failure. A cancellation only propagates when the
 * current coroutine is no longer active.
 */
class GuardedRunLambda(
  private val runner: ChatTurnRunner,
  private val request: TurnRequest,
) {
  suspend fun runGuarded(scope: CoroutineScope) {
    runCatching { runTask(CheckLambda(runner, request)::runCheck) }.onFailure { throwable ->
      if (throwable is CancellationException) {
        // Rethrows only if this coroutine was cancelled; a CancellationException from the task
        // while still active is swallowed.
        currentCoroutineContext().ensureActive()
      }
    }
  }
}
