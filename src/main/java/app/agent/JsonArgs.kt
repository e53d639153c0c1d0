package app.agent

import tools.jackson.databind.JsonNode
import java.util.UUID

/** Reads a tool call's arguments. */
object JsonArgs {
    /** The string at [key], or null when it is missing, null or not a string. */
    fun string(args: JsonNode?, key: String): String? =
        args?.get(key)?.takeIf { it.isString }?.asString()

    /** The whole number at [key], or null when it is missing or not a whole number. */
    fun integer(args: JsonNode?, key: String): Int? =
        args?.get(key)?.takeIf { it.isIntegralNumber && it.canConvertToInt() }?.asInt()
}

/** Ids of the cards tools put in the chat. */
object ChatIds {
    /** A new card id, tied to the call that makes the card. */
    fun chatIdOf(context: ToolContext): String = "${context.callId}-${UUID.randomUUID()}"
}
