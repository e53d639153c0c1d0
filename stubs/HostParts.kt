// Stand-ins for the plainest parts the app hands the assistant: its side of the chats (WorkspaceInfo,
// read from the data folder's app.db), the agent's reach (Sandbox: nothing beyond the folder, or the
// folders the host names), the caches screen (CacheRegistry, listing what was registered), the on-disk
// caches (DiskCache, files under the data folder), the background-work list (ProgressTracker), what it
// lends a session (SessionHost) and its listener (SessionObserver). Progress is written to stderr.
package app.stubs

import app.agent.AppSchema
import app.agent.CacheRegistry
import app.agent.ConversationStore
import app.agent.DiskCache
import app.agent.FailureInfo
import app.agent.ProgressTracker
import app.agent.Sandbox
import app.agent.SessionHost
import app.agent.SessionObserver
import app.agent.WorkspaceInfo
import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskStore
import com.altatix.cache.KeptAnswers
import com.altatix.notification.Work
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/** The chats the data folder's app.db holds. */
class StoredChats(dataDir: Path) : WorkspaceInfo {
    private val store = ConversationStore(SqliteDatabase.open(dataDir.resolve("app.db"), AppSchema.schema))

    override fun listConversations(workspace: String): List<Conversation> = store.listConversations(workspace)

    override fun listMessages(conversationId: String): List<Message> = store.listMessages(conversationId)
}

object NoSandbox : Sandbox {
    override fun readableRoots(): List<Path> = emptyList()
}

/** The folders beyond the open one that the host lets the agent read. */
class ReadableFolders(private val roots: List<Path>) : Sandbox {
    override fun readableRoots(): List<Path> = roots
}

/** The caches registered, by name. */
class ListedCaches : CacheRegistry {
    val names = mutableListOf<String>()

    override fun register(name: String, answers: KeptAnswers<*>) {
        names += name
    }

    override fun register(disk: DiskStore) {
        names += disk.toString()
    }
}

/** One folder per cache and version under [dir], one file per key; a file older than the policy's ttl is not read. */
class FolderCaches(private val dir: Path) : DiskCache {
    override fun open(name: String, version: Int, policy: DiskPolicy): DiskStore? = runCatching {
        val folder = Files.createDirectories(dir.resolve(name).resolve("v$version"))
        object : DiskStore {
            override fun read(key: String): ByteArray? = folder.resolve(key).takeIf {
                Files.isRegularFile(it) && Files.getLastModifiedTime(it).toInstant().plus(policy.ttl).isAfter(Instant.now())
            }?.let(Files::readAllBytes)

            override fun write(key: String, value: ByteArray) {
                Files.write(folder.resolve(key), value)
            }

            override fun toString() = "$name (disk)"
        }
    }.getOrNull()
}

object StderrProgress : ProgressTracker {
    override fun begin(work: Work): ProgressTracker.Running {
        System.err.println("[work] ${work.title}…")
        return object : ProgressTracker.Running {
            override fun complete(message: String) = System.err.println("[work] ${work.title}: done $message".trimEnd())

            override fun cancel() = System.err.println("[work] ${work.title}: cancelled")

            override fun fail(failure: FailureInfo) = System.err.println("[work] ${work.title}: failed (${failure.type}: ${failure.message})")
        }
    }
}

class PlainHost(dataDir: Path) : SessionHost {
    override val progress: ProgressTracker = StderrProgress
    override val caches = ListedCaches()
    override val diskCaches: DiskCache = FolderCaches(dataDir.resolve("caches"))
}

object StderrObserver : SessionObserver
