/*
 * Persists conversations and their messages in two SQLite tables through Exposed. Each public
 * method wraps one query or private helper in a single database.read or database.write block, so a
 * helper's statements run together. Conversation rows hold a workspace, a title, a rolling summary
 * and a summaryThrough cursor. Message rows are keyed by conversationId and ordered by createdAt,
 * with tool calls, widgets, attachments and context stored as JSON text through Json. Message rows
 * are only added by saveMessage, which never overwrites an existing id, and only removed by
 * deleteConversation, which clears them before the conversation row.
 */
package app.agent

import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message
import com.altatix.client.Json
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import tools.jackson.core.type.TypeReference

class ConversationStore(private val database: SqliteDatabase) {
    /**
     * No existence check is made first, so a repeated id goes straight to the insert and the
     * table's own constraints decide the outcome.
     */
    fun insertConversation(conversation: Conversation): InsertStatement<Number> =
        database.write { insertConversationTx(conversation) }

    /**
     * Returns null when no row has this id.
     */
    fun findConversation(id: String): Conversation? =
        database.read {
            ConversationTable
                .selectAll()
                .where { ConversationTable.id eq id }
                .firstOrNull()
                ?.toConversation()
        }

    /**
     * Agent conversations are dropped before limit is applied, so up to limit non-agent
     * conversations come back, most recently updated first.
     */
    fun listConversations(
        workspace: String,
        limit: Int = 100,
    ): List<Conversation> = database.read { listRecentConversations(workspace, limit) }

    /**
     * Stamps updatedAt with the current wall-clock millis, which moves the conversation to the
     * front of listConversations; returns the changed row count, 0 for an unknown id.
     */
    fun touchConversation(id: String): Int = database.write { touchConversationTx(id) }

    /**
     * False covers both a missing id and a title changed by another writer since the caller read
     * expectedTitle.
     */
    fun renameConversation(
        id: String,
        expectedTitle: String,
        title: String,
    ): Boolean = database.write { renameConversationTx(id, expectedTitle, title) }

    /**
     * expectedThrough is the summaryThrough the caller read, null if never summarised, and count
     * is how many messages the caller summarised. Example: expectedThrough=1000, through=5000,
     * count=3 succeeds only if exactly three messages have createdAt above 1000 and at most 5000,
     * and the stored cursor is still 1000.
     */
    fun compareAndSetSummary(
        id: String,
        summary: String,
        through: Long,
        expectedThrough: Long?,
        count: Int,
    ): Boolean = database.write { compareAndSetSummaryTx(id, expectedThrough, through, count, summary) }

    /**
     * Returns the deleted conversation row count; matching messages are removed even when that
     * count is 0.
     */
    fun deleteConversation(id: String): Int = database.write { deleteConversationRows(id) }

    /**
     * Idempotent: a duplicate id leaves the original row untouched and returns it.
     */
    fun saveMessage(message: Message): Message = database.write { upsertMessage(message) }

    /**
     * Oldest first by createdAt.
     */
    fun listMessages(conversationId: String): List<Message> =
        database.read {
            MessageTable
                .selectAll()
                .where { MessageTable.conversationId eq conversationId }
                .orderBy(MessageTable.createdAt)
                .map { it.toMessage() }
        }

    /**
     * One flat list of the messages of every qualifying conversation, interleaved across
     * conversations by createdAt.
     */
    fun listWorkspaceReviewMessages(workspace: String): List<Message> =
        database.read { listReviewMessagesTx(workspace) }

    /**
     * Reads only the createdAt column and returns null when the conversation has no messages.
     */
    fun latestMessageTime(conversationId: String): Long? =
        database.read {
            MessageTable
                .select(MessageTable.createdAt)
                .where { MessageTable.conversationId eq conversationId }
                .orderBy(MessageTable.createdAt, SortOrder.DESC)
                .limit(1)
                .firstOrNull()
                ?.get(MessageTable.createdAt)
        }

    /**
     * since is exclusive; a null since returns the same messages as listMessages.
     */
    fun listMessagesSince(
        conversationId: String,
        since: Long?,
    ): List<Message> = database.read { listMessagesAfterTx(conversationId, since) }

    private fun ResultRow.toConversation() =
        Conversation(
            id = this[ConversationTable.id],
            workspace = this[ConversationTable.workspace],
            title = this[ConversationTable.title],
            summary = this[ConversationTable.summary],
            summaryThrough = this[ConversationTable.summaryThrough],
            createdAt = this[ConversationTable.createdAt],
            updatedAt = this[ConversationTable.updatedAt],
        )

