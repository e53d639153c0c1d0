package app.agent

/** The fixed facts of each provider id in [com.altatix.ai.AiSettings.PROVIDERS]. */
object ProviderCatalog {
    /**
     * How a provider is reached ([kind]: `key`, `cli` or `local`), who receives what is sent, the CLI it runs,
     * how to sign in to that CLI, the environment variable its key goes in, and its OpenAI-compatible endpoint
     * when that is fixed.
     */
    class Info(
        val label: String,
        val kind: String,
        val sendsTo: String,
        val command: String?,
        val signIn: String?,
        val keyVariable: String,
        val baseUrl: String?,
    )

    private val providers = mapOf(
        "gemini" to Info("Gemini", "key", "Google", null, null, "GEMINI_API_KEY", "https://generativelanguage.googleapis.com/v1beta/openai/"),
        "claude" to Info("Claude Code", "cli", "Anthropic", "claude", "Run `claude` in a terminal and log in.", "ANTHROPIC_API_KEY", null),
        "codex" to Info("Codex", "cli", "OpenAI", "codex", "Run `codex login` in a terminal.", "OPENAI_API_KEY", null),
        "local" to Info("Local model", "local", "your own server", null, null, "OPENAI_API_KEY", null),
    )

    fun info(provider: String): Info = providers[provider] ?: throw ClientException("There is no provider \"$provider\".")

    /** A local model costs nothing per token. */
    fun isUnmetered(provider: String?): Boolean = provider == "local"
}
