package com.altatix.ai

/**
 * What the person chose for the assistant: the provider and model, the light model for side
 * tasks (titles, follow-ups, summaries, review questions), thinking, the local server's URL, and
 * how many recent messages a turn carries. A null [provider] means none was picked yet.
 */
data class AiSettings(
    val provider: String? = null,
    val model: String? = null,
    val lightProvider: String? = null,
    val lightModel: String? = null,
    val enabled: Boolean = true,
    val thinking: String? = null,
    /** The OpenAI-compatible URL of the `local` provider. */
    val localUrl: String? = null,
    val historyMessages: Int = 20,
    val readRepoRules: Boolean = true,
) {
    companion object {
        /** The provider ids, in the order the settings screen lists them. */
        val PROVIDERS = listOf("gemini", "claude", "codex", "local")

        private val ALIASES = mapOf(
            "google" to "gemini",
            "claude-code" to "claude",
            "anthropic" to "claude",
            "openai" to "codex",
            "openai-compatible" to "local",
        )

        fun create(): AiSettings = AiSettings()

        /** The provider id for [id] or one of its aliases, any case; null when it names none. */
        fun normalize(id: String): String? {
            val key = id.trim().lowercase()
            return ALIASES[key] ?: key.takeIf { it in PROVIDERS }
        }
    }
}
