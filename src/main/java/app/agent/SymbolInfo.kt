package app.agent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode

/** What the context tells of one resolved symbol or folder, and the locations it points at. */
class SymbolInfo(val summary: String, val locations: List<CodeLocation>) {
    companion object {
        private const val MAX_BODY_CHARS = 12_000
        private const val MAX_FUNCTIONS = 40

        /** The numbered body of [node], naming the user's [line] when it lies inside; null when unreadable. */
        suspend fun resolve(index: CodeIndex, node: FlowNode, line: Int?): SymbolInfo? {
            val span = index.readSpan(node.file, node.startLine, node.endLine) ?: return null
            val body = TextLimiter.limit(
                LineNumbers.numbered(span.text, span.startLine),
                MAX_BODY_CHARS,
                "read_file reads the rest of ${node.file}.",
            )
            val at = line?.takeIf { it in span.startLine..span.endLine }?.let { "\nThe user is at line $it." } ?: ""
            return SymbolInfo(
                body + at,
                listOf(CodeLocation(node.file, node.startLine, node.endLine, "${node.owner}.${node.label}")),
            )
        }

        /** The numbered body of [node]; null when unreadable. */
        suspend fun fromNode(index: CodeIndex, node: FlowNode): SymbolInfo? = resolve(index, node, null)

        /** The indexed functions under [folder]; null when it holds none. */
        fun fromName(index: CodeIndex, folder: String): SymbolInfo? {
            val scope = folder.trim('/')
            val nodes = index.snapshot().nodes.filter { scope.isEmpty() || it.file.startsWith("$scope/") }
            if (nodes.isEmpty()) return null
            val text = buildString {
                append("${nodes.size} indexed functions in ${nodes.map { it.file }.distinct().size} files:")
                nodes.take(MAX_FUNCTIONS).forEach {
                    append("\n- ${it.owner}.${it.label} · ${it.file}:${it.startLine}-${it.endLine} · symbol_id=${it.id}")
                }
                if (nodes.size > MAX_FUNCTIONS) append("\n…and ${nodes.size - MAX_FUNCTIONS} more (outline_file lists a file's).")
            }
            return SymbolInfo(text, emptyList())
        }
    }
}
