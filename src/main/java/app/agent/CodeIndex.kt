package app.agent

import com.altatix.client.response.FlowNode
import com.altatix.client.response.TreeResponse
import java.nio.file.Path

/**
 * The app's index of the open folder: its files, and the functions, calls and classes a scan of
 * its sources finds. The app hands it in; it also applies the edit tools' changes.
 * Paths are relative to the folder's root.
 */
interface CodeIndex : FileEditor {
    /** The open folder, or null when none is open. */
    fun path(): Path?

    /** The loaded index's counts, or null when no index is loaded. */
    fun index(): IndexStats?

    /** The folder's files. */
    suspend fun loadTree(): TreeResponse

    /** A file's bytes; throws when it cannot be read. */
    suspend fun readFile(path: String): ByteArray

    /** Lines [startLine]..[endLine] (1-based, inclusive, cut to the file) of a file, or null when it cannot be read. */
    suspend fun readSpan(file: String, startLine: Int, endLine: Int): CodeSpan?

    /** Whether [path] is a source file the index has scanned. */
    fun isIndexed(path: String): Boolean

    /** Whether [path] is a folder of the open folder. */
    fun isFolder(path: String): Boolean

    /** The function with this symbol id, or null. */
    fun findNode(id: String): FlowNode?

    /** The class with this symbol id, or null. */
    fun findClass(id: String): ClassDetail?

    /** The edges leaving ([outgoing]) or reaching the node with this id. */
    fun flowEdges(id: String, outgoing: Boolean): List<FlowEdge>

    /** The call sites of the function with this id, or null when it is not indexed. */
    fun callersOf(id: String): CallSites?

    /** The parameters and blocks of the function with this id, or null when unknown. */
    fun walkStructure(id: String): WalkStructure?

    /** The indexed functions as they are now. */
    fun snapshot(): IndexSnapshot
}

/** What the index counted. */
data class IndexStats(val files: Int, val symbols: Int)

/** Lines of a file as read. */
data class CodeSpan(val file: String, val startLine: Int, val endLine: Int, val text: String, val language: String)

/** One edge of the static graph: [type] is e.g. "call", [line] the line in [from] where it happens. */
data class FlowEdge(val from: String, val to: String, val type: String, val line: Int, val confidence: String, val label: String)

/** Where a function is called: the first [sites], and how many more there are. */
data class CallSites(val sites: List<CallSite>, val moreSites: Int)

/** One call: the calling function, and the line of the call. */
data class CallSite(val callerId: String, val caller: String, val file: String, val line: Int, val code: String)

/** A class or member as the index declares it. */
data class IndexSymbol(
    val id: String,
    val name: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
)

/** A class with the types it extends and its members. */
data class ClassDetail(val symbol: IndexSymbol, val supertypes: List<String>, val members: List<IndexSymbol>)

/** A function's parameters and the line ranges of its blocks, in order. */
data class WalkStructure(val parameters: List<WalkParameter>, val blocks: List<IntRange>)

data class WalkParameter(val name: String)

/** The indexed functions at one moment. */
data class IndexSnapshot(val nodes: List<FlowNode>)
