// The example host: stands in for the desktop app that embeds the assistant. It opens a folder and a
// data folder, builds AssistantSession over the stand-ins in stubs/, and reads typed commands from stdin,
// one per AiClient call, and a few for the host's own parts (caches, editor selection, recordings); each
// result is printed as one line of JSON (help lists the commands). A turn's events print as they come.
package app.stubs

import app.agent.AssistantAgent
import app.agent.AssistantSession
import app.agent.SessionConfig
import app.agent.ToolConfig
import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * `[--model PORT] [--read DIR]... FOLDER DATA_FOLDER`: with --model, the stand-in model server runs in this process
 * too; each --read names a folder beyond the open one that the agent may read.
 */
fun main(args: Array<String>) {
    val flags = args.toList().chunked(2).takeWhile { it.size == 2 && it[0].startsWith("--") }
    val paths = args.drop(flags.size * 2)
    if (paths.size != 2 || flags.any { it[0] != "--model" && it[0] != "--read" }) {
        System.err.println("usage: ExampleHostKt [--model PORT] [--read DIR]... FOLDER DATA_FOLDER")
        exitProcess(2)
    }
    flags.lastOrNull { it[0] == "--model" }?.let { ModelServer(it[1].toInt()).start() }
        ?.also { System.err.println("[host] stand-in model at http://127.0.0.1:${it.port}/v1") }
    val folder = Path.of(paths[0]).toAbsolutePath().normalize()
    val data = Path.of(paths[1]).toAbsolutePath().normalize()
    val index = FolderIndex(folder)
    val attachments = GitDiffCases(folder)
    val gitInfo = GitInfoStandIn(folder)
    val sandbox = ReadableFolders(flags.filter { it[0] == "--read" }.map { Path.of(it[1]).toAbsolutePath().normalize() })
    val studio = DemoStudio(folder)
    val session = AssistantSession.create(
        dataDir = data,
        codeIndex = index,
        workspaceInfo = StoredChats(data),
        attachments = attachments,
        gitInfo = gitInfo,
        fileEditor = index,
        sandbox = { sandbox },
        demoBackend = studio,
        // `ask --agent code …`: an agent over AssistantAgent's codebase tools.
        sessionConfigFactory = {
            listOf(object : SessionConfig {
                override val id = "code"
                override val toolConfig = ToolConfig(AssistantAgent.buildTools(index, attachments, gitInfo) { sandbox })
            })
        },
    )
    val host = PlainHost(data)
    session.attach(host, StderrObserver)
    System.err.println("[host] $folder is open, data in $data; type help for the commands")
    ExampleHost(session, folder, host, index, studio).run()
    exitProcess(0)
}

