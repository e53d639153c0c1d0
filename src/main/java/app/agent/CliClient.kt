package app.agent

import com.altatix.ai.provider.ModelList

/** A client that can ask a provider itself for its models: the installed CLI, or the provider's server. */
interface CliClient {
    fun listModels(providerId: String): ModelList

    /** The OpenAI-compatible URL of [providerId] (the `local` one when null) and the models its server lists. */
    fun localModels(providerId: String?): Pair<String, List<String>>
}
