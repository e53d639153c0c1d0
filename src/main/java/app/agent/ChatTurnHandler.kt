package app.agent

import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionStep
import com.altatix.ai.turn.TurnCall
import com.altatix.ai.turn.TurnStep
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage

/**
 * The per-turn decisions for this agent: which tools are loaded, what its model sees after each
 * step, how a finished step becomes an event, and how a tool result becomes the next turn's input.
 */
class ChatTurnHandler(
    private val request: TurnRequest,
    private val state: ChatTurnState,
    private val skillSet: SkillSet,
    private val skillIndex: SkillIndex,
    private val strictMode: Boolean,
    private val eventSink: (ChatEvent) -> Unit,
) : TurnHandler {
    private val runtime = request.options
    private val tracker = RepeatedCallGuard()
    private var pendingNote: String? = null

    /**
     * The tools this step may use.
     */
    @Volatile
    private var loadedNames: Set<String> = emptySet()

    fun isLoaded(name: String): Boolean = name in loadedNames

    override suspend fun prepareStep(step: TurnStep): TurnPlan {
        eventSink(
            ChatEvent(
                "status",
                message =
                    if (step.round == 0) {
                        "Thinking…"
                    } else {
                        "Reading the results…"
                    },
            ),
        )
        // The skills asked for so far.
        val skills = skillSet.requestedSkills()
        val tools = runtime.toolsForStep(skills, request.isEdits, skillIndex.foundNames(), request.contextRequest)
        // Strict-blocked names are removed even when toolsForStep returns them, so they never
        // reach the plan or loadedNames.
        val visible =
            tools.filter { spec ->
                !(strictMode && spec.name in runtime.strictBlockedNames())
            }
        // isLoaded reflects only the most recently prepared step.
        loadedNames = visible.map { it.name }.toSet()
        // The note is handed over once: it goes into this step's plan and is cleared, so the next
        // step gets it only if captureNote sets a new one.
        val note = pendingNote?.also { pendingNote = null }
        return TurnPlan(
            system = "Answer plainly and briefly, with a light, dry sense of humour.",
            tools = visible,
            injectedMessages = listOfNotNull(note?.let(AgentPrompts::createRuntimeNote)),
        )
    }

    /**
     * Work counts as outstanding only once the repeat guard's limit is reached.
     */
    override fun hasOutstandingWork(): Boolean = tracker.limitReached

    override fun captureNote(calls: List<TurnCall>) {
        // Every call of the batch is passed to the tracker, and only the first note is kept.
        pendingNote = calls.mapNotNull { tracker.recordCall(it.name, it.arguments) }.firstOrNull()
    }

    /**
     * Gathers the facts already read into the last message, so the closing turn can answer from
     * them.
     */
    override suspend fun buildFinalMessages(messages: List<ChatMessage>): List<ChatMessage>? {
        // Only fresh, successful source reads carry a sourceId, so only they are gathered, and
        // blank outputs are skipped.
        val facts = state.toolCalls.filter { it.sourceId != null && it.isSuccessful == true && !it.output.isNullOrBlank() }
        if (facts.isEmpty()) return null
        // With no cited facts, or a last message that is not from the user, null is returned and
        // the message list is left unchanged.
        val last = messages.last() as? UserMessage ?: return null
        fun textOf(content: TextContent): CharSequence = content.text()
        val body =
            buildString {
                append(last.contents().filterIsInstance<TextContent>().joinToString("\n", transform = ::textOf)).append('\n')
                append('\n')
                append(
                    "(Note from the app's runtime, not the user: you have used all your steps, " +
                        "and no tools are available now. Below is everything you read for this " +
                        "question. Answer the user's question from it, citing the markers. Say " +
                        "what is still not established. Do not claim anything it does not show.)",
                ).append('\n')
                facts.forEach { fact ->
                    append('\n')
                    append("[${fact.sourceId}] ${fact.title} ${fact.input}").append('\n')
                    append(ContentTrimmer.trim(fact.output.orEmpty(), "tool:${fact.title}")).append('\n')
                }
            }
        eventSink(ChatEvent("status", message = "Writing the answer…"))
        // Only the last message is replaced. All its text parts are merged into one text part
        // placed first, and its non-text parts follow in their order.
        return messages.dropLast(1) +
            UserMessage.from(
                listOf<Content>(TextContent.from(body)) + last.contents().filterNot { it is TextContent },
            )
    }

    fun onSessionStep(step: SessionStep) {
        when (step.kind) {
            "said" -> eventSink(ChatEvent("text", message = step.text))
            "tool" ->
                eventSink(
                    ChatEvent(
                        "tool_call_started",
                        toolCall = buildToolResponse(step.id ?: "", step.tool ?: "", step.text),
                    ),
                )
        }
    }

    override suspend fun onToolResult(
        call: TurnCall,
        result: ToolResult,
        fresh: Boolean,
    ): String {
        val spec = runtime.toolCatalog().find(call.name)
        val succeeded = result.status == ToolStatus.SUCCESS
        // A fresh call of a tool that invalidates earlier reads drops the remembered sources, unless it did not run.
        if (fresh && spec != null && ToolKinds.clearsSources(spec) &&
            result.status != ToolStatus.REFUSED && result.status != ToolStatus.FAILED
        ) {
            // Only the remembered markers are dropped. The source count is not reset, so later reads
            // keep counting on, e.g. a fourth source read after a clear still gets citationLabel(4).
            state.markersByCallKey.clear()
        }
        // Only a fresh, successful read of a source gets a citation marker.
        val marker =
            if (fresh && succeeded && spec != null && ToolKinds.isSource(spec)) {
                // The count goes up before the marker is made, so the first source read gets
                // citationLabel(1).
                state.sourceCount += 1
                CitationFormatter.citationLabel(state.sourceCount)
            } else {
                null
            }
        val prefix = markerPrefix(marker, spec?.title ?: call.name)

        val entry = buildToolResponse(call.id, call.name, call.arguments)

        val finalEntry =
            entry.copy(
                output = result.text,
                isSuccessful = succeeded,
                summary = result.outputs.firstOrNull { it.kind == "summary" }?.value as? String
                    ?: result.summary,
                sourceId = marker,
                // A failed read covers no code.
                locations = if (succeeded) {
                    (result.outputs.firstOrNull { it.kind == "locations" }?.value as? List<*>)
                        .orEmpty()
                        .filterIsInstance<CodeLocation>()
                } else {
                    emptyList()
                },
            )
        if (marker != null) {
            // The marker is keyed by tool name and arguments, so the same read maps back to its
            // marker.
            state.markersByCallKey[CacheKeys.forCall(call.name, call.arguments)] = marker
        }
        state.toolCalls.add(finalEntry)
        state.codeLocations.addAll(finalEntry.locations)
        eventSink(ChatEvent("tool_call_completed", toolCall = finalEntry))
        (result.outputs.firstOrNull { it.kind == "card" }?.value as? WidgetResponse)?.let { widget ->
            state.widgets.add(widget)
            // Only the first "card" output becomes a widget.
            eventSink(ChatEvent("widget", widgetResponse = widget))
        }
        // The model sees the citation prefix, while the stored entry and the emitted event hold
        // result.text without it.
        return prefix + result.text
    }

    override fun unknownToolResult(
        call: TurnCall,
        names: List<String>,
    ): ToolResult {
        // Without a tool search, the model is offered the given names instead.
        val next =
            if (runtime.toolSearch() == null) {
                "use one of: ${names.joinToString()}."
            } else {
                "use one of the tools you were given, or call search_tools with what you need to find another."
            }
        return ToolResult.error("There is no tool named ${call.name}.\nNext: $next")
    }

    override fun invalidArgumentsResult(call: TurnCall) = ToolResult.error("The arguments were not valid JSON.\nNext: call ${call.name} again with a JSON object.")

    override fun notLoadedResult(call: TurnCall): ToolResult {
        val skill = runtime.skills.firstOrNull { call.name in it.tools }

        val loaded = skillSet.requestedSkills()
        val strictBlocks = strictMode && call.name in runtime.strictBlockedNames()
        val loadedNow =
            runtime.toolSearch() != null &&
                !strictBlocks &&
                call.name !in runtime.baseToolNames(request.contextRequest) &&
                runtime.skillTools(loaded, request.isEdits).any { it.name == call.name }

        val next =
            when {
                // The order matters. An unrequested skill is reported before search advice, and
                // the last branch covers tools, not strict-blocked, whose skill is requested or
                // that have been found but are still outside this step.
                skill != null && skill.id !in loaded -> {
                    "call request_skills with \"${skill.id}\" first, then call it in the step after."
                }
                loadedNow && !skillIndex.foundNames().contains(call.name) -> {
                    "call search_tools with \"${call.name}\" first, then call it in the step after."
                }
                strictBlocks || skill == null && !loadedNow -> "go on with the tools you were given."
                else -> "it is available from your next step; call it then."
            }
        return ToolResult(
            text = "${call.name} is not loaded for this step, so it was not run.\nNext: $next",
            status = ToolStatus.REFUSED,
            outputs = listOf(ToolOutput("summary", "Not loaded")),
        )
    }

    private fun markerPrefix(
        marker: String?,
        title: String,
    ): String = if (marker == null) "" else "[$marker] Source: $title. Cite facts from it as [$marker].\n\n"

    private fun buildToolResponse(
        id: String,
        name: String,
        args: String?,
    ): ToolCallResponse {
        val spec = runtime.toolCatalog().find(name)
        return ToolCallResponse(
            id = id,
            name = name,
            title = spec?.title ?: if (name == "unreadable_tool_call") "A tool call that could not be read" else name,
            input = args,
        )
    }

}
