/*
 * Builds a full AssistantSession for tests from two fresh temp folders, one holding source files
 * and one for session data, plus a model server on a free port whose URL becomes the local
 * provider setting. The constructor writes the files, indexes the folder, and creates the session
 * with the index also acting as file editor, so tool edits land in the folder the tests read. ask
 * and events drive a turn through sendChat and streamChatEvents up to its done event, and call
 * builds the question lines that make the model server call a tool. close stops the server and
 * leaves the temp folders on disk.
 */
package app.agent

import app.stubs.DemoStudio
import app.stubs.FolderIndex
import app.stubs.GitDiffCases
import app.stubs.GitInfoStandIn
import app.stubs.ModelServer
import app.stubs.NoSandbox
import app.stubs.StoredChats
import com.altatix.ai.AiSettings
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.response.ChatEvent
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import java.nio.file.Path

/** A session as the example host joins it: a sample folder, the stand-ins, and the stand-in model on a free loopback port. */
class TestSession(
    files: Map<String, String> = SAMPLE,
    historyMessages: Int = 20,
    limits: AgentLimits = AgentLimits.defaults(),
    /** Agents a host adds beside the assistant and the demo agent, over the session's code index. */
    agents: (CodeIndex) -> List<SessionConfig> = { emptyList() },
) : AutoCloseable {
    // folder holds the sample files; data holds the session's stored state, which a second session
    // over the same path reads back.
    val folder: Path = Files.createTempDirectory("folder")
    val data: Path = Files.createTempDirectory("data")
    // Port 0 lets the system pick a free port; model.port is read back to build the endpoint URLs.
    val model = ModelServer(0).start()
    val index: FolderIndex
    val studio = DemoStudio()
    val session: AssistantSession
    val service: AssistantService

    init {
        files.forEach { (name, text) -> folder.resolve(name).also { Files.createDirectories(it.parent) }.toFile().writeText(text) }
        index = FolderIndex(folder)
        // Settings start on the local provider and the server's model; historyMessages, limits and
        // agents let a test shrink history, cut the step budget or add agents.
        session = AssistantSession.create(
            dataDir = data,
            codeIndex = index,
            workspaceInfo = StoredChats(data),
            settings = AiSettings(provider = "local", model = ModelServer.MODEL, localUrl = "http://127.0.0.1:${model.port}/v1", historyMessages = historyMessages),
            attachments = GitDiffCases(folder),
            gitInfo = GitInfoStandIn(folder),
            fileEditor = index,
            sandbox = { NoSandbox },
            demoBackend = studio,
            limits = limits,
            sessionConfigFactory = { agents(index) },
        )
        // The cast gives tests AssistantService's own members, which the tests use as well as the
        // AiClient calls.
        service = session.service as AssistantService
    }

    /** Sends [text] and collects the turn's events up to its `done`. */
    suspend fun ask(text: String, agent: String? = null, conversationId: String? = null, context: ChatContextRequest? = null): List<ChatEvent> {
        val turn = service.sendChat(ChatRequest(message = text, conversationId = conversationId, agent = agent, context = context))
        return events(turn)
    }

    suspend fun events(turn: String): List<ChatEvent> = withTimeout(60_000) {
        // transformWhile emits each event, done included, then stops after done, so the list ends
        // with done unless the 60 s timeout throws first.
        service.streamChatEvents(turn, null).transformWhile { emit(it.second); it.second.type != "done" }.toList()
    }

    /** The question line that has the stand-in model call [tool] with [json] arguments. */
    fun call(tool: String, json: String = "{}") = "call $tool $json"

    override fun close() {
        model.stop()
    }

    companion object {
        /**
         * Cart.total calls PriceList.priceOf, the SQL file has two tables linked by a foreign key,
         * and the README has two lines; the tool tests rely on these exact contents, such as 2 .kt
         * files and README's 2 lines.
         */
        val SAMPLE = mapOf(
            "src/shop/Cart.kt" to """
                package shop

                class Cart(private val prices: PriceList) {
                    private val items = mutableListOf<String>()

                    fun add(item: String) {
                        items.add(item)
                    }

                    fun total(): Int {
                        return items.sumOf { prices.priceOf(it) }
                    }
                }
            """.trimIndent() + "\n",
            "src/shop/PriceList.kt" to """
                package shop

                class PriceList {
                    fun priceOf(item: String): Int = item.length
                }
            """.trimIndent() + "\n",
            "db/V1__init.sql" to """
                CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
                CREATE TABLE orders (
                    id INTEGER PRIMARY KEY,
                    customer_id INTEGER REFERENCES customers(id),
                    total INTEGER
                );
            """.trimIndent() + "\n",
            "README.md" to "# Shop\nA small shop.\n",
        )
    }
}
