/*
 * Maps the messages table through Exposed, keyed by id, with conversation_id indexed so that rows
 * can be found by conversation through the index.
 */
package app.agent

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** Messages, indexed by the conversation they belong to. */
internal object MessageTable : Table("messages") {
    val id = varchar("id", 40)
    val conversationId = varchar("conversation_id", 40).index()
    val turnId = varchar("turn_id", 40)
    val role = varchar("role", 12)
    val content = text("content")
    val disposition = varchar("disposition", 12)
    val toolCalls = text("tool_calls")
    val widgets = text("widgets")
    /**
     * Context, attachments, model and snapshot are nullable, so rows may omit them, while the
     * columns above must hold a value.
     */
    val context = text("context").nullable()

    val attachments = text("attachments").nullable()

    val model = varchar("model", 120).nullable()

    val snapshot = varchar("snapshot", 40).nullable()

    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
