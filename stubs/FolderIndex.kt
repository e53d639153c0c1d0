// Stand-in for the app's code index and file editor (CodeIndex, FileEditor): walks the open folder,
// reads files and spans, and scans Kotlin and Java sources line by line (no parser) for
// declarations and calls. Edits and new files are written straight to disk; the editor's selection is
// what the host last set.
package app.stubs

import app.agent.CallSite
import app.agent.CallSites
import app.agent.ClassDetail
import app.agent.CodeIndex
import app.agent.CodeSpan
import app.agent.EditException
import app.agent.FlowEdge
import app.agent.IndexSnapshot
import app.agent.IndexStats
import app.agent.IndexSymbol
import app.agent.WalkParameter
import app.agent.WalkStructure
import com.altatix.client.response.EditResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TreeResponse
import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.isDirectory
import kotlin.io.path.name

class FolderIndex(root: Path) : CodeIndex {
    private val root: Path = root.toAbsolutePath().normalize()
    private val version = AtomicLong()

    @Volatile
    private var scanned: Scan? = null

    /** A function as scanned: its node, its declaration line and its body's lines. */
    private class Function(val node: FlowNode, val signature: String, val declaration: String, val body: List<String>)

    private class Call(val edge: FlowEdge, val code: String)

    private class Scan(
        val files: List<String>,
        val sources: Set<String>,
        val functions: Map<String, Function>,
        val classes: Map<String, ClassDetail>,
        val calls: List<Call>,
    )

    override fun path(): Path = root

    override fun index(): IndexStats = scan().let { IndexStats(it.sources.size, it.functions.size + it.classes.size) }

    override suspend fun loadTree(): TreeResponse = scan().files.let { TreeResponse(it.take(MAX_FILES), it.size > MAX_FILES) }

    override suspend fun readFile(path: String): ByteArray = Files.readAllBytes(inside(path))

    override suspend fun readSpan(file: String, startLine: Int, endLine: Int): CodeSpan? {
        val lines = runCatching { Files.readAllLines(inside(file)) }.getOrNull() ?: return null
        val from = startLine.coerceAtLeast(1)
        val to = endLine.coerceAtMost(lines.size)
        if (from > to) return null
        return CodeSpan(file, from, to, lines.subList(from - 1, to).joinToString("\n"), languageOf(file) ?: "text")
    }

    override fun isIndexed(path: String): Boolean = path in scan().sources

    override fun isFolder(path: String): Boolean = runCatching { inside(path).isDirectory() }.getOrDefault(false)

    override fun findNode(id: String): FlowNode? = scan().functions[id]?.node

    override fun findClass(id: String): ClassDetail? = scan().classes[id]

    override fun flowEdges(id: String, outgoing: Boolean): List<FlowEdge> =
        scan().calls.map { it.edge }.filter { if (outgoing) it.from == id else it.to == id }

    override fun callersOf(id: String): CallSites? {
        val scan = scan()
        if (id !in scan.functions) return null
        val sites = scan.calls.filter { it.edge.to == id }.map { call ->
            val caller = scan.functions.getValue(call.edge.from).node
            CallSite(caller.id, "${caller.owner}.${caller.label}", caller.file, call.edge.line, call.code)
        }
        return CallSites(sites.take(MAX_SITES), (sites.size - MAX_SITES).coerceAtLeast(0))
    }

    override fun walkStructure(id: String): WalkStructure? {
        val function = scan().functions[id] ?: return null
        val blocks = mutableListOf<IntRange>()
        val open = ArrayDeque<Int>()
        function.body.forEachIndexed { i, line ->
            val at = function.node.startLine + i
            for (c in strip(line)) {
                if (c == '{') open.addLast(at) else if (c == '}' && open.isNotEmpty()) blocks += open.removeLast()..at
            }
        }
        return WalkStructure(parametersOf(function.declaration, function.node.label).map(::WalkParameter), blocks.sortedBy { it.first })
    }

    override fun snapshot(): IndexSnapshot = IndexSnapshot(scan().functions.values.map { it.node })

