package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ModelChoice
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** What answers: one model call per [chat], on the provider and model the settings name. */
interface ChatClient {
    /**
     * Sends [request] for [purpose] (`title`, `summary`, a turn's round, ...) and returns the reply.
     * [turnId] and [agent] tie the call to a turn in the usage ledger. Throws [ClientException] on failure.
     */
    fun chat(purpose: String, request: ChatRequest, turnId: String? = null, agent: String = "assistant"): ChatResponse

    fun status(): AiStatus

    fun config(): Config

    /** The model and thinking the next turn asks for. */
    fun select(choice: ModelChoice)

    fun aiSettings(): AiSettings

    /** The provider and models in use; [available] is false when AI is off or the provider is not ready. */
    data class Config(
        val available: Boolean,
        val provider: String?,
        val model: String?,
        val lightProvider: String?,
        val lightModel: String?,
        val apiKey: String?,
    )
}
