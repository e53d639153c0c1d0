package app.agent

/**
 * Turns a tool's function argument into an indexed function's symbol id: a symbol id as given,
 * `path/File.kt:42` (the innermost function holding that line) or `Owner.name`. Strict matching
 * takes the path and the names as written; otherwise a path may lack its leading folders and a
 * function's name may come without its owner.
 */
internal object FlowResolver {
    private val location = Regex("""^(.+?):(\d+)(?:-\d+)?$""")

    fun resolve(index: CodeIndex, name: String, strict: Boolean): String? {
        val wanted = name.trim()
        if (index.findNode(wanted) != null) return wanted
        val nodes = index.snapshot().nodes
        location.matchEntire(wanted)?.let { m ->
            val file = m.groupValues[1].trim('/')
            val line = m.groupValues[2].toInt()
            return nodes
                .filter { (it.file == file || !strict && it.file.endsWith("/$file")) && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }?.id
        }
        val label = wanted.substringBefore('(').substringAfterLast('.')
        val owner = wanted.substringBefore('(').substringBeforeLast('.', "")
        return nodes.firstOrNull { node ->
            node.label == label && (node.owner == owner ||
                node.owner.substringAfterLast('.') == owner.substringAfterLast('.') || !strict && owner.isEmpty())
        }?.id
    }
}