    /**
     * Copies summary and summaryThrough too, so a conversation can be inserted with a summary
     * already in place.
     */
    private fun ConversationTable.fillConversation(
        conversation: Conversation,
        statement: InsertStatement<*>,
    ) {
        statement[id] = conversation.id
        statement[workspace] = conversation.workspace
        statement[title] = conversation.title
        statement[summary] = conversation.summary
        statement[summaryThrough] = conversation.summaryThrough
        statement[createdAt] = conversation.createdAt
        statement[updatedAt] = conversation.updatedAt
    }

    private fun insertConversationTx(conversation: Conversation): InsertStatement<Number> =
        ConversationTable.insert { fillConversation(conversation, it) }

    private fun listRecentConversations(
        workspace: String,
        limit: Int,
    ): List<Conversation> {
        // All conversation ids of the workspace, gathered so the message scan can be limited to
        // them.
        val conversationIds = ConversationTable.selectAll().where { ConversationTable.workspace eq workspace }.map { it[ConversationTable.id] }
        // Conversations holding a message whose context names one of the agents are left out.
        val agentConversationIds =
            if (conversationIds.isEmpty()) {
                // Skips the message query entirely when the workspace has no conversations.
                emptySet()
            } else {
                MessageTable
                    .selectAll()
                    .where {
                        (MessageTable.conversationId inList conversationIds) and
                            // One LIKE per agent name, joined with OR; reduce needs a non-empty
                            // list and agentNames has four entries. A match requires the stored
                            // context text to contain the key and value with no whitespace, e.g.
                            // "agent":"demo".
                            agentNames
                                .map { agent -> MessageTable.context like "%\"agent\":\"$agent\"%" }
                                .reduce<Op<Boolean>, _> { left, right -> left or right }
                    }.map { it[MessageTable.conversationId] }
                    .toSet()
            }
        // Newest updatedAt first.
        return ConversationTable
            .selectAll()
            .where { (ConversationTable.workspace eq workspace) and (ConversationTable.id notInList agentConversationIds) }
            .orderBy(ConversationTable.updatedAt, SortOrder.DESC)
            .limit(limit)
            .map { it.toConversation() }
    }

    private fun touchConversationTx(id: String): Int =
        ConversationTable.update(
            where = { ConversationTable.id eq id },
        ) { it[updatedAt] = System.currentTimeMillis() }

    /**
     * Conditional update: only applies when the title still matches the expected one; otherwise no rows are affected.
     */
    private fun renameConversationTx(
        id: String,
        expectedTitle: String,
        title: String,
    ): Boolean =
        ConversationTable.update(
            where = { (ConversationTable.id eq id) and (ConversationTable.title eq expectedTitle) },
        ) { it[ConversationTable.title] = title } > 0

    /**
     * Conditional update: only applies when the stored cursor still matches the caller's baseline (compare-and-swap) and the message count
     * shows the summary input window is intact.
     */
    private fun compareAndSetSummaryTx(
        id: String,
        expectedThrough: Long?,
        through: Long,
        count: Int,
        summary: String,
    ): Boolean {
        // Counts the caller's input window: messages up to through, and after expectedThrough when
        // there is one.
        val inputSurvives =
            MessageTable
                .selectAll()
                .where {
                    val upToThrough = (MessageTable.conversationId eq id) and (MessageTable.createdAt lessEq through)
                    // With no previous summary, the window starts at the conversation's first
                    // message.
                    if (expectedThrough == null) {
                        upToThrough
                    } else {
                        upToThrough and (MessageTable.createdAt greater expectedThrough)
                    }
                }.count() ==
                count.toLong()
        // A count mismatch means messages in the window were added or removed since the caller
        // summarised, so the summary is not stored.
        if (!inputSurvives) return false

        // This condition sits in the update's own WHERE, so a writer that moved the cursor after
        // the count makes the update touch zero rows.
        val snapshotMatches =
            if (expectedThrough == null) {
                ConversationTable.summaryThrough.isNull()
            } else {
                ConversationTable.summaryThrough eq expectedThrough
            }

        val updated =
            ConversationTable.update(
                where = { (ConversationTable.id eq id) and snapshotMatches },
            ) {
                it[ConversationTable.summary] = summary
                it[ConversationTable.summaryThrough] = through
            }
        // False when the id is unknown or the cursor no longer matches.
        return updated > 0
    }

    private fun deleteConversationRows(id: String): Int {
        // Messages go first; both deletes run inside the one write block opened by
        // deleteConversation.
        MessageTable.deleteWhere { MessageTable.conversationId eq id }
        return ConversationTable.deleteWhere { ConversationTable.id eq id }
    }