    override suspend fun edit(
        relativePath: String,
        oldText: String,
        newText: String,
        replaceAll: Boolean,
        author: Author,
        requestId: String,
    ): EditResponse {
        val file = target(relativePath)
        if (!Files.isRegularFile(file)) {
            throw EditException("$relativePath does not exist.", "create it with create_file, or name it as list_files shows it.")
        }
        val text = Files.readString(file)
        val count = if (oldText.isEmpty()) (if (text.isEmpty()) 1 else 0) else text.split(oldText).size - 1
        if (count == 0) throw EditException("The text to replace is not in $relativePath.", "read the lines again and copy them exactly.")
        if (count > 1 && !replaceAll) {
            throw EditException("The text to replace is in $relativePath $count times.", "include lines around it so it appears once, or set replace_all.")
        }
        val startLine = text.substring(0, text.indexOf(oldText)).count { it == '\n' } + 1
        Files.writeString(
            file,
            when {
                oldText.isEmpty() -> newText
                replaceAll -> text.replace(oldText, newText)
                else -> text.replaceFirst(oldText, newText)
            },
        )
        scanned = null
        return EditResponse(UUID.randomUUID().toString(), relativePath, startLine, linesOf(oldText), linesOf(newText), false, version.incrementAndGet())
    }

    override suspend fun create(relativePath: String, content: String, author: Author, requestId: String): EditResponse {
        val file = target(relativePath)
        if (Files.exists(file)) throw EditException("$relativePath exists.", "change it with edit_file.")
        Files.createDirectories(file.parent)
        Files.writeString(file, content)
        scanned = null
        return EditResponse(UUID.randomUUID().toString(), relativePath, 1, emptyList(), linesOf(content), true, version.incrementAndGet())
    }

    override suspend fun delete(relativePath: String, author: Author, requestId: String): EditResponse {
        val file = target(relativePath)
        if (!Files.isRegularFile(file)) throw EditException("$relativePath does not exist.", "name it as list_files shows it.")
        val removed = linesOf(Files.readString(file))
        Files.delete(file)
        scanned = null
        return EditResponse(UUID.randomUUID().toString(), relativePath, 1, removed, emptyList(), false, version.incrementAndGet())
    }

    /** There is no editor window here: the file is checked and named on stderr. */
    override suspend fun open(relativePath: String, line: Int?) {
        if (!Files.isRegularFile(target(relativePath))) throw EditException("$relativePath does not exist.", "name it as list_files shows it.")
        System.err.println("[editor] open $relativePath${line?.let { ":$it" } ?: ""}")
    }

    /** What is selected in the absent editor: the host sets it. */
    @Volatile
    var selected: CodeSpan? = null

    override suspend fun selection(): CodeSpan? = selected

    private fun linesOf(text: String): List<String> = if (text.isEmpty()) emptyList() else text.removeSuffix("\n").split("\n")

    /** [path] under the root; throws when it leads outside. */
    private fun inside(path: String): Path =
        root.resolve(path).normalize().also { require(it.startsWith(root)) { "$path is outside the open folder." } }

    /** Where an edit may write: a path relative to the root, in the tree. */
    private fun target(relativePath: String): Path {
        val file = root.resolve(relativePath).normalize()
        if (relativePath.startsWith("/") || Path.of(relativePath).isAbsolute || !file.startsWith(root) || file == root) {
            throw EditException("$relativePath is not a path in the open folder.", "give the path from the folder's root, with no leading slash.")
        }
        return file
    }

    private fun scan(): Scan = scanned ?: synchronized(this) { scanned ?: build().also { scanned = it } }

    private fun build(): Scan {
        val files = Files.walk(root).use { walk ->
            walk.filter { Files.isRegularFile(it) && root.relativize(it).none { part -> part.name.startsWith(".") || part.name in SKIPPED } }
                .map { root.relativize(it).joinToString("/") }.sorted().toList()
        }
        val functions = LinkedHashMap<String, Function>()
        val classes = LinkedHashMap<String, ClassDetail>()
        val lines = HashMap<String, List<String>>()
        for (file in files.filter { it.endsWith(".kt") || it.endsWith(".java") }) {
            val text = runCatching { Files.readAllLines(root.resolve(file)) }.getOrNull() ?: continue
            lines[file] = text
            scanFile(file, text, functions, classes)
        }
        return Scan(files, files.filter { languageOf(it) != null }.toSet(), functions, classes, linkCalls(functions, lines))
    }

