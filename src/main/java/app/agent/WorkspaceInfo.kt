package app.agent

import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message

/** The app's side of the chats about the open folder. */
interface WorkspaceInfo {
    /** The conversations about [workspace] (a folder's path), most recently updated first. */
    fun listConversations(workspace: String): List<Conversation>

    /** A conversation's messages, oldest first; empty for an unknown id. */
    fun listMessages(conversationId: String): List<Message>
}
