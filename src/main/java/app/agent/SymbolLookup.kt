package app.agent

import com.altatix.client.response.FlowNode

/**
 * Resolving a tool's symbol argument to an indexed node: first the trimmed name
 * as given, then whatever the resolver makes of it.
 */
internal object SymbolLookup {
    /** The node behind [name], or a ToolException that tells the model what to pass. */
    suspend fun findFlowNode(index: CodeIndex, name: String): FlowNode =
        index.findNode(name.trim())
            ?: FlowResolver.resolve(index, name, strict = true)?.let { index.findNode(it) }
            ?: throw ToolException(
                "The index has no function for \"${name.trim()}\".",
                "name it by its symbol_id when the question's context gave one, else " +
                    "`path/File.kt:42` (a line inside it) or `Owner.name`.",
            )

    /** Best-effort: the resolver's name for [name], or [name] trimmed when it finds none. */
    suspend fun resolveName(index: CodeIndex, name: String): String =
        FlowResolver.resolve(index, name, strict = false) ?: name.trim()
}
