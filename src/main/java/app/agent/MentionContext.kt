package app.agent

import com.altatix.client.response.CodeLocation

/**
 * Reads the @-mentions of a question (cloud resources, database tables and code)
 * against the cloud listing, the schema and the code index, and writes one block
 * for the question.
 *
 * Only the first [MENTION_COUNT_LIMIT] mentions are read; the rest are listed by
 * name so the model can read them with its tools.
 */
class MentionContext(
    private val index: CodeIndex,
    /** Reads the user's schema; null when none is available. */
    private val schema: SchemaSource? = null
) : ContextSource {

    private val mentionType = "mentions"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        val request = turn.contextRequest
        val mentions = request?.mentions.orEmpty()
        val visible = mentions.take(MENTION_COUNT_LIMIT)
        // Null only when the request has no mentions at all. Mentions beyond the limit never count
        // alone.
        if (visible.isEmpty()) return null
        // Each unread mention is named by its label, then file, symbol id or cloud name. It falls
        // back to its tables joined by commas, which is empty when it has none.
        val overflow = mentions.drop(visible.size).map {
            it.label ?: it.file ?: it.symbolId ?: it.cloud?.name ?: it.tables.joinToString()
        }

        val tableMentions = visible.filter { it.tables.isNotEmpty() }
        // Load the schema only when a table was mentioned.
        val diagram = request?.database
            ?.takeIf { tableMentions.isNotEmpty() }
            ?.let { schema?.loadDiagram(it.root.trim('/')) }

        // A mention is code only when it has neither tables nor a cloud resource. One with both
        // tables and a cloud resource is written in the cloud section and, if the schema loaded,
        // the table section too.
        val codeMentions = visible.filter { it.tables.isEmpty() && it.cloud == null }
        val cloudMentions = visible.mapNotNull { m -> m.cloud?.let { m to it } }
        val focusLocations = ArrayList<CodeLocation>()
        val prompt = buildString {
            // A cloud mention names a resource of the user's own cloud, not code: read it
            // with the cloud tools, this block only tells the model which resource.
            if (cloudMentions.isNotEmpty()) {
                appendLine("The user pointed at these with @ in the question, as the Cloud Explorer listed them (open a resource with cloud_browse, a service with cloud_inventory):")
                cloudMentions.forEach { (mention, cloud) ->
                    append("- @${mention.label ?: cloud.name ?: cloud.service}: ")
                    // A cloud mention without an id names the whole service, so no kind, name or
                    // state is written.
                    if (cloud.id == null) {
                        append("the whole service `${cloud.service}`")
                    } else {
                        append("${cloud.kind ?: "resource"} `${cloud.name ?: cloud.id}`, service `${cloud.service}`, id `${cloud.id}`")
                        cloud.state?.let { append(", state $it") }
                    }
                    cloud.region?.let { append(", region $it") }
                    appendLine(", connection `${cloud.connection}`.")
                }
                // The blank line separates sections and is written only when another section
                // follows.
                if (codeMentions.isNotEmpty() || diagram != null) appendLine()
            }
            if (diagram != null) {
                appendLine("The user pointed at these tables with @ in the question:")
                tableMentions.forEach { mention ->
                    appendLine()
                    appendLine("@${mention.label ?: mention.tables.joinToString()}" +
                            if (mention.tables.size > 1) " (a group of ${mention.tables.size} tables)" else "")
                    // With 15 tables in one mention, 12 are described and the last 3 are listed by
                    // name.
                    mention.tables.take(MENTION_TABLE_LIMIT).forEach { name ->
                        val table = SchemaTables.findTable(diagram, name)
                        if (table == null) appendLine("- $name: not in the schema.")
                        else {
                            // Only tables found in the schema add a focus location. Missing ones
                            // are just reported.
                            focusLocations += CodeLocation(table.file, table.line, table.endLine, table.name)
                            appendLine(SchemaTables.describeTable(diagram, table))
                        }
                    }
                    if (mention.tables.size > MENTION_TABLE_LIMIT) {
                        val rest = mention.tables.drop(MENTION_TABLE_LIMIT)
                        appendLine("…and ${rest.size} more: ${rest.joinToString()} (read_schema reads any of them).")
                    }
                }
                if (codeMentions.isNotEmpty()) appendLine()
            }
            if (codeMentions.isNotEmpty()) {
                appendLine("The user pointed at this code with @ in the question:")
                // The file tree, read at most once per question however many folders are mentioned.
                var tree: List<String>? = null
                codeMentions.forEach { mention ->
                    val node = mention.symbolId?.let(index::findNode)
                    // A file mention without a node counts as a folder when the index says so.
                    val folder = mention.file?.takeIf { node == null && index.isFolder(it) }
                    // Without a node, the symbol id may still name a class.
                    val clazz = if (node == null) mention.symbolId?.let { index.findClass(it) } else null
                    val resolved = when {
                        node != null -> SymbolInfo.fromNode(index, node)
                        clazz != null -> ClassIndexMapper.toSymbolInfo(clazz)
                        folder != null -> SymbolInfo.fromName(index, folder)
                        else -> null
                    }
                    // Nothing resolved: fall back to the mention's path as a folder scope.
                    val scope = if (resolved == null && node == null)
                        mention.file?.trim('/')?.takeIf(String::isNotEmpty) else null
                    // The folder's entry in the file tree, kept only when it holds files.
                    val folderInfo = scope?.let {
                        // The tree is loaded on the first folder scope and reused for later
                        // mentions.
                        FileListing.of(it, tree ?: index.loadTree().files.also { files -> tree = files })
                    }?.takeIf { it.fileCount() > 0 }
                    when {
                        resolved != null -> {
                            focusLocations += resolved.locations
                            appendLine()
                            // A node is labelled owner.label, a class by its symbol name, and a
                            // folder by its path.
                            val label = mention.label ?: node?.let { "${it.owner}.${it.label}" }
                            ?: clazz?.symbol?.name ?: folder
                            // A folder resolved through the index has no line range or symbol id,
                            // so only its path is written.
                            val coords = when {
                                node != null ->
                                    " · ${node.file}:${node.startLine}-${node.endLine} · symbol_id=${node.id}"
                                clazz != null -> " · symbol_id=${clazz.symbol.id}"
                                else -> " · $folder"
                            }
                            appendLine("@$label$coords")
                            appendLine(resolved.summary)
                        }
                        // A folder that holds files lists them.
                        scope != null && folderInfo != null -> {
                            val files = FolderFocusContextProvider.describeFileList(
                                folderInfo,
                                "@${mention.label ?: mention.file} is the folder " +
                                        FolderFocusContextProvider.scopeLabel(scope)
                            )
                            appendLine()
                            appendLine(files)
                        }
                        else -> {
                            // Nothing found: say so, so the model fetches rather than searches.
                            val label = mention.label ?: mention.file ?: mention.symbolId
                            appendLine("- @$label: not found in the index.")
                        }
                    }
                }
            }
            if (overflow.isNotEmpty()) {
                if (isNotEmpty()) appendLine()
                appendLine("Also pointed at, not read here (only the first " +
                        "$MENTION_COUNT_LIMIT are): ${overflow.joinToString { "@$it" }}. " +
                        "Read them with your tools.")
            }
        }.trimEnd()
        // The trailing newline is trimmed. Focus locations are the found tables and the resolved
        // code, in the order they were written.
        return ContextBlock(prompt, focusLocations)
    }

    /**
     * With 7 mentions, the first 5 are read and 2 are listed as unread.
     */
    private companion object {
        /** How many mentions are read per question. */
        const val MENTION_COUNT_LIMIT = 5

        /** How many tables of one mention are described. */
        const val MENTION_TABLE_LIMIT = 12
    }
}
