package app.agent

import com.altatix.ai.session.SessionStep

/**
 * Reference to [ChatTurnHandler.onSessionStep] as a suspending `(SessionStep) -> Unit`.
 */
class SessionStepForwarder(private val handler: ChatTurnHandler) {
  suspend fun onStep(step: SessionStep) {
    // Suspends until the handler returns; its exceptions propagate unchanged.
    handler.onSessionStep(step)
  }
}
