/*
 * Maps the Exposed table holding one row per conversation, with the workspace column indexed and
 * the timestamps stored as longs.
 */
package app.agent

import org.jetbrains.exposed.v1.core.Table

/** Exposed mapping for persisted conversation metadata. */
object ConversationTable : Table("conversations") {
    val id = varchar(name = "id", length = 40)
    val workspace = varchar(name = "workspace", length = 1024).index()
    val title = varchar(name = "title", length = 200)
    val summary = text(name = "summary").nullable()
    val summaryThrough = long(name = "summary_through").nullable()
    val createdAt = long(name = "created_at")
    val updatedAt = long(name = "updated_at")

    /**
     * The key is the id alone, so an id cannot repeat, even across workspaces.
     */
    override val primaryKey = PrimaryKey(id)
}
