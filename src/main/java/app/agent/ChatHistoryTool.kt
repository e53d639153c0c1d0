/*
 * With an open folder, the tool lists that folder's conversations other than the current one.
 * Without an id it returns up to MAX_LISTED of them. With an id it looks only among that same
 * filtered list and returns the last messages, each cut to MAX_CHARS.
 */
package app.agent

import com.altatix.assistant.chat.Message
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.time.Instant

/**
 * `chat_history`: the earlier chats about the open folder: a list of them, or one's questions and
 * answers.
 */
class ChatHistoryTool(
    private val chats: WorkspaceInfo,
    private val folder: () -> Path?,
) : AgentTool {
    override val name = "chat_history"
    override val title = "Reading our earlier chats"

    override val description =
        "Read the earlier chats about the open folder: with no conversation, the latest $MAX_LISTED, each " +
            "with its id, title and date; with a conversation's id, its questions and answers. Use it when " +
            "the user refers to something discussed before."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("conversation", "A conversation's id from the list. Leave out to list them.")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val workspace = folder()?.toString()
            ?: throw ToolException("No folder is open, so there are no chats about it.")
        // Because the current conversation is filtered out, asking for its own id fails the lookup
        // below.
        val conversations = chats.listConversations(workspace).filter { it.id != context.conversationId }
        // The summary counts every conversation, so 35 of them show as "35 earlier chats" even
        // though only 20 are listed.
        val id = JsonArgs.string(args, "conversation")
            ?: return ToolOutcome(
                text = if (conversations.isEmpty()) "There are no earlier chats about $workspace." else
                    "The latest earlier chats about $workspace:\n" + conversations.take(MAX_LISTED).joinToString("\n") {
                        "- ${it.id}: \"${it.title}\" (${Instant.ofEpochMilli(it.updatedAt)})"
                    },
                summary = "${conversations.size} earlier chats",
            )
        val conversation = conversations.firstOrNull { it.id == id }
            ?: throw ToolException("There is no earlier chat $id about this folder.", "call chat_history with no conversation to list them.")
        // Only the last 20 messages are kept, so the start of a long chat is reached only through
        // its summary.
        val messages = chats.listMessages(id).takeLast(MAX_MESSAGES)
        val text = buildString {
            append("\"${conversation.title}\"")
            conversation.summary?.let { append(". Summary of its start: ").append(it) }
            messages.forEach { message ->
                val who = if (message.role == Message.USER) "Question" else "Answer"
                append("\n$who: ").append(message.content.take(MAX_CHARS))
                // A 700-character message shows its first 600 characters followed by an ellipsis.
                if (message.content.length > MAX_CHARS) append("…")
            }
        }
        return ToolOutcome(text = text, summary = conversation.title)
    }

    private companion object {
        const val MAX_LISTED = 20
        const val MAX_MESSAGES = 20
        const val MAX_CHARS = 600
    }
}
