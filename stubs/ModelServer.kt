// Stand-in for the chat model server: a plain OpenAI-compatible chat-completions endpoint on
// 127.0.0.1, so that the project's local provider has a model to talk to. It makes the tool calls
// that the last question spells out, one per line `call <tool> <json arguments>`, and otherwise
// answers from the messages it was sent (titles, follow-ups and review questions from the words it was
// sent). Not a model: it reasons about nothing.
package app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.net.InetAddress
import java.net.InetSocketAddress

class ModelServer(port: Int) {
    private val mapper = JsonMapper.builder().build()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var calls = 0

    val port: Int get() = server.address.port

    init {
        // Requests are not checked for an API key, unlike the OpenAI API, which answers 401 when
        // the Authorization header is missing or wrong.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removeSuffix("/")
            when {
                // Any method on a path ending in /models gets the same one-model list, whatever
                // the request asks.
                path.endsWith("/models") -> reply(exchange, models())
                // The reply is always one plain JSON object. A request's stream flag is ignored,
                // whereas OpenAI then sends server-sent events. The n, temperature, max_tokens and
                // tool_choice fields are ignored too, so there is always a single choice.
                path.endsWith("/chat/completions") && exchange.requestMethod == "POST" ->
                    reply(exchange, complete(mapper.readTree(exchange.requestBody.readAllBytes())))
                else -> exchange.sendResponseHeaders(404, -1).also { exchange.close() }
            }
        }
    }

    fun start(): ModelServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, body: JsonNode) {
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun models(): JsonNode = mapper.createObjectNode().apply {
        put("object", "list")
        putArray("data").addObject().put("id", MODEL).put("object", "model").put("owned_by", "stand-in")
    }

    private fun complete(request: JsonNode): JsonNode {
        val messages = request.path("messages").values().toList()
        val offered = request.path("tools").values().map { it.path("function").path("name").asString() }.toSet()
        // The question is the last one that spells out calls; notes the turn adds later are no question.
        val answered = messages.indexOfLast { it.path("role").asString() == "assistant" && !it.has("tool_calls") }
        val users = messages.indices.filter { it > answered && messages[it].path("role").asString() == "user" }
        val lastUser = users.lastOrNull { CALL.containsMatchIn(textOf(messages[it])) } ?: users.lastOrNull() ?: -1
        val question = messages.getOrNull(lastUser)?.let(::textOf).orEmpty()
        val system = messages.filter { it.path("role").asString() == "system" }.joinToString("\n", transform = ::textOf)
        val results = messages.drop(lastUser + 1).filter { it.path("role").asString() == "tool" }
        val wanted = CALL.findAll(question).map { it.groupValues[1] to it.groupValues[2].trim() }.toList()
        val message = mapper.createObjectNode().put("role", "assistant")
        val next = wanted.getOrNull(results.size)
        // Title and follow-up requests carry the exchange as "USER: … ASSISTANT: …": words come from the question.
        val asked = question.substringAfter("USER: ").substringBefore("\n\nASSISTANT:").lines()
            .filterNot { CALL.matches(it) }.joinToString("\n")
        val chore = when {
            "TITLE:" in system -> "TITLE: ${titleOf(asked)}\n" + suggestionsOf(asked)
            "Title this conversation" in system -> titleOf(asked)
            "suggest what a developer might ask next" in system -> suggestionsOf(asked)
            // A review-question request sends the case's diff: the questions name words of its changed lines.
            "questions a code reviewer would ask" in system -> suggestionsOf(question.lines().filter { CHANGED.containsMatchIn(it) }.joinToString("\n"), REVIEW)
            else -> null
        }
        if (chore == null && next != null && next.first in offered) {
            message.putNull("content")
            message.putArray("tool_calls").addObject().apply {
                put("id", "call_${++calls}")
                put("type", "function")
                putObject("function").put("name", next.first).put("arguments", next.second.ifBlank { "{}" })
            }
        } else {
            val text = when {
                chore != null -> chore
                results.isNotEmpty() -> quoteResults(messages, results) +
                    (next?.let { "\nTool ${it.first} is not offered." } ?: "")
                next != null -> "Tool ${next.first} is not offered."
                else -> answerOf(question, system)
            }
            message.put("content", text)
        }
        val promptChars = messages.sumOf { textOf(it).length }
        return mapper.createObjectNode().apply {
            put("id", "chatcmpl-${++calls}")
            put("object", "chat.completion")
            put("created", System.currentTimeMillis() / 1000)
            put("model", request.path("model").asString(MODEL))
            putArray("choices").addObject().apply {
                put("index", 0)
                set("message", message)
                put("finish_reason", if (message.has("tool_calls")) "tool_calls" else "stop")
            }
            putObject("usage").apply {
                // Token counts are a quarter of the characters plus one, not counts from a
                // tokenizer as OpenAI reports them.
                put("prompt_tokens", promptChars / 4 + 1)
                put("completion_tokens", textOf(message).length / 4 + 1)
                put("total_tokens", promptChars / 4 + textOf(message).length / 4 + 2)
            }
        }
    }

    /** What each tool returned, quoted, with the citation marker the result carries. */
    private fun quoteResults(messages: List<JsonNode>, results: List<JsonNode>): String {
        val names = messages.flatMap { it.path("tool_calls").values() }
            .associate { it.path("id").asString() to it.path("function").path("name").asString() }
        return results.joinToString("\n") { result ->
            val text = textOf(result)
            val marker = SOURCE.find(text)?.let { " [${it.groupValues[1]}]" } ?: ""
            "${names[result.path("tool_call_id").asString()] ?: "tool"} returned: ${text.take(400).trim()}$marker"
        }
    }

    private fun answerOf(question: String, system: String): String {
        val asked = question.lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
        return "You asked: ${asked.take(300)}\nI was given ${system.length + question.length} characters of context."
    }

    private fun wordsOf(text: String) =
        WORD.findAll(text).map { it.value }.filter { it.length > 3 && it.lowercase() !in STOP }.distinct().toList()

    private fun titleOf(question: String) =
        wordsOf(question).take(5).joinToString(" ").ifBlank { "Conversation" }.replaceFirstChar { it.uppercase() }

    private fun suggestionsOf(question: String, forms: List<String> = FOLLOW_UPS): String {
        val words = wordsOf(question).ifEmpty { return "NONE" }
        return forms.mapIndexed { i, form -> form.format(words[i % words.size]) }.joinToString("\n")
    }

    private fun textOf(node: JsonNode): String {
        val content = node.path("content")
        return if (content.isArray) content.values().joinToString("\n") { it.path("text").asString("") } else content.asString("")
    }

    companion object {
        const val MODEL = "stand-in-model"
        private val CALL = Regex("""(?m)^[ \t]*call[ \t]+([A-Za-z0-9_]+)[ \t]*(.*)$""")
        private val SOURCE = Regex("""\b(S\d+)\b""")
        private val WORD = Regex("""[A-Za-z_][A-Za-z0-9_.]*""")
        private val FOLLOW_UPS = listOf("Who calls %s?", "Where is %s defined?", "What happens when %s fails?", "Walk through %s with an example")
        private val REVIEW = listOf("Why did %s change here?", "What breaks if %s is wrong?", "Which test covers %s now?")
        private val CHANGED = Regex("""^(?!\+\+\+ |--- )[+-]""")
        private val STOP = setOf("what", "does", "this", "that", "with", "from", "have", "call", "about", "which", "where", "when", "there")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ModelServer(args.firstOrNull()?.toInt() ?: 0).start()
            println("stand-in model at http://127.0.0.1:${server.port}/v1 (model $MODEL)")
        }
    }
}