    private fun scanFile(file: String, raw: List<String>, functions: MutableMap<String, Function>, classes: MutableMap<String, ClassDetail>) {
        val java = file.endsWith(".java")
        val clean = raw.map(::strip)
        val types = clean.indices.mapNotNull { i ->
            CLASS.find(clean[i])?.let { m -> Triple(m.groupValues[2], m.groupValues[1], i) }
        }.map { (name, kind, i) ->
            val end = endOf(clean, i)
            IndexSymbol("$file#$name", name, kind, file, i + 1, end + 1, raw[i].trim().removeSuffix("{").trim()) to supertypesOf(clean[i], name)
        }
        val fallback = file.substringAfterLast('/').substringBeforeLast('.') + "Kt"
        val found = clean.indices.mapNotNull { i ->
            val name = (if (java) JAVA_FUN.find(clean[i])?.takeIf { it.groupValues[1] !in NOT_TYPES } else KOTLIN_FUN.find(clean[i]))
                ?.groupValues?.last()?.takeIf { it !in KEYWORDS } ?: return@mapNotNull null
            val end = endOf(clean, i)
            val owner = types.map { it.first }.filter { i + 1 in it.startLine..it.endLine && it.startLine <= i }
                .minByOrNull { it.endLine - it.startLine }
            val node = FlowNode("$file#${owner?.name ?: fallback}.$name:${i + 1}", name, owner?.name ?: fallback, file, i + 1, end + 1, if (java) "java" else "kotlin")
            Function(node, raw[i].trim().removeSuffix("{").trim(), clean.subList(i, end + 1).joinToString("\n"), raw.subList(i, end + 1)) to owner
        }
        found.forEach { (function, _) -> functions[function.node.id] = function }
        types.forEach { (symbol, supers) ->
            val members = found.filter { it.second == symbol }.map { (f, _) ->
                IndexSymbol(f.node.id, f.node.label, "function", file, f.node.startLine, f.node.endLine, f.signature)
            }
            classes[symbol.id] = ClassDetail(symbol, supers, members)
        }
    }

    /** The calls each function's lines make to the scanned functions, by name: nearest candidates first. */
    private fun linkCalls(functions: Map<String, Function>, lines: Map<String, List<String>>): List<Call> {
        val byLabel = functions.values.groupBy { it.node.label }
        val calls = mutableListOf<Call>()
        for ((file, raw) in lines) {
            val inFile = functions.values.filter { it.node.file == file }
            raw.forEachIndexed { i, line ->
                val caller = inFile.filter { i + 1 in it.node.startLine..it.node.endLine }.minByOrNull { it.node.endLine - it.node.startLine }
                    ?: return@forEachIndexed
                CALL.findAll(strip(line)).map { it.groupValues[1] }.filter { it !in KEYWORDS }.forEach { name ->
                    if (i + 1 == caller.node.startLine && name == caller.node.label) return@forEach
                    val all = byLabel[name] ?: return@forEach
                    val near = all.filter { it.node.file == file && it.node.owner == caller.node.owner }
                        .ifEmpty { all.filter { it.node.file == file } }.ifEmpty { all }
                    val confidence = when {
                        near.size > 1 -> "low"
                        near.first().node.file == file -> "high"
                        else -> "medium"
                    }
                    near.forEach { callee ->
                        calls += Call(FlowEdge(caller.node.id, callee.node.id, "call", i + 1, confidence, "$name()"), line.trim())
                    }
                }
            }
        }
        return calls
    }

    /** The last line of the declaration at [start]: its closing brace, the end of an expression body, or the line itself. */
    private fun endOf(clean: List<String>, start: Int): Int {
        var parens = 0
        var braces = 0
        var opened = false
        val indent = clean[start].takeWhile { it.isWhitespace() }.length
        for (i in start until clean.size) {
            for (c in clean[i]) {
                when (c) {
                    '(' -> parens++
                    ')' -> parens--
                    '{' -> { braces++; opened = true }
                    '}' -> { braces--; if (opened && braces == 0) return i }
                }
            }
            if (opened || parens > 0) continue
            val line = clean[i].trimEnd()
            if (line.substringAfterLast(')').contains('=')) {
                var last = i
                for (j in i + 1 until clean.size) {
                    if (clean[j].isBlank()) continue
                    if (clean[j].takeWhile { it.isWhitespace() }.length <= indent) break
                    last = j
                }
                return last
            }
            if (clean.drop(i + 1).firstOrNull { it.isNotBlank() }?.trim()?.startsWith("{") != true) return i
        }
        return start
    }

