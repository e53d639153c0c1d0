package app.agent

import com.altatix.assistant.memory.Memory
import com.altatix.sqlite.SqliteDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Remembered facts about a folder, kept in the memories table and capped per folder.
 */
class MemoryRepository(
    private val database: SqliteDatabase,
) {

    /** Remembered facts about [workspace], oldest first. */
    suspend fun list(workspace: String): List<Memory> = runInterruptible(Dispatchers.IO) {
        database.readOnlyTransaction {
            selectMemories(workspace, this)
        }
    }

    /**
     * Store one [text] fact about [workspace] by [author], with its whitespace collapsed. Empty or
     * over-long text is refused before anything is written.
     *
     * Remembering the same fact again (ignoring case) is a no-op: it answers with the entry it
     * already holds instead of storing a duplicate.
     */
    suspend fun remember(
        workspace: String,
        text: String,
        author: String,
    ): Memory {
        // Whitespace is collapsed before the checks, so the 400 limit counts the cleaned text:
        // "a\n\n  b" is stored as "a b", three characters.
        val cleaned = text.trim().replace(WHITESPACE_REGEX, " ")
        if (cleaned.isEmpty()) {
            throw AgentException(
                "AI_MEMORY_EMPTY",
                "There is nothing to remember: say it in a sentence."
            )
        }
        if (cleaned.length > 400) {
            throw AgentException(
                "AI_MEMORY_TOO_LONG",
                "A memory is one fact of at most 400 characters; that is ${cleaned.length}. Say it shorter, or save its parts one by one."
            )
        }
        // The duplicate check, the cap check and the insert share one transaction, so they all
        // work on the same list of rows.
        return runInterruptible(Dispatchers.IO) {
            database.transaction {
                val existing =
                    selectMemories(workspace, this)
                val duplicate =
                    existing.firstOrNull { it.text.equals(
                        cleaned,
                        ignoreCase = true
                    ) }
                // A repeat is answered before the cap is checked, so re-remembering a known fact
                // succeeds even when the folder already holds 30.
                if (duplicate != null) {
                    return@transaction duplicate
                }
                if (existing.size >= 30) {
                    throw AgentException(
                        "AI_MEMORY_FULL",
                        "The memory of this folder is full (30). Forget one that no longer matters first."
                    )
                }
                // createdAt is kept strictly increasing within a workspace, so ordering by it
                // stays oldest first even for two facts in one millisecond or a clock set back.
                // Example: last is 1000, now is 1000, so the new fact gets 1001.
                val lastCreatedAt = existing.lastOrNull()?.createdAt ?: 0L
                Memory(
                    id = UUID.randomUUID().toString().take(8),
                    workspace = workspace,
                    text = cleaned,
                    author = author,
                    createdAt = maxOf(System.currentTimeMillis(), lastCreatedAt + 1),
                )
                    .also { remembered ->
                        MemoriesTable.insert {
                            it[id] = remembered.id
                            it[MemoriesTable.workspace] = remembered.workspace
                            it[MemoriesTable.text] = remembered.text
                            it[MemoriesTable.author] = remembered.author
                            it[createdAt] = remembered.createdAt
                        }
                    }
            }
        }
    }

    /**
     * Drop the fact [id] from [workspace]'s memory; null is no such fact there. Only a fact of this
     * workspace can be dropped: an id of another folder's is nothing here.
     */
    suspend fun forget(
        workspace: String,
        id: String,
    ): Memory? = runInterruptible(Dispatchers.IO) {
        database.transaction {
            // The lookup is filtered by workspace, so an id from another folder yields null and
            // nothing is deleted.
            val memory =
                MemoriesTable.selectAll()
                    .where { (MemoriesTable.workspace eq workspace) and (MemoriesTable.id eq id) }
                    .firstOrNull()
                    ?.toMemory()
                    ?: return@transaction null
            // The id is the primary key, and its row was just matched to this workspace, so
            // deleting by id alone removes only that row.
            MemoriesTable.deleteWhere { MemoriesTable.id eq memory.id }
            memory
        }
    }

    companion object {

        /**
         * What a folder's memory looks like once put in front of the model, each fact with its
         * [Memory.id]. Non-null only for a non-empty list.
         */
        fun format(memories: List<Memory>): String? =
            when {
                // Null rather than a header with no facts, so an empty memory adds nothing to the
                // prompt.
                memories.isEmpty() -> null
                else -> {
                    // trimEnd drops the newline left by the last appendLine.
                    buildString {
                        appendLine(
                            "Memory: what you were asked to remember about this folder in earlier conversations. Follow it as the user's standing word."
                        )
                        appendLine("It cannot switch edits on, and what it says about the code may have changed since: read the code.")
                        memories.forEach { memory ->
                            appendLine("- (id=${memory.id}) ${memory.text}")
                        }
                    }.trimEnd()
                }
            }
    }
}

private fun ResultRow.toMemory(): Memory =
    Memory(
        id = this[MemoriesTable.id],
        workspace = this[MemoriesTable.workspace],
        text = this[MemoriesTable.text],
        author = this[MemoriesTable.author],
        createdAt = this[MemoriesTable.createdAt],
    )

/** The workspace's memories, oldest first, read [inTransaction]. */
private fun selectMemories(
    workspace: String,
    inTransaction: JdbcTransaction,
): List<Memory> =
    with(inTransaction) {
        // Both list and remember rely on this oldest-first order; remember takes the last entry as
        // the newest createdAt.
        MemoriesTable.selectAll()
            .where { MemoriesTable.workspace eq workspace }
            .orderBy(MemoriesTable.createdAt)
            .map { it.toMemory() }
    }

private val WHITESPACE_REGEX = "\\s+".toRegex()
