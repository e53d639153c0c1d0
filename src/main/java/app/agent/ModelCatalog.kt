package app.agent

import com.altatix.ai.provider.ModelList
import dev.langchain4j.model.openai.OpenAiModelCatalog
import java.time.LocalDate

/** The models offered for each provider: the server's list where there is one to ask, else the built-in catalog. */
object ModelCatalog {
    private const val AS_OF = "2025-10"

    private val builtIn = mapOf(
        "gemini" to listOf(
            ModelList.Model("gemini-2.5-pro", "Gemini 2.5 Pro"),
            ModelList.Model("gemini-2.5-flash", "Gemini 2.5 Flash"),
            ModelList.Model("gemini-2.5-flash-lite", "Gemini 2.5 Flash-Lite", "Fast and cheap; good as the light model"),
            ModelList.Model("gemini-2.0-flash", "Gemini 2.0 Flash", older = true),
        ),
        "claude" to listOf(
            ModelList.Model("sonnet", "Claude Sonnet", "The latest Sonnet"),
            ModelList.Model("opus", "Claude Opus", "The latest Opus"),
            ModelList.Model("haiku", "Claude Haiku", "The latest Haiku; good as the light model"),
        ),
        "codex" to listOf(
            ModelList.Model("gpt-5-codex", "GPT-5 Codex"),
            ModelList.Model("gpt-5", "GPT-5"),
        ),
    )

    /**
     * The models of [providerId]: the local server's ([localModels] gives its URL and model ids), Gemini's own
     * list when [apiKey] is known, else the built-in catalog.
     */
    fun models(providerId: String, apiKey: String?, localModels: () -> Pair<String, List<String>>): ModelList = when {
        providerId == "local" -> localModels().let { (url, ids) ->
            ModelList(providerId, "server", LocalDate.now().toString(), url, ids.map { ModelList.Model(it, it) })
        }
        providerId == "gemini" && apiKey != null -> ModelList(
            providerId, "server", LocalDate.now().toString(), null,
            serverModels(ProviderCatalog.info(providerId).baseUrl!!, apiKey).map { ModelList.Model(it, it) },
        )
        else -> ModelList(providerId, "catalog", AS_OF, null, builtIn[providerId].orEmpty())
    }

    /** The model ids an OpenAI-compatible server at [baseUrl] lists. */
    fun serverModels(baseUrl: String, apiKey: String?): List<String> =
        OpenAiModelCatalog.builder().baseUrl(baseUrl).apiKey(apiKey).build().listModels().map { it.name().removePrefix("models/") }
}
