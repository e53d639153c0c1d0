package app.agent

import com.altatix.ai.turn.TurnEnd
import dev.langchain4j.data.message.ChatMessage

/**
 * Runs one agent turn over the given messages.
 */
class AgentTurnCall(private val turn: AgentTurn, private val messages: List<ChatMessage>) {
  suspend fun runTurn(): TurnEnd {
    // Messages go to execute as given; its TurnEnd is returned unchanged.
    return turn.execute(messages)
  }
}
