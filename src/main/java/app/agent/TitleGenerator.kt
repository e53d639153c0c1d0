package app.agent

import com.altatix.assistant.chat.AfterAnswer
import com.altatix.assistant.chat.Message
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

/**
 * The default scope uses a SupervisorJob, so one failed cache computation does not cancel the
 * others running in it.
 */
class TitleGenerator(
  private val model: ChatClient,
  private val store: ConversationStore,
  scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
  /**
   * Holds at most 200 answers, each kept for one hour, stored as JSON bytes.
   */
  private val answerCache =
    KeptAnswers<AfterAnswer>(
      scope,
      MemoryPolicy(200, cacheTtl),
      ::serializeAnswer,
      ::deserializeAnswer,
    )

  private class TitleRequest(
    val userMessage: Message,
    val assistantMessage: Message,
    val conversationId: String,
  ) {
    // True while this pair is still the latest turn of the conversation.
    fun isLatestPair(messages: List<Message>): Boolean {
      val last = messages.lastOrNull() ?: return false
      // The titled answer must still be the newest message, and no later user message may exist in
      // its turn.
      if (last.id != assistantMessage.id) return false
      val lastUser = messages.lastOrNull { it.role == "user" && it.turnId == assistantMessage.turnId }
      return lastUser?.id == userMessage.id
    }
  }

  // Title and follow-up suggestions for the latest assistant answer, cached per answer.
  suspend fun suggestAfterAnswer(conversationId: String): AfterAnswer? {
    val messages = runInterruptible(Dispatchers.IO) { store.listMessages(conversationId) }
    // Returns null unless the newest message is a normal assistant answer, for example while the
    // user's question is still unanswered.
    val assistantMessage = messages.lastOrNull()
      ?.takeIf { it.role == "assistant" && it.disposition == "normal" }
      ?: return null
    val userMessage =
      messages.lastOrNull { it.role == "user" && it.turnId == assistantMessage.turnId } ?: return null
    return answerCache.fetch(conversationId, assistantMessage.id, "1") {
      val req = findTitleRequest(conversationId, messages)
      if (req != null && req.isLatestPair(messages)) {
        // A single model call produces both the title and the follow-ups.
        val answer = runModelCall { FollowUpSuggester.generateTitleAndFollowUps(model, userMessage.content, assistantMessage.content, assistantMessage.turnId) }
        val title = answer.title
        // With no title, the provisional one stays and the suggestions are still returned.
        if (title != null) {
          saveTitle(conversationId, req, title)
        }
        answer
      } else {
        AfterAnswer(null, runModelCall { FollowUpSuggester.suggestFollowUps(model, userMessage.content, assistantMessage.content) })
      }
    }
  }

  // Replaces the provisional title; if the titled pair is still the latest turn,
  // the title is produced together with the follow-up suggestions.
  suspend fun updateTitle(conversationId: String, turnId: String,) {
    val messages = runInterruptible(Dispatchers.IO) { store.listMessages(conversationId) }
    val req = findTitleRequest(conversationId, messages) ?: return
    if (req.isLatestPair(messages)) {
      // Lets the cached combined call produce the title.
      suggestAfterAnswer(conversationId)
      return
    }
    val title = TitleGenerator2.generateTitle(model, req.userMessage.content, req.assistantMessage.content, turnId) ?: return
    saveTitle(conversationId, req, title)
  }

  // Only short, non-greeting conversations still carrying the title derived from
  // the first user message get a generated title.
  private suspend fun findTitleRequest(conversationId: String, messages: List<Message>): TitleRequest? {
    val userMessage = messages.firstOrNull { it.role == "user" } ?: return null
    val assistantMessage = messages.firstOrNull { it.role == "assistant" && it.disposition == "normal" } ?: return null
    val title = TitleGenerator2.toTitle(userMessage.content)
    // Only conversations with at most four messages qualify.
    if (TitleGenerator2.isGreeting(userMessage.content) || messages.size > 4) return null
    val conversation = runInterruptible(Dispatchers.IO) { store.findConversation(conversationId) } ?: return null
    // A title that no longer matches the one derived from the first message is left unchanged.
    if (conversation.title == title) {
      return TitleRequest(userMessage, assistantMessage, title,)
    }
    return null
  }

  private suspend fun saveTitle(cid: String, req: TitleRequest, title: String,) {
    runInterruptible(Dispatchers.IO) { store.renameConversation(cid, req.conversationId, title) }
  }

  fun registerTitleCache(registry: CacheRegistry) {
    registry.register("Chat · titles and suggested questions", answerCache)
  }

  private companion object {
    private val cacheTtl = Duration.ofHours(1)
  }

  private fun serializeAnswer(v: AfterAnswer): ByteArray = Json.mapper.writeValueAsBytes(v)
  private fun deserializeAnswer(b: ByteArray): AfterAnswer = Json.mapper.readValue(b, AfterAnswer::class.java)
}
