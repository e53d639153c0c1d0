package app.agent

import com.altatix.client.Json

/** Keys of tool calls: the tool's name and its arguments as JSON text. */
object CacheKeys {
    fun key(name: String, arguments: String): String = "$name $arguments"

    /** The key of a call whose [arguments] are raw JSON text (none is `{}`), written the way a parsed call's arguments are. */
    fun forCall(name: String, arguments: String?): String {
        val raw = arguments.orEmpty().ifBlank { "{}" }
        val json = runCatching { Json.mapper.writeValueAsString(Json.mapper.readTree(raw)) }.getOrDefault(raw)
        return key(name, json)
    }
}
