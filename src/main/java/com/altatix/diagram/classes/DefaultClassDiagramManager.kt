package com.altatix.diagram.classes

import app.agent.CodeIndex
import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassMember
import com.altatix.client.response.ClassPattern
import com.altatix.client.response.ClassRelation

/**
 * Draws the Kotlin and Java types under a path, or around one class, from the sources read
 * through the code index: their members, relations (extends, implements, has, creates, uses) and
 * the Abstract Factory, Factory Method, Decorator and Strategy patterns they show. The sources
 * are read line by line, without a parser.
 */
class DefaultClassDiagramManager(private val index: CodeIndex) {

    /** The diagram of [path] ("" for the whole folder), or around [focus]; null when no folder is open or [focus] names no type. */
    suspend fun diagramFor(path: String, focus: String?): ClassDiagram? {
        if (index.path() == null) return null
        val tree = index.loadTree().files.filter { it.endsWith(".kt") || it.endsWith(".java") }
        val inScope = tree.filter { path.isEmpty() || it == path || it.startsWith("$path/") }
        val types = inScope.take(MAX_FILES).flatMap { SourceReader(it, read(it), false).types() }.toMutableList()
        // Supertypes and field types declared outside the path are looked up in the file named after them.
        val declared = types.map { it.name }.toSet()
        val wanted = types.flatMap { t -> t.supers.map { it.name } + t.fieldTypes }.toSet() - declared
        val scoped = inScope.toSet()
        tree.filter { it !in scoped && it.substringAfterLast('/').substringBeforeLast('.') in wanted }
            .take(MAX_EXTERNAL_FILES)
            .forEach { file -> types += SourceReader(file, read(file), true).types() }

        val byName = types.groupBy { it.name }
        val relations = relate(types, byName)
        val focusType = focus?.let { find(types, it) ?: return null }
        val candidates = if (focusType != null) {
            val near = relations.filter { it.from == focusType || it.to == focusType }.flatMap { listOf(it.from, it.to) }
            (listOf(focusType) + near).distinct()
        } else {
            val own = types.filter { !it.external }
            own + relations.filter { !it.from.external && it.to.external && it.kind != "uses" && it.kind != "creates" }
                .map { it.to }.distinct()
        }
        // The most connected types are drawn; the focus always is.
        val degree = relations.flatMap { listOf(it.from, it.to) }.groupingBy { it }.eachCount()
        val drawn = candidates.sortedByDescending { if (it == focusType) Int.MAX_VALUE else degree[it] ?: 0 }
            .take(MAX_TYPES).toSet()
        val shown = relations.filter { it.from in drawn && it.to in drawn }
        return ClassDiagram(
            scope = path,
            focus = focusType?.id,
            classes = candidates.filter { it in drawn }.map { t ->
                ClassBox(t.id, t.name, t.kind, t.file, t.line, t.external, t.members.map { ClassMember(it.visibility, it.signature) })
            },
            relations = shown.map { ClassRelation(it.kind, it.from.id, it.to.id) },
            patterns = Patterns(drawn, types, relations).find(),
            omitted = candidates.size - drawn.size,
            skippedFiles = (inScope.size - MAX_FILES).coerceAtLeast(0),
        )
    }

    private suspend fun read(file: String) = String(index.readFile(file), Charsets.UTF_8)

    /** The type [focus] names: by id or name, `path/File.kt:42`, or an indexed function or class's symbol id. */
    private fun find(types: List<Type>, focus: String): Type? {
        fun inFile(file: String, line: Int) =
            types.filter { it.file == file && line in it.line..it.endLine }.minByOrNull { it.endLine - it.line }
        types.firstOrNull { it.id == focus || it.id.endsWith(".$focus") }?.let { return it }
        types.firstOrNull { it.name == focus }?.let { return it }
        LOCATION.matchEntire(focus)?.let { m -> inFile(m.groupValues[1].trim('/'), m.groupValues[2].toInt())?.let { return it } }
        index.findNode(focus)?.let { node ->
            return types.firstOrNull { it.file == node.file && it.name == node.owner.substringAfterLast('.') }
                ?: inFile(node.file, node.startLine)
        }
        return index.findClass(focus)?.symbol?.let { s ->
            types.firstOrNull { it.file == s.file && it.name == s.name } ?: inFile(s.file, s.startLine)
        }
    }

    /** Relations between the read types; a pair related otherwise is not also said to use. */
    private fun relate(types: List<Type>, byName: Map<String, List<Type>>): List<Relation> {
        fun resolve(from: Type, name: String): Type? = byName[name]?.let { found ->
            found.firstOrNull { it.file == from.file } ?: found.firstOrNull { it.pkg == from.pkg } ?: found.first()
        }
        val out = LinkedHashSet<Relation>()
        for (t in types) {
            for (s in t.supers) {
                val target = resolve(t, s.name) ?: continue
                val kind = if (s.implements || target.kind == "interface" && t.kind != "interface") "implements" else "extends"
                out += Relation(kind, t, target)
            }
            t.fieldTypes.mapNotNull { resolve(t, it) }.forEach { out += Relation("has", t, it) }
            t.created.mapNotNull { resolve(t, it) }.filter { !it.isAbstract && it.kind != "object" }.forEach { out += Relation("creates", t, it) }
            t.used.mapNotNull { resolve(t, it) }.forEach { out += Relation("uses", t, it) }
        }
        return out.filter { r ->
            r.from != r.to && (r.kind != "uses" || out.none { it.from == r.from && it.to == r.to && it.kind != "uses" })
        }
    }

    private companion object {
        const val MAX_FILES = 400
        const val MAX_EXTERNAL_FILES = 30
        const val MAX_TYPES = 30
        val LOCATION = Regex("""^(.+?):(\d+)(?:-\d+)?$""")
    }
}

internal data class Relation(val kind: String, val from: Type, val to: Type)

internal class Super(val name: String, val implements: Boolean)

internal class Member(
    val visibility: String,
    val signature: String,
    val returns: String?,
    val isFunction: Boolean,
    val isAbstract: Boolean,
)

/** A type as read from its file, with the names its members and body mention. */
internal class Type(
    val pkg: String,
    val id: String,
    val name: String,
    val kind: String,
    val file: String,
    val line: Int,
    val external: Boolean,
    val supers: List<Super>,
) {
    var endLine = line
    val members = ArrayList<Member>()
    val fieldTypes = LinkedHashSet<String>()

    /** The types its fields hold directly, not inside a collection. */
    val held = LinkedHashSet<String>()
    val created = LinkedHashSet<String>()
    val used = LinkedHashSet<String>()
    val isAbstract get() = kind == "interface" || kind == "abstract class"
}
