/*
 * Sends chat requests to the provider picked from the live settings and the selected choice,
 * either through a cached OpenAI-compatible model or by running the provider's command-line tool
 * and parsing its JSON output into a ChatResponse. chat picks the provider and model. call wraps
 * the dispatch with timing and writes one ledger entry. runCli builds the command, feeds the
 * prompt on stdin and hands stdout to claudeReply or codexReply. settings and choice are volatile
 * and read per call. status, config and entry judge readiness through the same key, URL and PATH
 * lookups.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ModelChoice
import com.altatix.ai.provider.ModelList
import com.altatix.ai.usage.ModelCall
import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiTokenUsage
import dev.langchain4j.model.output.FinishReason
import tools.jackson.databind.JsonNode
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * The chat client over the person's [settings]: `gemini` and `local` through the OpenAI-compatible client,
 * `claude` and `codex` through their installed CLI (looked up on PATH when [resolveHost]), run in its
 * non-interactive mode in [cliCwd] with [envOf]'s environment. The CLI answers in text; it runs none of the
 * app's tools. Every call is recorded in the [ledger].
 */
class CliChatClient(
    @Volatile var settings: AiSettings,
    private val ledger: UsageLedger,
    private val resolveHost: Boolean,
    private val cliCwd: Path,
    private val envOf: (String) -> Map<String, String>,
) : ChatClient, CliClient {
    /**
     * Set only by select and null in both fields until then. Its model is used after the light
     * model and before the settings' model, and its thinking overrides the settings' thinking for
     * every purpose.
     */
    @Volatile
    private var choice = ModelChoice(null, null)

    /**
     * Keyed by URL, key, model name and thinking, so a change to any of them builds a new client
     * while repeat calls reuse one; entries are never removed.
     */
    private val openAiModels = ConcurrentHashMap<List<String?>, OpenAiChatModel>()

    /** Side tasks use the light provider and model when the settings name them. */
    override fun chat(purpose: String, request: ChatRequest, turnId: String?, agent: String): ChatResponse {
        // Settings are read once, so provider, model and thinking come from one snapshot even if
        // another thread swaps the settings mid-call.
        val s = settings
        // Example: purpose "title" with lightProvider null and lightModel "m" goes to the main
        // provider with model "m". With neither set, it resolves like any other purpose.
        val light = purpose in LIGHT_PURPOSES
        val provider = (if (light) s.lightProvider else null) ?: s.provider
            ?: throw ClientException("AI is off: pick a provider in the AI settings.")
        // The light model applies even when the light provider is unset, so it is sent to the main
        // provider.
        val model = (if (light) s.lightModel else null) ?: choice.model ?: s.model
        return call(purpose, provider, model, choice.thinking ?: s.thinking, request, turnId, agent)
    }

    override fun status(): AiStatus {
        val s = settings
        val id = s.provider
        // A key counts as saved when envOf's environment for the provider holds the catalog's
        // keyVariable. A CLI provider without one reports "cli", and the hint shows the key's last
        // four characters.
        val key = id?.let(::keyOf)
        return AiStatus(
            available = config().available,
            provider = id?.let { ProviderCatalog.info(it).label },
            model = s.model,
            keySource = if (key != null) "saved" else if (id != null && ProviderCatalog.info(id).kind == "cli") "cli" else null,
            priced = ProviderCatalog.isUnmetered(id) || s.model in ledger.config().prices,
            lightModel = s.lightModel,
            keyHint = key?.let { "…" + it.takeLast(4) },
            keySaved = key != null,
            keyEditable = false,
            thinking = s.thinking,
            providerId = id,
            providers = AiSettings.PROVIDERS.map(::entry),
            endpoint = id?.let(::baseUrlOf),
            unmetered = ProviderCatalog.isUnmetered(id),
            readRepoRules = s.readRepoRules,
            lightProvider = s.lightProvider,
        )
    }

    /**
     * Available needs AI enabled and the provider ready: a key for "key" providers, a found
     * executable for "cli", and a base URL otherwise.
     */
    override fun config(): ChatClient.Config {
        val s = settings
        val available = s.enabled && s.provider?.let(::isReady) == true
        return ChatClient.Config(available, s.provider, s.model, s.lightProvider, s.lightModel, s.provider?.let(::keyOf))
    }

    override fun select(choice: ModelChoice) {
        this.choice = choice
    }

    override fun aiSettings(): AiSettings = settings

    /** A CLI is asked for its models in a call of its own; another provider's server lists them. */
    override fun listModels(providerId: String): ModelList {
        // A CLI is sent MODELS_PROMPT through call, so the query is recorded in the ledger under
        // purpose "models" with no model or thinking. Each trimmed, non-blank line of its reply
        // becomes one id.
        val cli = ProviderCatalog.info(providerId).kind == "cli"
        val ids = if (cli) {
            val request = ChatRequest.builder().messages(UserMessage.from(MODELS_PROMPT)).build()
            call("models", providerId, null, null, request, null, "assistant").aiMessage().text().orEmpty()
                .lines().map { it.trim() }.filter { it.isNotEmpty() }
        } else {
            localModels(providerId).second
        }
        // Stamped with today's local date, and each id doubles as its own display name.
        return ModelList(providerId, if (cli) "cli" else "server", LocalDate.now().toString(), null, ids.map { ModelList.Model(it, it) })
    }

    override fun localModels(providerId: String?): Pair<String, List<String>> {
        // Null means "local". Without a base URL (a blank local URL, or none in the catalog) it
        // returns an empty URL and list and contacts nothing.
        val id = providerId ?: "local"
        val url = baseUrlOf(id) ?: return "" to emptyList()
        return url to ModelCatalog.serverModels(url, keyOf(id))
    }

    /** One call to [provider], recorded in the ledger whether it answers or fails. */
    private fun call(
        purpose: String,
        provider: String,
        model: String?,
        thinking: String?,
        request: ChatRequest,
        turnId: String?,
        agent: String,
    ): ChatResponse {
        val started = System.nanoTime()
        // 1-based position of this call among the turn's recorded calls: two earlier calls give
        // round 3. Null outside a turn.
        val round = turnId?.let { ledger.callsInTurn(it).size + 1 }
        // Called once on success and once on failure, so each call leaves exactly one ledger
        // entry. The model is stored as "provider/name", with name falling back to the response's
        // model and then "default". Cost is priced on the bare name and is zero for unmetered
        // providers. failureLog is the exception and each of its causes, one per line.
        fun record(response: ChatResponse?, error: Exception?) {
            val usage = response?.tokenUsage()
            val input = usage?.inputTokenCount()?.toLong() ?: 0L
            val output = usage?.outputTokenCount()?.toLong() ?: 0L
            val name = model ?: response?.modelName() ?: "default"
            ledger.record(
                ModelCall(
                    at = ledger.clock.now(), purpose = purpose, provider = provider, model = "$provider/$name",
                    thinking = thinking, inputTokens = input,
                    cachedTokens = ((usage as? OpenAiTokenUsage)?.inputTokensDetails()?.cachedTokens() ?: 0).toLong(),
                    outputTokens = output,
                    costUsd = if (ProviderCatalog.isUnmetered(provider)) 0.0 else ledger.config().costOf(name, input, output),
                    latencyMs = (System.nanoTime() - started) / 1_000_000, ok = error == null,
                    failure = error?.javaClass?.simpleName,
                    failureLog = error?.let { e -> generateSequence<Throwable>(e) { it.cause }.joinToString("\n") },
                    turnId = turnId, round = round, agent = agent, sent = sentOf(request),
                ),
            )
        }
        // Failures are recorded before rethrowing. A ClientException passes through unchanged;
        // anything else is wrapped with the provider's label and message.
        val response = try {
            if (ProviderCatalog.info(provider).kind == "cli") runCli(provider, model, thinking, request) else openAi(provider, model, thinking).chat(request)
        } catch (e: Exception) {
            record(null, e)
            throw e as? ClientException ?: ClientException("${ProviderCatalog.info(provider).label} failed: ${e.message ?: e}", e)
        }
        record(response, null)
        return response
    }

    private fun openAi(provider: String, model: String?, thinking: String?): OpenAiChatModel {
        // OpenAI-compatible calls need both a base URL and an explicit model name; there is no
        // default model.
        val url = baseUrlOf(provider) ?: throw ClientException("Set the local server's URL in the AI settings.")
        val name = model ?: throw ClientException("Pick a ${ProviderCatalog.info(provider).label} model in the AI settings.")
        val key = keyOf(provider)
        return openAiModels.getOrPut(listOf(url, key, name, thinking)) {
            OpenAiChatModel.builder().baseUrl(url).apiKey(key).modelName(name).reasoningEffort(thinking).build()
        }
    }

    /** Runs the CLI once with the request as its prompt on stdin, and reads its JSON answer. */
    private fun runCli(provider: String, model: String?, thinking: String?, request: ChatRequest): ChatResponse {
        val info = ProviderCatalog.info(provider)
        val host = hostOf(info) ?: throw ClientException("${info.label} is not installed: `${info.command}` was not found on PATH.")
        // Claude gets "-p --output-format json" plus "--model". Any other CLI gets exec flags with
        // a read-only sandbox, "-m", and thinking as "-c model_reasoning_effort=…", ending in "-"
        // to read stdin. Example: model "x" and thinking "high" add "-m x -c
        // model_reasoning_effort=high -". Claude ignores thinking.
        val command = if (provider == "claude") {
            listOf(host, "-p", "--output-format", "json") + model.flag("--model")
        } else {
            listOf(host, "exec", "--json", "--skip-git-repo-check", "--sandbox", "read-only") + model.flag("-m") +
                thinking?.let { "model_reasoning_effort=$it" }.flag("-c") + "-"
        }
        // The working directory must exist before the process starts in it.
        Files.createDirectories(cliCwd)
        // The provider's variables are added on top of the inherited environment.
        val process = ProcessBuilder(command).directory(cliCwd.toFile()).apply { environment().putAll(envOf(provider)) }.start()
        try {
            // Stderr is drained on another thread, so the child cannot stall on a full stderr pipe
            // while stdout is read here.
            val errors = CompletableFuture.supplyAsync { String(process.errorStream.readAllBytes()) }
            // Closing stdin marks the end of the prompt; without it the CLI would keep waiting for
            // input.
            process.outputStream.use { it.write(promptOf(request).toByteArray()) }
            // Stdout is read to its end before waitFor, so a large answer cannot block the child.
            val out = String(process.inputStream.readAllBytes())
            val code = process.waitFor()
            // A non-zero exit fails with at most 2000 characters of stderr.
            if (code != 0) throw ClientException("${info.command} exited with $code: ${errors.get().trim().take(2000)}")
            return if (provider == "claude") claudeReply(out) else codexReply(out)
        } finally {
            // Runs even when writing or parsing throws, so the child process does not outlive the
            // call.
            process.destroy()
        }
    }

    /** Claude Code's `--output-format json` result object. */
    private fun claudeReply(out: String): ChatResponse {
        // If is_error is set, the result text becomes the exception message.
        val json = Json.mapper.readTree(out)
        if (json.path("is_error").asBoolean(false)) throw ClientException("Claude Code: " + json.path("result").asString(""))
        val usage = json.path("usage")
        val cached = usage.path("cache_read_input_tokens").asInt(0)
        // Input counts fresh, cache-read and cache-created tokens together, with missing fields as
        // 0. Example: 10 + 900 + 50 gives 960 input, of which 900 are cached.
        val input = usage.path("input_tokens").asInt(0) + cached + usage.path("cache_creation_input_tokens").asInt(0)
        return reply(json.path("result").asString(""), input, cached, usage.path("output_tokens").asInt(0))
    }

    /** Codex's `exec --json` events, one per line: the last agent message and the turn's usage. */
    private fun codexReply(out: String): ChatResponse {
        // Only lines starting with "{" are parsed as events; other output lines are skipped.
        val events = out.lines().filter { it.startsWith("{") }.map { Json.mapper.readTree(it) }
        fun last(type: String): JsonNode? = events.lastOrNull { it.path("type").asString("") == type }
        (last("turn.failed")?.path("error") ?: last("error"))?.let { throw ClientException("Codex: " + it.path("message").asString("")) }
        // The text of the last completed agent_message item; empty when there is none.
        val text = events.lastOrNull { it.path("type").asString("") == "item.completed" && it.path("item").path("type").asString("") == "agent_message" }
            ?.path("item")?.path("text")?.asString("").orEmpty()
        // Usage comes from the last turn.completed event; every count is 0 when it is absent.
        val usage = last("turn.completed")?.path("usage")
        return reply(text, usage?.path("input_tokens")?.asInt(0) ?: 0, usage?.path("cached_input_tokens")?.asInt(0) ?: 0, usage?.path("output_tokens")?.asInt(0) ?: 0)
    }

    /**
     * Built with OpenAiTokenUsage so that record's cached-token cast also works for CLI answers.
     * The finish reason is always STOP.
     */
    private fun reply(text: String, input: Int, cached: Int, output: Int): ChatResponse = ChatResponse.builder()
        .aiMessage(AiMessage.from(text))
        .tokenUsage(
            OpenAiTokenUsage.builder().inputTokenCount(input).outputTokenCount(output).totalTokenCount(input + output)
                .inputTokensDetails(OpenAiTokenUsage.InputTokensDetails.builder().cachedTokens(cached).build()).build(),
        )
        .finishReason(FinishReason.STOP)
        .build()

    /**
     * Example: "x".flag("--model") gives ["--model", "x"]; null gives nothing, so the option is
     * left out.
     */
    private fun String?.flag(name: String): List<String> = if (this == null) emptyList() else listOf(name, this)

    /** The messages as one text prompt, each under its role. */
    private fun promptOf(request: ChatRequest): String =
        request.messages().joinToString("\n\n") { "${it.type()}:\n${textOf(it)}" }

    /**
     * Sizes are character counts, not tokens: system text, all other messages, tool specifications
     * as JSON, plus the number of tools.
     */
    private fun sentOf(request: ChatRequest): ModelCall.Sent {
        val (system, rest) = request.messages().partition { it is SystemMessage }
        val tools = request.toolSpecifications().orEmpty()
        return ModelCall.Sent(
            system.sumOf { textOf(it).length.toLong() }, rest.sumOf { textOf(it).length.toLong() },
            tools.sumOf { it.toJson().length.toLong() }, tools.size,
        )
    }

    /**
     * User messages keep only their text parts. AI messages add each tool request as "name
     * arguments" after their text. Any other message type yields an empty string.
     */
    private fun textOf(message: ChatMessage): String = when (message) {
        is SystemMessage -> message.text()
        is UserMessage -> message.contents().filterIsInstance<TextContent>().joinToString("\n") { it.text() }
        is AiMessage -> (listOfNotNull(message.text()) + message.toolExecutionRequests().map { "${it.name()} ${it.arguments()}" }).joinToString("\n")
        is ToolExecutionResultMessage -> message.text()
        else -> ""
    }

    private fun keyOf(provider: String): String? = envOf(provider)[ProviderCatalog.info(provider).keyVariable]

    /**
     * For "local" a blank URL counts as unset; other providers use the catalog's fixed base URL.
     */
    private fun baseUrlOf(provider: String): String? =
        if (provider == "local") settings.localUrl?.ifBlank { null } else ProviderCatalog.info(provider).baseUrl

    /** The CLI's path on PATH, or its bare name when hosts are not resolved; null when it is not found. */
    private fun hostOf(info: ProviderCatalog.Info): String? {
        // Without resolveHost the bare command name is returned unchecked, so every CLI with a
        // command counts as ready. Otherwise each PATH directory is tried in order for the name,
        // then .exe, then .cmd; the first executable regular file wins.
        val command = info.command ?: return null
        if (!resolveHost) return command
        return System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.asSequence()
            .flatMap { dir -> listOf(command, "$command.exe", "$command.cmd").map { Path.of(dir, it) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }?.toString()
    }

    private fun isReady(provider: String): Boolean = when (ProviderCatalog.info(provider).kind) {
        "key" -> keyOf(provider) != null
        "cli" -> hostOf(ProviderCatalog.info(provider)) != null
        else -> baseUrlOf(provider) != null
    }

    /**
     * Gives one readiness line per provider kind, alongside the same readiness that config uses.
     */
    private fun entry(id: String): AiStatus.Provider {
        val info = ProviderCatalog.info(id)
        val detail = when (info.kind) {
            "key" -> if (keyOf(id) != null) "A key is saved." else "Needs a ${info.label} API key."
            "cli" -> hostOf(info)?.let { "Runs $it." } ?: "Not installed: `${info.command}` was not found on PATH."
            else -> baseUrlOf(id)?.let { "Sends to the server at $it." } ?: "Needs the server's OpenAI-compatible URL."
        }
        return AiStatus.Provider(id, info.label, isReady(id), detail, info.kind == "key", info.signIn, info.kind, info.sendsTo)
    }

    companion object {
        /**
         * Purposes that are sent to the light provider and model when the settings name them.
         */
        private val LIGHT_PURPOSES = setOf("title", "follow-ups", "review-questions", "summary")

        private const val MODELS_PROMPT =
            "List the ids of the models you can run here, one per line, as accepted by your --model option. Nothing else."
    }
}
