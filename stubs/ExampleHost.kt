// The example host: stands in for the desktop app that embeds the assistant. It opens a folder and a
// data folder, builds AssistantSession over the stand-ins in stubs/, and reads typed commands from stdin,
// one per AiClient call; each result is printed as one line of JSON (help lists the commands).
package app.stubs

import app.agent.AssistantSession
import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** `[--model PORT] FOLDER DATA_FOLDER`: with --model, the stand-in model server runs in this process too. */
fun main(args: Array<String>) {
    val paths = if (args.firstOrNull() == "--model") args.drop(2) else args.toList()
    if (paths.size != 2) {
        System.err.println("usage: ExampleHostKt [--model PORT] FOLDER DATA_FOLDER")
        exitProcess(2)
    }
    if (args[0] == "--model") ModelServer(args[1].toInt()).start().also { System.err.println("[host] stand-in model at http://127.0.0.1:${it.port}/v1") }
    val folder = Path.of(paths[0]).toAbsolutePath().normalize()
    val data = Path.of(paths[1]).toAbsolutePath().normalize()
    val index = FolderIndex(folder)
    val session = AssistantSession.create(
        dataDir = data,
        codeIndex = index,
        workspaceInfo = StoredChats(data),
        attachments = GitDiffCases(folder),
        gitInfo = GitInfoStandIn(folder),
        fileEditor = index,
        sandbox = { NoSandbox },
        demoBackend = DemoStudio(),
    )
    session.attach(PlainHost(data), StderrObserver)
    System.err.println("[host] $folder is open, data in $data; type help for the commands")
    ExampleHost(session, folder).run()
    exitProcess(0)
}

private class ExampleHost(private val session: AssistantSession, private val folder: Path) {
    private val service = session.service
    private val lines = LinkedBlockingQueue<String>()
    private var lastTurn: String? = null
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

    private suspend fun command(name: String, rest: String) {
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

    /** `ask [--agent ID] [--conversation ID] [--edits] [--review BASE HEAD FILE LINE] TEXT`; a `stop` typed meanwhile stops it. */
    private suspend fun ask(rest: String) = coroutineScope {
        var text = rest
        var agent: String? = null
        var conversation: String? = null
        var edits = false
        var review: ReviewContextRequest? = null
        while (text.startsWith("--")) {
            val flag = text.substringBefore(' ')
            text = text.substringAfter(' ', "").trim()
            when (flag) {
                "--agent" -> agent = text.substringBefore(' ').also { text = text.substringAfter(' ', "").trim() }
                "--conversation" -> conversation = text.substringBefore(' ').also { text = text.substringAfter(' ', "").trim() }
                "--edits" -> edits = true
                "--review" -> text.split(' ', limit = 5).let { w ->
                    review = review(w.take(4))
                    text = w.getOrElse(4) { "" }
                }
            }
        }
        val request = ChatRequest(
            message = text,
            conversationId = conversation,
            agent = agent,
            context = if (edits || review != null) ChatContextRequest(edits = edits.takeIf { it }, review = review) else null,
        )
        val turn = service.sendChat(request).also { lastTurn = it }
        val watcher = launch {
            while (true) {
                if (lines.peek()?.trim() == "stop") {
                    lines.poll()
                    service.abortChat(turn)
                }
                delay(100)
            }
        }
        follow(turn, null)
        watcher.cancel()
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
  ask [--agent ID] [--conversation ID] [--edits] [--review BASE HEAD FILE LINE] TEXT | events [TURN] [INDEX]
  stop [TURN] | active [CONVERSATION]
  conversations | show [CONVERSATION] | delete CONVERSATION
  followups [CONVERSATION] | review-followups BASE HEAD FILE LINE [END_LINE] [SIDE] | threads BASE HEAD
  usage [DAYS] | failed [AGENT] [DAYS] | turns [AGENT] [DAYS] [--tokens] | agent [ID]
  remember TEXT | forget MEMORY_ID | quit"""
    }
}