private class ExampleHost(
    private val session: AssistantSession,
    private val folder: Path,
    private val host: PlainHost,
    private val index: FolderIndex,
    private val studio: DemoStudio,
) {
    private val service = session.service
    private val lines = LinkedBlockingQueue<String>()
    private var lastTurn: String? = null

    @Volatile
    private var lastConversation: String? = null

    fun run() = runBlocking {
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }
        while (true) {
            var line = lines.take().trim()
            while (line.endsWith("\\") && lines.peek() != END) line = line.dropLast(1) + "\n" + lines.take().trim()
            if (line == END || line == "quit" || line == "exit") break
            if (line.isEmpty() || line.startsWith("#")) continue
            try {
                command(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (e: Exception) {
                out(mapOf("error" to ((e as? app.agent.AgentException)?.code ?: e.javaClass.simpleName), "message" to e.message))
            }
        }
    }

    private suspend fun CoroutineScope.command(name: String, rest: String) {
        val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        when (name) {
            "status" -> out(service.getAiStatus())
            "fetch-status" -> out(service.fetchAiStatus())
            "settings" -> settings(words)
            "model-config" -> out(service.setModelConfig(words[0], words.getOrElse(1) { "" }, words.getOrNull(2)))
            "models" -> out(service.listModels(words.firstOrNull { it != "--cli" } ?: "local", "--cli" in words))
            "local" -> out(service.getLocalModels(words.getOrNull(1) ?: "local"))
            "ask" -> ask(rest)
            "events" -> follow(words.getOrNull(0) ?: lastTurn.orEmpty(), words.getOrNull(1)?.toInt())
            "stop" -> (words.firstOrNull() ?: lastTurn)?.let { service.abortChat(it); out(mapOf("stopped" to it)) }
            "active" -> out(mapOf("active" to service.isConversationActive(words.firstOrNull() ?: lastConversation.orEmpty())))
            "conversations" -> out(service.listConversations())
            "show" -> out(service.getConversation(words.firstOrNull() ?: lastConversation.orEmpty()))
            "delete" -> words.first().let { service.deleteConversation(it); out(mapOf("deleted" to it)) }
            "followups" -> out(service.getFollowUps(words.firstOrNull() ?: lastConversation.orEmpty()))
            "review-followups" -> out(service.getReviewFollowUps(review(words)))
            "usage" -> out(service.getUsage(words.firstOrNull()?.toInt() ?: 30))
            "failed" -> out(service.listFailedCalls(words.getOrNull(0) ?: "assistant", words.getOrNull(1)?.toInt() ?: 30))
            "turns" -> out(service.getAgentTurns(words.getOrNull(0) ?: "assistant", words.getOrNull(1)?.toInt() ?: 30, "--tokens" in words))
            "agent" -> out(service.getChatAgent(words.firstOrNull() ?: "assistant"))
            "remember" -> out(service.getMemory(rest))
            "forget" -> words.first().let { service.deleteMemory(it); out(mapOf("forgotten" to it)) }
            "threads" -> out(session.reviews?.buildThreads(folder.toString(), words[0], words[1]))
            "caches" -> out(host.caches.names)
            "select" -> {
                index.selected = words.firstOrNull()?.let { file -> words[1].split('-').let { index.readSpan(file, it[0].toInt(), it.last().toInt()) } }
                out(mapOf("selected" to index.selected))
            }
            "recording" -> words.drop(1).let { studio.recordings[words[0]] = it; out(mapOf("recording" to words[0], "pages" to it)) }
            else -> System.err.println(HELP)
        }
    }

    /** `settings PROVIDER [model=M] [key=K | url=U for local] [light=M] [enabled=true|false] [thinking=T]`. */
    private suspend fun settings(words: List<String>) {
        val options = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
        out(
            service.updateAiSettings(
                words.first(),
                options["model"].orEmpty(),
                options["key"] ?: options["url"],
                options["light"],
                options["enabled"]?.toBoolean(),
                options["thinking"],
            ),
        )
    }

    /** `review-followups BASE HEAD FILE LINE [END_LINE] [SIDE]`. */
    private fun review(words: List<String>) =
        ReviewContextRequest(words[0], words[1], words[2], words.getOrNull(5), words[3].toInt(), words.getOrNull(4)?.toInt())

    /**
     * `ask [--agent ID] [--conversation ID] [--request-id ID] [--context JSON] [--edits] [--review BASE HEAD FILE LINE] TEXT`;
     * the turn's events print as they come while other commands are read.
     */
    private suspend fun CoroutineScope.ask(rest: String) {
        var text = rest
        var agent: String? = null
        var conversation: String? = null
        var requestId: String? = null
        var context: ChatContextRequest? = null
        while (text.startsWith("--")) {
            val flag = text.substringBefore(' ')
            text = text.substringAfter(' ', "").trim()
            when (flag) {
                "--agent" -> agent = text.substringBefore(' ').also { text = text.substringAfter(' ', "").trim() }
                "--conversation" -> conversation = text.substringBefore(' ').also { text = text.substringAfter(' ', "").trim() }
                "--request-id" -> requestId = text.substringBefore(' ').also { text = text.substringAfter(' ', "").trim() }
                "--context" -> Json.mapper.createParser(text).use { parser ->
                    context = Json.mapper.readValues(parser, ChatContextRequest::class.java).next()
                    text = text.drop(parser.currentLocation().charOffset.toInt()).trim()
                }
                "--edits" -> context = (context ?: ChatContextRequest()).copy(edits = true)
                "--review" -> text.split(' ', limit = 5).let { w ->
                    context = (context ?: ChatContextRequest()).copy(review = review(w.take(4)))
                    text = w.getOrElse(4) { "" }
                }
            }
        }
        val request = ChatRequest(message = text, conversationId = conversation, requestId = requestId, agent = agent, context = context)
        val turn = service.sendChat(request).also { lastTurn = it }
        launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { follow(turn, null) }
    }

    /** Prints the turn's events from [from] on, up to its `done`. */
    private suspend fun follow(turn: String, from: Int?) = service.streamChatEvents(turn, from)
        .transformWhile { emit(it); it.second.type != "done" }
        .collect { (_, event) ->
            event.conversation?.let { lastConversation = it.id }
            out(event)
        }

    private fun out(value: Any?) = println(Json.write(value))

    companion object {
        const val END = "\u0000end"
        const val HELP = """commands (a line ending in \ goes on on the next line):
  status | fetch-status | model-config PROVIDER MODEL [KEY]
  settings PROVIDER [model=M] [key=K | url=U] [light=M] [enabled=true|false] [thinking=T]
  models PROVIDER [--cli] | local models [PROVIDER]
  ask [--agent ID] [--conversation ID] [--request-id ID] [--context JSON] [--edits] [--review BASE HEAD FILE LINE] TEXT
    (--agent code: the codebase tools; --context: a ChatContextRequest, e.g. {"file":"src/A.kt","line":5})
  events [TURN] [INDEX] | stop [TURN] | active [CONVERSATION] (typed while a turn's events print)
  conversations | show [CONVERSATION] | delete CONVERSATION
  followups [CONVERSATION] | review-followups BASE HEAD FILE LINE [END_LINE] [SIDE] | threads BASE HEAD
  usage [DAYS] | failed [AGENT] [DAYS] | turns [AGENT] [DAYS] [--tokens] | agent [ID]
  remember TEXT | forget MEMORY_ID | caches | select [FILE START-END] | recording ID PAGE... | quit"""
    }
}
