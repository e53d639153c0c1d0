package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.sqlite.SQLiteConfig

/** One SQLite file over Exposed: read-only transactions run side by side, writing ones one at a time. */
class SqliteDatabase private constructor(private val database: Database) {
    private val writeLock = ReentrantLock()

    /** The tables of a database, created when it is opened. */
    data class Schema(
        val version: Int,
        val createTables: List<Table>,
        val name: String,
    )

    fun <T> read(block: JdbcTransaction.() -> T): T = readOnlyTransaction(block)

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(block)

    /** Runs [block] in one writing transaction; it commits when [block] returns and rolls back when it throws. */
    fun <T> transaction(block: JdbcTransaction.() -> T): T =
        writeLock.withLock { org.jetbrains.exposed.v1.jdbc.transactions.transaction(database, statement = block) }

    fun <T> readOnlyTransaction(block: JdbcTransaction.() -> T): T =
        org.jetbrains.exposed.v1.jdbc.transactions.transaction(database, readOnly = true, statement = block)

    companion object {
        /** Opens the file at [path], creating it and its folder when missing, and creates the [schema]'s tables. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:${path.toAbsolutePath()}"
            // Explicit read-only lets each transaction say whether it writes on the same kind of connection.
            val config = SQLiteConfig().apply { setExplicitReadOnly(true) }
            val database = Database.connect(
                getNewConnection = { config.createConnection(url) },
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            return SqliteDatabase(database).apply {
                transaction { SchemaUtils.create(*schema.createTables.toTypedArray()) }
            }
        }
    }
}
