/*
 * An agent tool that asks the class diagram manager for a diagram of a folder, a file or the types
 * around one class, and returns it twice: as a widget the chat draws and as text the model reads.
 * symbol_id is resolved to a name through the optional code index, falling back to the raw text,
 * before diagramFor is called. A null diagram or one with no classes ends the call with a
 * ToolException that carries a message and advice. describeDiagram builds the text from the same
 * diagram, so the model and the screen name the same types.
 */
package app.agent

import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.WidgetResponse
import com.altatix.diagram.classes.DefaultClassDiagramManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Shows the classes around a symbol, or under a path, with relations and recognized patterns.
 */
class ClassDiagramTool(
    private val diagramManager: DefaultClassDiagramManager,
    private val project: CodeIndex?,
) : AgentTool {

    override val name = "show_class_diagram"
    override val title = "Drawing a class diagram"
    override val description =
        "Put a UML class diagram in the chat: classes and interfaces with their methods, and " +
        "how they relate (extends, implements, has, creates, uses), drawn from the code. It also " +
        "names design patterns the structure shows (Abstract Factory, Factory Method, Decorator, " +
        "Strategy) and the role each class plays. Give `path` (a folder or file, from the project " +
        "root) for its types, or `symbol_id` (a class) for the types around that class. Use it for " +
        "\"how are these classes related\", \"what is the structure\", or a pattern question."

    /**
     * Only title is required; when path is left out it becomes the empty string, which the schema
     * describes as the whole folder.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "path",
            "A folder or file, by its path from the project root; empty for the whole folder.",
        )
        .addStringProperty(
            "symbol_id",
            "Optional: a class, interface or struct, to draw the types around it instead: " +
            "its symbol_id when the question's context gave one, else `path/File.kt:42` " +
            "(a line inside it) or `Owner.name`.",
        )
        .addStringProperty("title", "A few words saying what the diagram shows.")
        .required("title")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        // A blank or whitespace-only symbol_id counts as absent, so focusName stays null and the
        // diagram is drawn by path alone.
        val symbolId = JsonArgs.string(arguments, "symbol_id")?.trim()?.takeIf { it.isNotBlank() }
        // Resolve the symbol through the code index when there is one; otherwise use it as given.
        val focusName = symbolId?.let { id ->
            project?.let { SymbolLookup.resolveName(it, id) } ?: id
        }
        // Trimming slashes at both ends makes "/src/app/" and "src/app" the same path.
        val path = JsonArgs.string(arguments, "path")?.trim()?.trim('/').orEmpty()

        // A null result is reported as a missing class when a focus was given, and as no open
        // folder otherwise.
        val diagram = diagramManager.diagramFor(path = path, focus = focusName) ?: throw ToolException(
            focusName?.let { "The index has no class for \"$it\"." } ?: "No folder is open.",
            "name the class by its symbol_id when the question's context gave one, else " +
                "`path/File.kt:42` (a line inside it) or `Owner.name`.",
        )
        // A non-null diagram can still hold no types, for example for a folder without source
        // files; this case gets its own message.
        if (diagram.classes.isEmpty()) {
            val of = path.ifEmpty { "the folder" }
            throw ToolException(
                "No classes, interfaces or structs were found in $of.",
                "pick a folder that holds source files.",
            )
        }

        // The fallback title uses diagram.scope, the scope the manager reports, not the raw path
        // argument.
        val title = JsonArgs.string(arguments, "title")
            ?: "Classes of ${diagram.scope}"
        // Both the summary and the widget title are cut to 80 characters. The widget data carries
        // only counts and pattern names, while the full listing goes to the model in text.
        return ToolOutcome(
            text = describeDiagram(diagram),
            summary = "${title.take(80)} · ${diagram.classes.size} types",
            widget = WidgetResponse(
                chatId = ChatIds.chatIdOf(context),
                kind = "class_diagram",
                title = title.take(80),
                data = mapOf(
                    "path" to diagram.scope,
                    "focus" to diagram.focus,
                    "classes" to diagram.classes.size,
                    "relations" to diagram.relations.size,
                    "patterns" to diagram.patterns.map { it.name },
                ),
            ),
            hint = "the diagram is on screen. Do not list its classes again; explain the " +
                "structure in a few sentences, and the role of each class in a pattern it shows.",
        )
    }

    /**
     * Describes the diagram to the model: its types, relations, patterns and what was left out.
     */
    private fun describeDiagram(diagram: ClassDiagram): String {
        // Relations, the focus and pattern roles refer to classes by id; this map turns each id
        // into its name.
        val nameOf = diagram.classes.associate { it.id to it.name }
        val subject = when {
            diagram.focus != null -> "the types around ${nameOf[diagram.focus]}"
            diagram.scope.isEmpty() -> "the whole folder"
            else -> diagram.scope
        }
        val out = StringBuilder(
            "The user now sees a class diagram of $subject: ${diagram.classes.size} types, " +
                "${diagram.relations.size} relations.\n",
        )
        out.append("Types:\n")
        for (box in diagram.classes) {
            val where = buildString {
                if (box.external) append("declared outside, ")
                append("${box.file}:${box.line}")
            }
            val members = if (box.members.isEmpty()) ""
            else ": " + box.members.joinToString("; ") { member ->
                "${member.visibility}${member.signature}"
            }
            // Each type becomes one line: its name, its kind in guillemets, its location, then its
            // members joined by "; ".
            out.append("- ${box.name} «${box.kind}» ($where)$members\n")
        }
        if (diagram.relations.isNotEmpty()) {
            out.append("Relations:\n")
            // groupBy keeps kinds in the order they first appear. For example, extends A→B, uses
            // B→C and extends C→D print as "- extends: A → B; C → D" and then "- uses: B → C".
            val byKind = diagram.relations.groupBy { it.kind }
            for ((kind, relations) in byKind) {
                val pairs = relations.joinToString("; ") { r ->
                    "${nameOf[r.from]} → ${nameOf[r.to]}"
                }
                out.append("- $kind: $pairs\n")
            }
        }
        for (pattern in diagram.patterns) {
            // The role is lowercased so it reads inside the sentence, as in "Circle is the
            // concrete product".
            val roles = pattern.roles.entries.joinToString("; ") { (id, role) ->
                "${nameOf[id]} is the ${role.lowercase()}"
            }
            out.append("Pattern ${pattern.name}: ${pattern.evidence} Roles: $roles.\n")
        }
        // These lines appear only when something was left out, and they tell the model that a
        // narrower path would show more.
        if (diagram.omitted > 0) {
            out.append("${diagram.omitted} less connected types are not drawn; a narrower path draws them.\n")
        }
        if (diagram.skippedFiles > 0) {
            out.append("${diagram.skippedFiles} files were not read because the folder is large; a narrower path reads them.\n")
        }
        // trimEnd drops the final newline that the last appended line leaves.
        return out.toString().trimEnd()
    }
}
