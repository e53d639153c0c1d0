/*
 * Builds the assistant's object graph over one data directory. All stores share one SQLite
 * database, the pricing file feeds the usage ledger, and one chat client serves the turn runner,
 * the title generator and the service. The caller gets back the chat client, the service, the
 * usage ledger and a review thread builder. `attach` must then be called once the host is up.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.KeyStore
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.sqlite.SqliteDatabase

import java.nio.file.Path

/** Composition root: builds the concrete adapters behind the assistant use cases. */
class AssistantSession(
    val chat: ChatClient,
    val service: AiClient,
    val usage: UsageLedger,
    val reviews: ReviewThreadBuilder?,
) {
    /** Forwards to the service when it is the concrete [AssistantService]. */
    fun attach(host: SessionHost, observer: SessionObserver?) {
        (service as? AssistantService)?.attach(host, observer)
    }

    /**
     * Wires the assistant graph over one data directory. An injected `providerFactory` supplies the chat client;
     * without one, a CLI chat client over the stored credentials is built.
     */
    companion object Factory {
        fun create(
            dataDir: Path,
            codeIndex: CodeIndex,
            workspaceInfo: WorkspaceInfo,
            settings: AiSettings = AiSettings.create(),
            attachments: AttachmentStore? = null,
            gitInfo: GitInfoSource? = null,
            clock: Clock = Clock.default(),
            providerFactory: ((UsageLedger) -> ChatClient)? = null,
            fileEditor: FileEditor? = null,
            sandbox: () -> Sandbox? = { null },
            demoBackend: DemoBackend? = null,
            toolFactory: (ChatClient) -> List<AgentTool> = { emptyList() },
            toolSpecs: List<AgentTool> = emptyList(),
            limits: AgentLimits = AgentLimits.defaults(),
            sessionConfigFactory: (ChatClient) -> List<SessionConfig> = { emptyList() },
        ): AssistantSession {
            // The single database opened here backs the usage ledger, the conversation store and
            // the memory repository.
            val db = SqliteDatabase.open(dataDir.resolve("app.db"), AppSchema.schema)
            val usage = UsageLedger(db, PricingTable.load(dataDir.resolve("pricing.json")), clock)
            // The keyed client exists only when no provider factory is injected.
            val keyed = when (providerFactory) {
                null -> KeyedAiClient(KeyStore(dataDir.resolve("credentials.json")), settings)
                else -> null
            }
            // `keyed` is non-null exactly when `providerFactory` is null, which is the only case
            // that reaches `!!`. The CLI client takes its environment from the keyed client and is
            // attached back to it.
            val chatClient: ChatClient = providerFactory?.invoke(usage) ?: keyed!!.let { key ->
                // The CLI runs in its own directory under the data dir.
                CliChatClient(key.settings, usage, resolveHost = true, cliCwd = dataDir.resolve("cli-sandbox"), envOf = key::env)
                    .also { key.attach(it) }
            }
            val conversationStore = ConversationStore(db)
            // One EventSink goes to both the service and the runner, so they share the same
            // per-turn broadcasts.
            val events = EventSink()
            val memories = MemoryRepository(db)
            val repoTools = toolFactory(chatClient)
            val assistantAgent = AssistantAgent(codeIndex, memories, workspaceInfo, attachments, gitInfo, fileEditor, sandbox, repoTools, toolSpecs)
            val demoAgent = demoBackend?.let { DemoAgent(codeIndex, it) }
            val agents = AgentRegistry(assistantAgent, demoAgent, sessionConfigFactory(chatClient))
            // The title generator and the conversation store are each shared by the runner and the
            // service.
            val titler = TitleGenerator(chatClient, conversationStore)
            return AssistantSession(
                chatClient,
                AssistantService(
                    chat = chatClient,
                    codeIndex = codeIndex,
                    store = conversationStore,
                    events = events,
                    runner = ChatTurnRunner(
                        chat = chatClient,
                        codeIndex = codeIndex,
                        store = conversationStore,
                        events = events,
                        usage = usage,
                        memories = memories,
                        attachments = attachments,
                        schemas = DefaultDatabaseManager(codeIndex),
                        titler = titler,
                    ),
                    usage = usage,
                    agents = agents,
                    memories = memories,
                    keyed = keyed,
                    attachments = attachments,
                    titler = titler,
                    limits = limits,
                ),
                usage,
                ReviewThreadBuilder(conversationStore),
            )
        }
    }
}
