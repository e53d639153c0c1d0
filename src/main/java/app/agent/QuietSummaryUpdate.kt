package app.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [SummaryUpdateTask] and swallows any failure. A cancellation only propagates when the
 * current coroutine is no longer active.
 */
class QuietSummaryUpdate(
  private val runner: ChatTurnRunner,
  private val request: TurnRequest,
) {
  suspend fun run(scope: CoroutineScope) {
    runCatching { runTask(SummaryUpdateTask(runner, request)::updateSummary) }.onFailure { throwable ->
      if (throwable is CancellationException) {
        // Rethrows only if this coroutine was cancelled; a CancellationException from the task
        // while still active is swallowed.
        currentCoroutineContext().ensureActive()
      }
    }
  }
}
