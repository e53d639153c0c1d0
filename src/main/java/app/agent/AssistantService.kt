/*
 * Answers questions about the open workspace by filing each question as a turn and running that
 * turn in the background, and it also serves the surrounding settings, conversation, follow-up,
 * usage, agent and memory calls. `sendChat` checks the input, then runs `startTurn` under
 * `turnLock`, which saves the user message, opens the turn's broadcast in `events` and launches
 * `runner.runTurn` on `scope`. Three maps track each turn while it runs: `runningJobs` by turn,
 * `turnByConversation` by conversation and `turnByRequest` by retry key. Each turn's completion
 * handler removes the first two entries. Clients follow the answer through `streamChatEvents` and
 * stop it through `abortChat`. `attach` must run before `listModels` can record its work in the
 * progress list and before the review caches get a disk store and appear on the caches screen.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.ModelChoice
import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message
import com.altatix.assistant.memory.Memory
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.AgentSkillResponse
import com.altatix.client.response.AgentToolResponse
import com.altatix.client.response.AgentTurnsResponse
import com.altatix.client.response.AiModelListResponse
import com.altatix.client.response.AiStatusResponse
import com.altatix.client.response.ChatAgentResponse
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.ConversationDetailResponse
import com.altatix.client.response.ConversationResponse
import com.altatix.client.response.FailedCallResponse
import com.altatix.client.response.FollowUpsResponse
import com.altatix.client.response.LocalModelsResponse
import com.altatix.client.response.MemoryResponse
import com.altatix.client.response.UsageResponse
import com.altatix.notification.Work
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Drives a conversation about the workspace the user opened: sends their
 * questions to the configured [chat] and streams back what it says. It also
 * owns the things around the chat: the saved conversations, the follow-ups,
 * the suggested questions for a review selection, the memories, the usage
 * views, and the model the user picked.
 *
 * The assistant backend wired by [AssistantSession.create].
 */
