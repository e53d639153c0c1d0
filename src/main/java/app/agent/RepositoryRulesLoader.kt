package app.agent

import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.context.RepositoryRules
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the repository rules for the conversation when rules are enabled and a repository path
 * is known; otherwise returns null.
 */
class RepositoryRulesLoader(private val rulesEnabled: Boolean, private val repoPath: Path?, private val conversation: Conversation) {
  suspend fun load(
    scope: CoroutineScope
  ): String? {
    // Both conditions are required; the null check also smart-casts repoPath for loadRules. The
    // scope argument is unused.
    return if (rulesEnabled && repoPath != null) RepositoryRules.loadRules(repoPath, conversation.id) else null
  }
}
