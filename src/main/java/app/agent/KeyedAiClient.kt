package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.KeyStore

/**
 * The AI settings and provider keys the person saves, kept in a [KeyStore] over the [defaults]. The chat
 * client it is attached to runs with what was saved last.
 */
class KeyedAiClient(private val store: KeyStore, defaults: AiSettings) {
    private var saved = store.read()

    /** The settings in force: the saved ones, else the defaults. */
    var settings: AiSettings = saved.settings ?: defaults
        private set

    private var client: CliChatClient? = null

    /** Makes [client] run with the settings saved from now on, and report the status. */
    fun attach(client: CliChatClient) {
        this.client = client
    }

    fun keyFor(providerId: String): String? = saved.keys[providerId]

    /** The environment [providerId] runs with: its saved key, in the variable its client reads. */
    fun env(providerId: String): Map<String, String> =
        keyFor(providerId)?.let { mapOf(ProviderCatalog.info(providerId).keyVariable to it) } ?: emptyMap()

    /**
     * Saves the provider and model, and what else is given: a blank [apiKey] removes the saved key, a blank
     * [lightModel] or [thinking] clears it, [baseUrl] is the local server's URL; null keeps what is there.
     */
    @Synchronized
    fun save(
        providerId: String,
        model: String,
        apiKey: String?,
        lightModel: String? = null,
        baseUrl: String? = null,
        enabled: Boolean? = null,
        thinking: String? = null,
    ): AiStatus {
        val provider = AiSettings.normalize(providerId) ?: throw ClientException("There is no provider \"$providerId\".")
        val keys = when {
            apiKey == null -> saved.keys
            apiKey.isBlank() -> saved.keys - provider
            else -> saved.keys + (provider to apiKey.trim())
        }
        settings = settings.copy(
            provider = provider,
            model = model.ifBlank { null },
            lightModel = if (lightModel == null) settings.lightModel else lightModel.ifBlank { null },
            localUrl = baseUrl ?: settings.localUrl,
            enabled = enabled ?: settings.enabled,
            thinking = if (thinking == null) settings.thinking else thinking.ifBlank { null },
        )
        saved = KeyStore.Saved(settings, keys)
        store.write(saved)
        client?.settings = settings
        return status()
    }

    /** The attached client's status; keys can be edited here. */
    fun status(): AiStatus = checkNotNull(client) { "No chat client is attached." }.status().copy(keyEditable = true)
}
