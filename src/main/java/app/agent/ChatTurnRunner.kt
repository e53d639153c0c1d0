package app.agent

import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message
import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.response.ChatContextResponse
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.MessageResponse
import com.altatix.client.response.ToolCallResponse
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Answers one question in the background: gathers its context and the conversation's history,
 * runs the agent's turn, stores the answer with its tool calls and widgets, then brings the
 * conversation's title and rolling summary up to date. Events go out through [events].
 */
class ChatTurnRunner(
    private val chat: ChatClient,
    private val codeIndex: CodeIndex,
    private val store: ConversationStore,
    private val events: EventSink,
    private val usage: UsageLedger,
    private val memories: MemoryRepository,
    private val attachments: AttachmentStore?,
    private val schemas: SchemaSource?,
    titler: TitleGenerator,
) {
    /** Folds older messages into the conversation's rolling summary. */
    val summaryService = SummaryService(chat, store)

    val titleGenerator: TitleGenerator = titler

    suspend fun runTurn(request: TurnRequest, limits: AgentLimits) {
        val conversation = store.findConversation(request.conversationId) ?: return
        val settings = chat.aiSettings()
        val state = ChatTurnState()
        val publish: (ChatEvent) -> Unit = { events.publish(request.turnId, it.copy(turnId = request.turnId)) }
        // The messages past the summary, without this turn's question, as many as the settings carry.
        val earlier = store.listMessagesSince(conversation.id, conversation.summaryThrough)
            .filter { it.turnId != request.turnId }
            .takeLast(settings.historyMessages)
        val agent = request.options
        val skills = SkillSet()
        val found = SkillIndex(ToolEnabledCheck(agent)::isEnabled)
        val handler = ChatTurnHandler(request, state, skills, found, request.contextRequest?.review != null, publish)
        val admissions = listOf(
            EditGuard(agent.toolCatalog(), request.isEdits),
            ReviewToolGate(agent.toolCatalog(), state.markersByCallKey, LoadedToolCheck(handler)::isLoaded),
        )
        val toolContext = ToolContext("", request.conversationId, request.turnId, request.isEdits, skills, found)
        var answer = ""
        val turn = AgentTurn(chat, agent, handler, admissions, toolContext, limits) { step ->
            // The answer goes out, and is stored, with its citations checked.
            val shown = if (step.kind == "said") step.copy(text = resolve(step.text.orEmpty(), state).also { answer = it }) else step
            SessionStepForwarder(handler).onStep(shown)
        }
        val disposition = try {
            val question = questionOf(request, conversation, earlier.isNotEmpty(), state, settings.readRepoRules)
            AgentTurnCall(turn, historyOf(earlier) + question).runTurn()
            "normal"
        } catch (e: Exception) {
            // A stop can also come out as the interrupted model call's own failure.
            if (currentCoroutineContext().isActive) {
                answer = "⚠️ The answer failed: ${e.message ?: e.javaClass.simpleName}"
                publish(ChatEvent("text", message = answer))
                "error"
            } else {
                answer = "Stopped by the user before the answer was finished."
                "stopped"
            }
        }
        withContext(NonCancellable) {
            store.saveMessage(
                Message(
                    id = request.turnId,
                    conversationId = request.conversationId,
                    turnId = request.turnId,
                    role = "assistant",
                    content = answer,
                    disposition = disposition,
                    toolCalls = state.toolCalls.toList(),
                    widgets = state.widgets.toList(),
                    model = request.modelChoice.model ?: chat.config().model,
                    // Never before the question, so the transcript keeps its order.
                    createdAt = maxOf(usage.clock.now().toEpochMilli(), request.timestamp.toEpochMilli() + 1),
                ),
            )
        }
        currentCoroutineContext().ensureActive()
        coroutineScope {
            QuietTitleUpdate(this@ChatTurnRunner, request).run(this)
            QuietSummaryUpdate(this@ChatTurnRunner, request).run(this)
        }
    }

    /** What a question was asked about, as stored with it. */
    fun buildChatContext(context: ChatContextRequest?): ChatContextResponse? =
        context?.let { ChatContextResponse(it.view, it.file, it.line, it.symbolId, it.review) }

    fun toMessageResponse(message: Message): MessageResponse =
        MessageResponse(
            id = message.id,
            turnId = message.turnId,
            role = message.role,
            content = message.content,
            disposition = message.disposition,
            toolCalls = message.toolCalls,
            widgets = message.widgets,
            context = message.context,
            model = message.model,
            createdAt = Instant.ofEpochMilli(message.createdAt).toString(),
            attachments = message.attachments,
            citations = CitationFormatter.buildCitations(message.content, message.toolCalls),
        )

    /**
     * Searches the folder for the code-like words of the question (names with a capital inside,
     * an underscore or a dot) before the model starts, and keeps the result as the turn's first
     * source. Null when the agent has no grep, or the question names nothing it finds.
     */
    suspend fun TurnRequest.prefetchSearch(state: ChatTurnState): String? {
        val grep = options.toolCatalog().find("grep")?.takeIf { options.isToolEnabled(it) } ?: return null
        val words = codeWord.findAll(text).flatMap { it.value.split('.') }.filter { it.length > 3 }.distinct().take(3).toList()
        if (words.isEmpty()) return null
        val args = Json.mapper.createObjectNode().put("pattern", words.joinToString("|"))
        val arguments = Json.mapper.writeValueAsString(args)
        val outcome = try {
            grep.execute(args, ToolContext("prefetch", conversationId, turnId, isEdits))
        } catch (e: ToolException) {
            return null
        }
        if (outcome.locations.isEmpty()) return null
        state.sourceCount += 1
        val marker = CitationFormatter.citationLabel(state.sourceCount)
        state.toolCalls.add(
            ToolCallResponse(
                id = "prefetch",
                name = grep.name,
                title = grep.title,
                input = arguments,
                output = outcome.text,
                isSuccessful = true,
                summary = outcome.summary,
                sourceId = marker,
                locations = outcome.locations,
            ),
        )
        state.codeLocations.addAll(outcome.locations)
        state.markersByCallKey[CacheKeys.key(grep.name, arguments)] = marker
        return "[$marker] Source: ${grep.title} for $arguments. Cite facts from it as [$marker].\n${outcome.text}"
    }

    /** The question as the model reads it: its context, the repository's rules, the text and the pictures. */
    private suspend fun questionOf(
        request: TurnRequest,
        conversation: Conversation,
        withHistory: Boolean,
        state: ChatTurnState,
        readRules: Boolean,
    ): UserMessage {
        val context = ContextBuilder.create(codeIndex, schemas, attachments, memories) {
            PrefetchSearchCall(this, request, state).prefetch(it).orEmpty()
        }.buildContext(TurnContext(request, conversation, withHistory), null) { state.codeLocations.addAll(it) }
        val rules = coroutineScope {
            RepositoryRulesLoader(readRules, codeIndex.path(), conversation).load(this)
        }
        return UserMessage.from(
            listOf<Content>(TextContent.from(listOfNotNull(context, rules, request.text).joinToString("\n\n"))) +
                request.attachments.map { ImageContent.from(it.data, it.mimeType) },
        )
    }

    /** Earlier messages as the model reads them: long ones cut, earlier tool results condensed but the last answer's. */
    private fun historyOf(messages: List<Message>): List<ChatMessage> {
        val lastAnswer = messages.lastOrNull { it.role == Message.ASSISTANT }
        return messages.mapNotNull { message ->
            if (message.role == Message.USER) {
                UserMessage.from(MessageFormatter.truncateMessage(message.content))
            } else {
                val results = message.toolCalls.map { ToolResultFormatter.format(it, keepFull = message === lastAnswer) }
                (results + MessageFormatter.truncateMessage(message.content)).filter { it.isNotBlank() }
                    .takeIf { it.isNotEmpty() }
                    ?.let { AiMessage.from(it.joinToString("\n\n")) }
            }
        }
    }

    private suspend fun resolve(text: String, state: ChatTurnState): String {
        var files: Set<String>? = null
        return CitationFormatter.resolveCitations(
            text,
            state.toolCalls,
            state.codeLocations,
            verifyLine = { file, start, end -> codeIndex.readSpan(file, start, end)?.text?.isNotBlank() == true },
            verifyFile = { file -> file in (files ?: codeIndex.loadTree().files.toSet().also { files = it }) },
        )
    }

    private companion object {
        /** A name as code spells it: with a capital after its first letter, an underscore or a dot inside. */
        val codeWord = Regex("""\b[A-Za-z_][A-Za-z0-9_]*(?:[A-Z_.][A-Za-z0-9_]+)+\b""")
    }
}
