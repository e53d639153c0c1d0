package app.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [TitleUpdateTask] and swallows any failure. A cancellation only propagates when the
 * current coroutine is no longer active.
 */
class QuietTitleUpdate(private val runner: ChatTurnRunner, private val request: TurnRequest) {
  suspend fun run(scope: CoroutineScope) {
    runCatching { runTask(TitleUpdateTask(runner, request)::updateTitle) }.onFailure { throwable ->
      if (throwable is CancellationException) {
        // Rethrows only if this coroutine was cancelled; a CancellationException from the task
        // while still active is swallowed.
        currentCoroutineContext().ensureActive()
      }
    }
  }
}
