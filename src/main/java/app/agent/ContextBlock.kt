package app.agent

import com.altatix.client.response.CodeLocation

/**
 * A resolved context block for the current turn: its text, plus the file locations it
 * points at.
 */
class ContextBlock(
    val text: String,
    val locations: List<CodeLocation> = emptyList(),
)
