package app.agent

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * What an earlier conversation was asked to remember about a folder.
 *
 * [id] is an eight-character prefix of a random UUID. [workspace] is the folder the memory is
 * for. [createdAt] is epoch millis.
 */
internal object MemoriesTable : Table("memories") {
    val id = varchar("id", 40)

    /** The folder this is remembered about. */
    val workspace = varchar("workspace", 1024).index()

    val text = text("text")
    val author = varchar("author", 12)
    /**
     * Epoch millis, strictly increasing within a workspace, and the only column that gives
     * memories their order.
     */
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