    private fun MessageTable.fillMessage(
        message: Message,
        statement: InsertStatement<*>,
    ) {
        statement[id] = message.id
        statement[conversationId] = message.conversationId
        statement[turnId] = message.turnId
        statement[role] = message.role
        statement[content] = message.content
        statement[disposition] = message.disposition
        // Tool calls and widgets are always written, even when empty, because toMessage reads them
        // without a null check.
        statement[toolCalls] = Json.write(message.toolCalls)
        statement[widgets] = Json.write(message.widgets)
        // Empty attachments are stored as null; toMessage turns null back into an empty list.
        statement[attachments] = message.attachments.takeIf { it.isNotEmpty() }?.let(Json::write)
        // A missing context stays null and is never written as JSON text.
        statement[context] = message.context?.let(Json::write)
        statement[model] = message.model
        statement[snapshot] = message.snapshot
        statement[createdAt] = message.createdAt
    }

    /**
     * When the id exists, the stored row is returned, which may differ from the argument;
     * otherwise the argument is inserted and returned as given.
     */
    private fun upsertMessage(message: Message): Message =
        MessageTable
            .selectAll()
            .where { MessageTable.id eq message.id }
            .firstOrNull()
            ?.toMessage()
            ?: MessageTable.insert { fillMessage(message, it) }.let { message }

    /**
     * Reverses fillMessage, decoding the JSON columns with Json.mapper and the type references
     * held in the companion object.
     */
    private fun ResultRow.toMessage() =
        Message(
            id = this[MessageTable.id],
            conversationId = this[MessageTable.conversationId],
            turnId = this[MessageTable.turnId],
            role = this[MessageTable.role],
            content = this[MessageTable.content],
            disposition = this[MessageTable.disposition],
            toolCalls = Json.mapper.readValue(this[MessageTable.toolCalls], toolCallsType),
            widgets = Json.mapper.readValue(this[MessageTable.widgets], widgetsType),
            context = this[MessageTable.context]?.let { Json.mapper.readValue(it, ChatContextResponse::class.java) },
            model = this[MessageTable.model],
            snapshot = this[MessageTable.snapshot],
            createdAt = this[MessageTable.createdAt],
            attachments = this[MessageTable.attachments]?.let { Json.mapper.readValue(it, Array<MediaAttachment>::class.java).toList() }.orEmpty(),
        )

    /**
     * The same two-step id filtering as listRecentConversations, but keeping rather than excluding
     * the matches.
     */
    private fun listReviewMessagesTx(workspace: String): List<Message> {
        val conversationIds = ConversationTable.selectAll().where { ConversationTable.workspace eq workspace }.map { it[ConversationTable.id] }
        // No conversations means no messages, so the message queries are skipped.
        if (conversationIds.isEmpty()) return emptyList()
        // Conversations of the workspace that hold at least one message with a review context.
        val reviewConversationIds =
            MessageTable
                .selectAll()
                .where { (MessageTable.conversationId inList conversationIds) and (MessageTable.context like "%\"review\":{%") }
                .map { it[MessageTable.conversationId] }
                .distinct()
        // Returns early when no conversation has a review context, rather than querying with an
        // empty id list.
        if (reviewConversationIds.isEmpty()) return emptyList()
        return MessageTable
            .selectAll()
            .where { MessageTable.conversationId inList reviewConversationIds }
            .orderBy(MessageTable.createdAt)
            .map { it.toMessage() }
    }

    private fun listMessagesAfterTx(
        conversationId: String,
        since: Long?,
    ): List<Message> =
        MessageTable
            .selectAll()
            .where {
                // A null since drops the time filter and returns the whole conversation.
                if (since == null) {
                    MessageTable.conversationId eq conversationId
                } else {
                    (MessageTable.conversationId eq conversationId) and (MessageTable.createdAt greater since)
                }
            }.orderBy(MessageTable.createdAt)
            .map { it.toMessage() }

    companion object {
        /**
         * TypeReference keeps the List element type at runtime so Jackson can decode each element
         * as ToolCallResponse rather than a generic map.
         */
        private val toolCallsType = object : TypeReference<List<ToolCallResponse>>() {}
        private val widgetsType = object : TypeReference<List<WidgetResponse>>() {}
        /**
         * Names matched against the stored context JSON in listRecentConversations; changing this
         * list changes which conversations listConversations hides.
         */
        private val agentNames = listOf("demo", "stress", "requirements", "linter")
    }
}
