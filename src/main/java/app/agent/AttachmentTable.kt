package app.agent

import org.jetbrains.exposed.v1.core.Table

/** Media attached to a message: its name, media type and base64 bytes. */
internal object AttachmentTable : Table("attachments") {
    val id = varchar("id", 40)
    val messageId = varchar("message_id", 40).index()
    val name = varchar("name", 255)
    val mimeType = varchar("mime_type", 100)
    val data = text("data")

    override val primaryKey = PrimaryKey(id)
}