    private fun supertypesOf(line: String, name: String): List<String> {
        var rest = line.substringAfter(name).substringBefore('{')
        while (true) rest = rest.replace(NESTED, "").takeIf { it != rest } ?: break
        val list = if (JAVA_SUPERS.containsMatchIn(rest)) rest.replace(JAVA_SUPERS, ",").substringAfter(',') else rest.substringAfter(':', "")
        return list.split(',').map { it.trim().substringBefore(' ') }.filter { it.isNotEmpty() }
    }

    /** The parameter names of a declaration: Kotlin's `name: Type`, Java's `Type name`. */
    private fun parametersOf(declaration: String, name: String): List<String> {
        val open = Regex("""\b${Regex.escape(name)}\s*\(""").find(declaration)?.range?.last ?: return emptyList()
        val parts = mutableListOf(StringBuilder())
        var depth = 0
        var previous = ' '
        for (c in declaration.substring(open + 1)) {
            when {
                c in "(<[" -> depth++
                c in ")>]" && !(c == '>' && previous == '-') -> if (depth == 0) break else depth--
                c == ',' && depth == 0 -> { parts += StringBuilder(); continue }
            }
            parts.last().append(c)
            previous = c
        }
        return parts.map { it.toString().replace(ANNOTATION, "").substringBefore('=').trim() }.filter { it.isNotEmpty() }.map { part ->
            if (':' in part) part.substringBefore(':').trim().substringAfterLast(' ') else part.removeSuffix("[]").substringAfterLast(' ').trim('.')
        }
    }

    companion object {
        private const val MAX_FILES = 20_000
        private const val MAX_SITES = 50
        private val SKIPPED = setOf("build", "target", "node_modules", "out", "dist")
        private val LANGUAGES = mapOf(
            "kt" to "kotlin", "kts" to "kotlin", "java" to "java", "js" to "javascript", "jsx" to "javascript",
            "ts" to "typescript", "tsx" to "typescript", "py" to "python", "go" to "go", "rs" to "rust", "sql" to "sql",
        )
        private val CLASS = Regex(
            """^\s*(?:@\w+(?:\([^)]*\))?\s+)*(?:(?:public|private|protected|internal|abstract|open|final|sealed|data|enum|inner|static|annotation|value|fun|companion|strictfp)\s+)*(class|interface|object|enum|record)\s+(\w+)""",
        )
        private val KOTLIN_FUN = Regex("""^\s*(?:@\w+(?:\([^)]*\))?\s+)*(?:[a-z]+\s+)*fun\s+(?:<[^>]*>\s*)?(?:[^\s(]+\.)?(\w+)\s*\(""")
        private val JAVA_FUN = Regex(
            """^\s*(?:@\w+(?:\([^)]*\))?\s+)*(?:(?:public|protected|private|static|final|abstract|synchronized|native|default|strictfp)\s+)*(?:<[^>]*>\s+)?([\w.$]+(?:<.*>)?(?:\[])*)\s+(\w+)\s*\(""",
        )
        private val NOT_TYPES = setOf("return", "new", "else", "throw", "case", "package", "import")
        private val KEYWORDS = setOf(
            "if", "for", "while", "when", "switch", "catch", "return", "synchronized", "fun", "super", "this", "new",
            "throw", "assert", "try", "else", "do", "in", "is", "as", "object", "typeof",
        )
        private val CALL = Regex("""\b([A-Za-z_]\w*)\s*\(""")
        private val NESTED = Regex("""\([^()]*\)|<[^<>]*>""")
        private val JAVA_SUPERS = Regex("""\b(?:extends|implements)\b""")
        private val ANNOTATION = Regex("""@\w+(\([^)]*\))?|\b(val|var|vararg|final)\s""")
        private val TEXT = Regex(""""(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])'""")

        fun languageOf(file: String): String? = LANGUAGES[file.substringAfterLast('.', "")]

        /** The line without its string literals and its `//` comment. */
        private fun strip(line: String): String = line.replace(TEXT, "\"\"").substringBefore("//")
    }
}
