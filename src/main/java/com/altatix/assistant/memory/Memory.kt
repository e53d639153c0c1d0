package com.altatix.assistant.memory

/** A remembered note for a workspace, with who wrote it and when. */
data class Memory(
    val id: String,
    val workspace: String,
    val text: String,
    val author: String,
    val createdAt: Long,
) {
    /**
     * Fixed author values for notes from the user or the assistant.
     */
    companion object {
        const val USER = "user"
        const val ASSISTANT = "assistant"
    }
}
