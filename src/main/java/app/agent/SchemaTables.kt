/*
 * Answers read_schema from a SchemaDiagram that the SchemaSource builds from the folder's SQL
 * files. execute loads the diagram for the given root. With no table name, it renders every table
 * through describeAll, limited to 20 000 characters. With a name, it finds that one table and
 * renders it through describeTable along with its declared location. The companion functions take
 * the diagram as an argument, so other code can reuse them on any diagram.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import com.altatix.diagram.schema.SchemaDiagram
import com.altatix.diagram.schema.SchemaTable
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reads tables of the folder's SQL schema: one table with its columns and keys, or all of them. */
class SchemaTables(private val source: SchemaSource) : AgentTool {
    override val name = "read_schema"
    override val title = "Reading the database schema"
    override val description =
        "Read the database schema from the folder's SQL migrations or schema files: a table's " +
            "columns, primary key, foreign keys and the tables that reference it, or every table " +
            "with the migration order. It reads files locally and never connects to a database."
    override val schema = JsonObjectSchema.builder()
        .addStringProperty("table", "Optional table name; leave it out to read every table.")
        .addStringProperty("root", "Optional SQL directory; use a path from list_files. Empty reads the whole folder.")
        .build()
    override val readsFolder = true

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Slashes are trimmed from both ends, so "/db/" and "db" give the same root, and a missing
        // root becomes "", the whole folder.
        val root = JsonArgs.string(args, "root")?.trim('/').orEmpty()
        val diagram = source.loadDiagram(root) ?: throw ToolException(
            "No SQL schema was found in ${root.ifEmpty { "the folder" }}.",
            "look for .sql migrations or schema files with list_files.",
        )
        // A missing or blank table name returns early with every table.
        val name = JsonArgs.string(args, "table")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return ToolOutcome(
                text = TextLimiter.limit(describeAll(diagram), 20_000, "read_schema with a table reads one table."),
                summary = "${diagram.tables.size} tables",
            )
        // The error lists the schema's table names, cut to 2 000 characters, so the model can
        // retry with one of them.
        val table = findTable(diagram, name) ?: throw ToolException(
            "The schema has no table $name.",
            "its tables are: ${diagram.tables.joinToString { it.name }.take(2_000)}.",
        )
        return ToolOutcome(
            text = describeTable(diagram, table),
            summary = "${table.name} · ${table.columns.size} columns",
            locations = listOf(CodeLocation(table.file, table.line, table.endLine, table.name)),
        )
    }

    companion object {
        /** The table named [name], with or without its schema prefix, ignoring case. */
        fun findTable(diagram: SchemaDiagram, name: String): SchemaTable? {
            // Surrounding double quotes or backticks are dropped, so a quoted identifier matches
            // its bare name.
            val wanted = name.trim().trim('"', '`')
            // An exact case-insensitive match wins. Failing that, both names are compared after
            // their last dot, so "users" finds "public.users" and "app.users" also finds
            // "public.users". When several tables share that last part, the first in diagram order
            // is returned.
            return diagram.tables.firstOrNull { it.name.equals(wanted, true) }
                ?: diagram.tables.firstOrNull { it.name.substringAfterLast('.').equals(wanted.substringAfterLast('.'), true) }
        }

        /** One table: where it is declared, its columns and keys, and the tables that reference it. */
        fun describeTable(diagram: SchemaDiagram, table: SchemaTable): String = buildString {
            append("- ${table.name} (${table.file}:${table.line}-${table.endLine})")
            if (table.primaryKey.isNotEmpty()) append(", primary key (${table.primaryKey.joinToString()})")
            append(':')
            // Outgoing foreign keys are the edges starting at this table, matched by its exact
            // name.
            val keys = diagram.edges.filter { it.from == table.name }
            for (column in table.columns) {
                // trimEnd drops the trailing space when a column has no type.
                append("\n  ${column.name} ${column.type}".trimEnd())
                if (!column.nullable) append(" not null")
                // Each key whose columns include this column adds an arrow, so a column in a
                // composite key shows the referenced table with its whole column list.
                keys.filter { column.name in it.columns }.forEach { append(" → ${it.to}(${it.toColumns.joinToString()})") }
            }
            // Incoming keys list each referencing table with its own key columns.
            val referencedBy = diagram.edges.filter { it.to == table.name }
            if (referencedBy.isNotEmpty()) {
                append("\n  referenced by ${referencedBy.joinToString { "${it.from}(${it.columns.joinToString()})" }}")
            }
        }

        /** Every table, after the counts and the order the migrations apply in. */
        fun describeAll(diagram: SchemaDiagram): String = buildString {
            append("${diagram.tables.size} tables and ${diagram.edges.size} foreign keys, from ${diagram.files.size} SQL files")
            // appendLine ends the header, so "Migration order:" and "Tables:" each start on a new
            // line.
            appendLine(if (diagram.root.isEmpty()) " in the folder." else " under ${diagram.root}.")
            if (diagram.migrations.isNotEmpty()) {
                appendLine("Migration order:")
                // Steps are numbered from 1 in the diagram's migration order, and a step that
                // creates no table reads "no table".
                diagram.migrations.forEachIndexed { i, step ->
                    appendLine("${i + 1}. ${step.file} (version ${step.version}): ${step.tables.joinToString().ifEmpty { "no table" }}")
                }
            }
            appendLine("Tables:")
            // Table blocks are joined by single newlines, and each block already spans several
            // lines.
            append(diagram.tables.joinToString("\n") { describeTable(diagram, it) })
        }
    }
}
