/*
 * The tool loads every conversation about the open folder and then the messages of each one. From
 * these it counts the questions, answers and tool calls, and it ranks the tools by how often they
 * were called. The first date comes from the earliest creation time and the last from the latest
 * update.
 */
package app.agent

import com.altatix.assistant.chat.Message
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.time.Instant

/**
 * `chat_stats`: how much the user has asked about the open folder: conversations, questions,
 * tool calls and the tools used most, and since when.
 */
class ChatStatsTool(
    private val chats: WorkspaceInfo,
    private val folder: () -> Path?,
) : AgentTool {
    override val name = "chat_stats"
    override val title = "Counting our chats"

    override val description =
        "Count the chats about the open folder: conversations, questions asked, answers, tool calls and " +
            "the tools used most, with the first and last date. For questions about the chats themselves."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val workspace = folder()?.toString()
            ?: throw ToolException("No folder is open, so there are no chats about it.")
        val conversations = chats.listConversations(workspace)
        // Returning early also keeps minOf and maxOf below from throwing on an empty list.
        if (conversations.isEmpty()) {
            return ToolOutcome(text = "There are no chats about $workspace yet.", summary = "No chats")
        }
        // This makes one listMessages call per conversation, so the cost grows with the chat
        // count.
        val messages = conversations.flatMap { chats.listMessages(it.id) }
        val questions = messages.count { it.role == Message.USER }
        val answers = messages.count { it.role == Message.ASSISTANT }
        val calls = messages.flatMap { it.toolCalls }
        // Calls are counted by tool name and the five largest counts are kept; tied counts keep
        // the order the grouping produced.
        val topTools = calls.groupingBy { it.name }.eachCount().entries.sortedByDescending { it.value }.take(5)
        val first = Instant.ofEpochMilli(conversations.minOf { it.createdAt })
        val last = Instant.ofEpochMilli(conversations.maxOf { it.updatedAt })
        val text = buildString {
            append("${conversations.size} conversations about $workspace, from $first to $last: ")
            append("$questions questions, $answers answers, ${calls.size} tool calls.")
            // With no tool calls, topTools is empty and the sentence is left out.
            if (topTools.isNotEmpty()) append(" Tools used most: ${topTools.joinToString { "${it.key} (${it.value})" }}.")
        }
        return ToolOutcome(text = text, summary = "${conversations.size} conversations, $questions questions")
    }
}
