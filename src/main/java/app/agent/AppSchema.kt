package app.agent

import com.altatix.sqlite.SqliteDatabase

/** The app's own [SqliteDatabase] schema. */
internal object AppSchema {
    /**
     * All five tables are created under schema version 1.
     */
    val schema: SqliteDatabase.Schema = SqliteDatabase.Schema(
        version = 1,
        createTables = listOf(ConversationTable, MessageTable, MemoriesTable, AttachmentTable, UsageTable),
        name = "app",
    )
}