public class AssistantService(
    /** What answers. */
    private val chat: ChatClient,
    private val codeIndex: CodeIndex,
    private val store: ConversationStore,
    /** Running/closed coordination plus the live event broadcast of each turn. */
    private val events: EventSink,
    private val runner: ChatTurnRunner,
    // Pricing and usage ledger.
    public val usage: UsageLedger,
    // The assistant agent and the optional demo agent.
    private val agents: AgentRegistry,
    private val memories: MemoryRepository,
    // The keyed client over the stored key; null when a chat client was injected.
    private val keyed: KeyedAiClient? = null,
    private val attachments: AttachmentStore? = null,
    private val titler: TitleGenerator? = null,
    private val limits: AgentLimits = AgentLimits.defaults(),
) : AiClient {
    // Bounded id-to-id map in access order: least recently used entries are dropped past 256.
    private val providerOf = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean = size > 256
    }

    // Narrows each event's sequence number to Int.
    private fun withIntSequence(source: Flow<Pair<Long, ChatEvent>>): Flow<Pair<Int, ChatEvent>> =
        source.map { (sequence, event) -> sequence.toInt() to event }

    /** The jobs that are running, by turn. */
    private val runningJobs = ConcurrentHashMap<String, Job>()

    /** The turn in flight per conversation: at most one. */
    private val turnByConversation = ConcurrentHashMap<String, String>()

    /** Which turn served each request key, so a retried send is one answer. */
    private val turnByRequest = LruMap<String, String>()

    /**
     * The SupervisorJob keeps one failing turn from cancelling the scope or the other turns. Turns
     * launched here outlive the `sendChat` call that started them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The kept answers for the suggested review questions. */
    private val reviewAnswers = KeptAnswers<List<String>>(
        scope,
        MemoryPolicy(500, ANSWER_TTL),
        encode = {
            Json.mapper
                .writeValueAsBytes(it)
        },
        decode = {
            Json.mapper
                .readValue(it, Array<String>::class.java)
                .toList()
        },
    )

    /** Serializes turn start, including the per-conversation running check. */
    private val turnLock = Mutex()

    /** The app's list of background work; null until [attach]. */
    private var progressTracker: ProgressTracker? = null

    /** Takes the app's progress list and caches screen once the app is up. */
    fun attach(host: SessionHost, observer: SessionObserver?) {
        // Until this runs, `progressTracker` is null, and the `?.` calls in `listModels` record
        // nothing.
        progressTracker = host.progress
        addReviewCaches(host.caches, host.diskCaches)
    }

    // ---------------------------------------------------------------
    //  AI status and settings
    // ---------------------------------------------------------------

    override suspend fun getAiStatus(): AiStatusResponse =
        runInterruptible(Dispatchers.IO) { ResponseMapper.toStatusResponse(chat.status()) }

    override suspend fun setModelConfig(
        providerId: String,
        model: String,
        apiKey: String?,
    ): AiStatusResponse {
        // `keyed` is null when a provider factory supplied the chat client, so saving is refused
        // with AI_KEY_NOT_EDITABLE rather than ignored.
        val keys = keyed
            ?: throw AgentException(
                "AI_KEY_NOT_EDITABLE",
                "This build cannot save a key.",
            )
        return ResponseMapper.toStatusResponse(keys.save(providerId, model, apiKey))
    }

    override suspend fun updateAiSettings(
        providerId: String,
        model: String,
        apiKey: String?,
        lightModel: String?,
        enabled: Boolean?,
        thinking: String?,
    ): AiStatusResponse {
        val keys = keyed
            ?: throw AgentException(
                "AI_KEY_NOT_EDITABLE",
                "This build cannot save AI settings.",
            )
        // The local provider takes no key: AiClient's third argument is its OpenAI-compatible URL.
        val local = AiSettings.normalize(providerId) == "local"
        // For "local", `apiKey` is sent as `baseUrl` and the key is null. For every other
        // provider, it is sent as the key and `baseUrl` is null.
        return ResponseMapper.toStatusResponse(
            keys.save(providerId, model, apiKey.takeUnless { local }, lightModel, baseUrl = apiKey.takeIf { local }, enabled = enabled, thinking = thinking),
        )
    }

    override suspend fun listModels(
        providerId: String,
        useCli: Boolean,
    ): AiModelListResponse {
        // `normalize` can return null. A raw id that appears in PROVIDERS is still accepted, and
        // any other id fails with the full provider list in the message.
        val normalized = AiSettings.normalize(providerId)
            ?: providerId.takeIf { it in AiSettings.PROVIDERS }
            ?: throw AgentException(
                "AI_SETTING_INVALID",
                "The provider is one of: ${AiSettings.PROVIDERS.joinToString()}.",
            )
        if (useCli) {
            // The work item starts before the CliClient check, so a build without a CLI still
            // records this refresh as a failed item through the Throwable branch.
            val work = progressTracker?.begin(
                Work("model-catalog", "Model list refresh"),
            )
            try {
                val cli = chat as? CliClient
                    ?: throw AgentException("AI_SETTING_INVALID", "This build cannot query an installed CLI.")
                val models = runInterruptible(Dispatchers.IO) { modelsOf(cli, normalized) }
                work?.complete("")
                return models
            } catch (e: CancellationException) {
                work?.cancel()
                throw e
            } catch (e: InterruptedException) {
                work?.cancel()
                throw e
            } catch (e: Throwable) {
                work?.fail(FailureInfo.of(e))
                throw e
            }
        }
        // The key saved for this provider, else the active provider's own key.
        val apiKey = keyed?.keyFor(normalized)
            ?: chat.config().apiKey.takeIf { chat.config().provider == normalized }
        // The catalog gets a lambda for local models, which only yields entries when the chat
        // client is a CliClient.
        return runInterruptible(Dispatchers.IO) { modelsFor(normalized, apiKey) }
    }

    override suspend fun getLocalModels(providerId: String): LocalModelsResponse {
        val local = chat as? CliClient
            ?: throw AgentException("AI_KEY_NOT_EDITABLE", "This build cannot use a local model.")
        val (url, models) = runInterruptible(Dispatchers.IO) { local.localModels(providerId) }
        return LocalModelsResponse(url, models)
    }

    override suspend fun fetchAiStatus(): AiStatusResponse {
        val keys = keyed
            ?: throw AgentException(
                "AI_KEY_NOT_EDITABLE",
                "This build cannot save a key.",
            )
        return ResponseMapper.toStatusResponse(keys.status())
    }

    // ---------------------------------------------------------------
    //  Conversations
    // ---------------------------------------------------------------

    override suspend fun listConversations(): List<ConversationResponse> {
        // With no folder open, the store is not read. Conversations are listed by the workspace
        // root's path string.
        val root = codeIndex.path()?.toString() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { store.listConversations(root) }
            .map { conversationResponse(it) }
    }

    override suspend fun getConversation(id: String): ConversationDetailResponse? =
        withContext(Dispatchers.IO) {
            val conversation = store.findConversation(id) ?: return@withContext null
            var messages = store.listMessages(id)
            // A recorded turn only counts as pending while the sink still reports it running, so a
            // finished turn is treated as absent.
            val pending = turnByConversation[id]?.takeIf { events.isRunning(it) }
            val latest = messages.lastOrNull()
            // A trailing user message with nothing running means its answer was never written. An
            // error reply with the same turn id is saved one millisecond later, so a user message
            // at 1000 gets a reply at 1001. After that the transcript ends with an assistant
            // message, so the reply is written only once.
            if (pending == null && latest != null && latest.role == "user") {
                store.saveMessage(
                    Message(
                        id = latest.turnId,
                        conversationId = id,
                        turnId = latest.turnId,
                        role = "assistant",
                        content = "⚠️ This answer was interrupted before it finished " +
                            "(the app was closed or restarted). Ask again.",
                        disposition = "error",
                        createdAt = latest.createdAt + 1,
                    ),
                )
                messages = store.listMessages(id)
            }
            // `generatingTurnId` carries the pending turn id so the client can resume following
            // the answer with `streamChatEvents`.
            ConversationDetailResponse(
                conversation = conversationResponse(conversation),
                messages = messages.map { runner.toMessageResponse(it) },
                generatingTurnId = pending,
                summary = conversation.summary,
            )
        }

    override suspend fun deleteConversation(id: String) {
        // A turn still writing into this conversation is cancelled before the conversation is
        // deleted.
        turnByConversation[id]?.let { abortChat(it) }
        withContext(Dispatchers.IO) { store.deleteConversation(id) }
    }

    // ---------------------------------------------------------------
    //  Chat
    // ---------------------------------------------------------------

    override suspend fun sendChat(request: ChatRequest): String {
        // Attachments are checked before the text, so a bad attachment is reported even when the
        // message is fine.
        MediaAttachment.problem(request.attachments)?.let {
            throw AgentException("AI_BAD_ATTACHMENT", it)
        }

        // Trimmed text that is empty becomes a default prompt when media is attached. With no
        // attachments it stays empty and is rejected below.
        val text = request.message.trim()
            .ifEmpty {
                if (request.attachments.isNotEmpty()) {
                    "Please examine the attached media."
                } else {
                    ""
                }
            }
        if (text.isEmpty()) throw AgentException("AI_EMPTY_MESSAGE", "Type a question first.")
        // The limit applies to the trimmed or substituted text, so 8000 characters pass and 8001
        // fail.
        if (text.length > 8000) {
            throw AgentException("AI_MESSAGE_TOO_LONG", "That message is longer than 8000 characters.")
        }
        if (!chat.config().available) {
            throw AgentException(
                "AI_OFF",
                "AI is off. Pick a provider in the app's AI settings: a Gemini key, " +
                    "an installed Claude Code or Codex, or a local model.",
            )
        }
        val root = codeIndex.path()?.toString()
            ?: throw AgentException(
                "AI_NO_WORKSPACE",
                "Open a folder first: there is no code to answer from.",
            )

        // The lock makes the per-conversation running check and the turn registration a single
        // step. Two quick sends to one conversation cannot both pass the check. Blocking store
        // writes run on IO.
        return turnLock.withLock {
            withContext(Dispatchers.IO) {
                startTurn(request, text, root)
            }
        }
    }

    /**
     * Files the user's question, then starts answering it in the background and
     * returns at once. Everything the turn needs is fixed here, while no other
     * turn is in flight; the answer itself is delivered as it is written, through
     * [streamChatEvents].
     */
    private fun startTurn(request: ChatRequest, text: String, workspaceRoot: String): String {
        val requestKey = request.requestId
        // A retried send with the same request id gets back the earlier turn while that turn is
        // still active, and no second question is filed. Once the earlier turn is over, a retry
        // starts a new turn.
        if (requestKey != null) {
            turnByRequest[requestKey]?.let { existing ->
                if (events.isActive(existing)) return existing
            }
        }

        val now = System.currentTimeMillis()
        val agent = agents.agent(request.agent)
        // A named conversation must still exist. Without an id, a new conversation is created,
        // titled from the text and inserted at once.
        val conversation: Conversation =
            request.conversationId?.let { requested ->
                store.findConversation(requested)
                    ?: throw AgentException(
                        "AI_CONVERSATION_NOT_FOUND",
                        "That conversation no longer exists.",
                    )
            } ?: run {
                Conversation(
                    id = UUID.randomUUID().toString(),
                    workspace = workspaceRoot,
                    title = TitleGenerator.toTitle(text),
                    summary = null,
                    summaryThrough = null,
                    createdAt = now,
                    updatedAt = now,
                ).also { store.insertConversation(it) }
            }

        // Only a recorded turn that is still running blocks a new one. A stale entry is simply
        // overwritten at registration.
        turnByConversation[conversation.id]?.let { recordedTurn ->
            if (events.isRunning(recordedTurn)) {
                throw AgentException(
                    "AI_TURN_IN_PROGRESS",
                    "An answer is still being written in this conversation. " +
                        "Wait for it, or stop it.",
                )
            }
        }

        val chosen = ModelChoice(
            request.model,
            request.thinking,
        )
        // The model and thinking choice are set on the shared chat client before the turn is
        // built.
        chat.select(chosen)
        val lastMessageTime = store.latestMessageTime(conversation.id)
        // Never earlier than the previous message, so the transcript keeps the order it has.
        val createdAt = maxOf(now, (lastMessageTime ?: 0L) + 1)
        val turn = TurnRequest(
            turnId = UUID.randomUUID().toString(),
            conversationId = conversation.id,
            text = text,
            contextRequest = request.context,
            timestamp = Instant.ofEpochMilli(createdAt),
            attachments = request.attachments,
            modelChoice = chosen,
            options = agent,
        )

        val userMessageId = UUID.randomUUID().toString()
        // The user message is saved before the job exists, so the question stays in the transcript
        // even if answering never starts.
        store.saveMessage(
            Message(
                id = userMessageId,
                conversationId = conversation.id,
                turnId = turn.turnId,
                role = "user",
                content = text,
                // A turn for another agent than the primary one records that agent's id.
                context = runner.buildChatContext(request.context).let {
                    // Identity comparison is used: any agent other than the primary one gets a
                    // context object, created empty if needed, that carries its id.
                    if (agent === agents.primary) it else (it ?: ChatContextResponse()).copy(agentId = agent.id)
                },
                createdAt = createdAt,
                attachments = request.attachments,
            ),
        )
        store.touchConversation(conversation.id)

        // Open the broadcast and announce the conversation first.
        events.open(turn.turnId)
        events.publish(
            turn.turnId,
            ChatEvent(
                type = "conversation",
                turnId = turn.turnId,
                conversation = conversationResponse(conversation),
            ),
        )

        // Both maps are filled before launch, so the completion handler always has entries to
        // clear.
        turnByConversation[conversation.id] = turn.turnId
        requestKey?.let { turnByRequest[it] = turn.turnId }

        val job = scope.launch(
            CoroutineName("turn-" + turn.turnId.take(8)),
            CoroutineStart.LAZY,
        ) { runner.runTurn(turn, limits) }
        // This runs on success, failure and cancellation alike, so every turn ends with a "done"
        // event. The two-argument `remove` clears the conversation entry only if it still names
        // this turn.
        job.invokeOnCompletion { fail ->
            events.publish(turn.turnId, ChatEvent(type = "done", turnId = turn.turnId))
            runningJobs.remove(turn.turnId)
            turnByConversation.remove(conversation.id, turn.turnId)
        }
        runningJobs[turn.turnId] = job
        job.start()
        return turn.turnId
    }

    /**
     * A null index replays from the start. A turn the sink no longer holds fails with
     * AI_TURN_NOT_FOUND, and its Long sequence numbers are narrowed to Int for the client.
     */
    override fun streamChatEvents(
        turnId: String,
        fromIndex: Int?,
    ): Flow<Pair<Int, ChatEvent>> = events.stream(
        turnId,
        fromIndex ?: 0,
    )?.let { withIntSequence(it) }
        ?: throw AgentException(
            "AI_TURN_NOT_FOUND",
            "That answer is no longer available to follow. Open the conversation to see it.",
        )

    override fun isConversationActive(conversationId: String): Boolean = turnByConversation[conversationId]?.let { events.isActive(it) } == true

    /**
     * An unknown or finished turn id does nothing. Cancelling a live job triggers its completion
     * handler, which publishes "done" and clears the maps.
     */
    override fun abortChat(turnId: String) {
        runningJobs[turnId]?.cancel()
    }

    // ---------------------------------------------------------------
    //  Follow-up suggestions, the read path
    // ---------------------------------------------------------------

    /** The questions an answered turn leaves the composer offering. */
    override suspend fun getFollowUps(conversationId: String): FollowUpsResponse =
        FollowUpsResponse(
            if (chat.config().available) {
                // With AI off or no title generator, the answer is an empty list rather than an
                // error.
                titler?.suggestAfterAnswer(conversationId)?.suggestions.orEmpty()
            } else {
                emptyList()
            },
        )

    /**
     * The questions a pending review comment leaves the composer offering, read
     * back through [KeptAnswers]. Every nothing-to-read condition is an empty
     * answer rather than an error: with no reviewer, with AI off, with no file or
     * start line, with no review case on the line, or when generating fails.
     */
    override suspend fun getReviewFollowUps(request: ReviewContextRequest): FollowUpsResponse {
        val empty = FollowUpsResponse(emptyList())
        val reviewCases = attachments ?: return empty
        if (!chat.config().available) return empty
        val file = request.file ?: return empty
        val startLine = request.startLine ?: return empty
        // The lookup defaults a missing side to "head" and a missing end line to the start line.
        val side = request.side ?: "head"
        val endLine = request.endLine ?: startLine
        // The key is built from the request fields as given, joined by "|". Nulls appear as
        // "null", so base "a", head "b", file "x.kt", no side, start 10 and no end give
        // "a|b|x.kt|null|10|null".
        val key = listOf(
            request.base,
            request.head,
            file,
            request.side,
            startLine,
            request.endLine,
        ).joinToString("|")
        val reviewCase = reviewCases.findReviewCase(
            request.base,
            request.head,
            file,
            side,
            startLine,
            endLine,
        ) ?: return empty
        // The version key names the model, so an answer kept for one model is not read for another.
        val model = chat.config().lightProvider
            ?: chat.config().lightModel
            ?: chat.config().model
        val questions = try {
            val root = codeIndex.path()?.toString() ?: ""
            val version = KeptAnswers.key(ReviewQuestions.version(), reviewCase.fingerprint(), model)
            // The kept list for this key and version is returned, and the lambda generates
            // questions from the case's fingerprint when nothing is kept.
            reviewAnswers.fetch(root, key, version) {
                ReviewQuestions.generateQuestions(
                    chat,
                    reviewCase.fingerprint(),
                )
            }
        } catch (e: CancellationException) {
            // `ensureActive` rethrows when this caller was itself cancelled. A cancellation that
            // comes from the generation alone turns into an empty answer.
            coroutineContext.ensureActive()
            emptyList()
        } catch (e: Exception) {
            // Any other failure also gives an empty list, matching the no-error rule for this
            // call.
            emptyList()
        }
        return FollowUpsResponse(questions)
    }

    /**
     * Attaches the review-question disk cache, when there is one, and registers
     * the review caches for the settings caches screen: the suggested-question
     * answers and the title cache.
     */
    fun addReviewCaches(
        registry: CacheRegistry,
        diskCaches: DiskCache?,
    ) {
        if (diskCaches != null) {
            // The disk store is opened under the name "review-questions" with version 1 and a
            // 90-day expiry. When `open` returns null, the answers are kept in memory only.
            diskCaches.open(
                "review-questions",
                1,
                DiskPolicy(REVIEW_TTL),
            )?.let { disk ->
                reviewAnswers.attachDisk(disk)
                registry.register(disk)
            }
        }
        // The in-memory keep is registered whether or not a disk store was attached.
        registry.register("Review · suggested questions", reviewAnswers)
        titler?.registerTitleCache(registry)
    }

    // ---------------------------------------------------------------
    //  Usage and agents
    // ---------------------------------------------------------------

    override suspend fun getUsage(days: Int): UsageResponse =
        runInterruptible(Dispatchers.IO) {
            // The usage report is extended with the ids of all registered agents.
            buildUsage(usage, days)
                .copy(agentIds = agents.agents.map { it.id })
        }

    override suspend fun listFailedCalls(
        agentId: String,
        days: Int,
    ): List<FailedCallResponse> = runInterruptible(Dispatchers.IO) {
        failedCalls(usage, agentId, days)
    }

    override suspend fun getAgentTurns(
        agentId: String,
        days: Int,
        byTokens: Boolean,
    ): AgentTurnsResponse = runInterruptible(Dispatchers.IO) {
        agentTurns(usage, agentId, days, byTokens)
    }

    override suspend fun getChatAgent(agentId: String): ChatAgentResponse {
        val agent = agents.agent(agentId)
        // `skillOfTool` maps each tool name to the skill listing it. If two skills list one tool,
        // `toMap` keeps the later skill.
        val skillOfTool =
            agent.skills
                .flatMap { skill -> skill.tools.map { it to skill.id } }
                .toMap()
        val tools =
            agent.toolConfig.tools.map {
                AgentToolResponse(
                    id = it.name,
                    label = it.title,
                    description = it.describe(),
                    enabled = agent.isToolEnabled(it),
                    skill = skillOfTool[it.name],
                )
            }
        val skills =
            agent.skills.map { AgentSkillResponse(id = it.id, description = it.description, tools = it.tools) }
        // With nothing open there is no workspace to remember, so an agent that remembers simply has none yet.
        val path = codeIndex.path()?.toString()
        return ChatAgentResponse(
            id = agent.id,
            tools = tools,
            skills = skills,
            remembers = agent.remembers,
            memories =
                if (agent.remembers && path != null) {
                    memories.list(path).map(::toMemoryResponse)
                } else {
                    emptyList()
                },
            memoryCap = 30,
        )
    }

    // ---------------------------------------------------------------
    //  Memory
    // ---------------------------------------------------------------

    override suspend fun getMemory(text: String): MemoryResponse {
        val root = codeIndex.path()?.toString()
            ?: throw AgentException("AI_NO_WORKSPACE", "Open a folder first: a memory is about one.")
        // This stores the text as a memory written by "user" (Memory.USER) for the open workspace,
        // and returns the saved memory.
        return toMemoryResponse(memories.remember(root, text, "user"))
    }

    override suspend fun deleteMemory(id: String) {
        val root = codeIndex.path()?.toString()
            ?: throw AgentException("AI_NO_WORKSPACE", "Open a folder first: a memory is about one.")
        // The memory is removed within the open workspace's root only.
        memories.forget(root, id)
    }

    /**
     * Epoch milliseconds are rendered as an ISO-8601 instant string by `Instant.toString`.
     */
    private fun toMemoryResponse(memory: Memory): MemoryResponse =
        MemoryResponse(
            id = memory.id,
            text = memory.text,
            // Who wrote it.
            author = memory.author,
            createdAt = Instant.ofEpochMilli(memory.createdAt).toString(),
        )

    // ---------------------------------------------------------------
    //  Shaping
    // ---------------------------------------------------------------

    private fun conversationResponse(conversation: Conversation): ConversationResponse =
        ConversationResponse(
            id = conversation.id,
            title = conversation.title,
            createdAt = Instant.ofEpochMilli(conversation.createdAt).toString(),
            updatedAt = Instant.ofEpochMilli(conversation.updatedAt).toString(),
            summaryThrough =
                conversation.summaryThrough?.let {
                    // A null `summaryThrough` stays null, and any other value becomes an ISO-8601
                    // instant string.
                    Instant
                        .ofEpochMilli(
                            it,
                        ).toString()
                },
        )

    /**
     * A chat client that is not a CliClient yields no local models.
     */
    private fun localModelsOf(): Pair<String, List<String>> = (chat as? CliClient)?.localModels(null) ?: ("" to emptyList())

    private fun modelsOf(
        provider: CliClient,
        providerId: String,
    ): AiModelListResponse = ResponseMapper.toModelListResponse(provider.listModels(providerId))

    private fun modelsFor(
        providerId: String,
        apiKey: String?,
    ): AiModelListResponse = ResponseMapper.toModelListResponse(
        ModelCatalog.models(providerId, apiKey) {
            localModelsOf()
        },
    )

    companion object {
        /** How long a kept suggested-question answer stays in memory: 24 hours. */
        private val ANSWER_TTL = Duration.ofHours(24)

        /** The review-question keep's on-disk expiry: 90 days. */
        private val REVIEW_TTL = Duration.ofDays(90)
    }
}
