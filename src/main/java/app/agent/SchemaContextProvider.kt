/*
 * Describes the database schema the user is viewing, either as one table or as all tables. It
 * returns null when the turn has no database request, no schema client is set, or no diagram loads
 * for the root. The root has its leading and trailing slashes trimmed before it is loaded.
 */
package app.agent

import com.altatix.client.response.CodeLocation

class SchemaContextProvider(
  private val schemaClient: SchemaSource?,
) : ContextSource {
  private val type = "schema"

  override suspend fun buildContext(turn: TurnContext): ContextBlock? {
    val database = turn.contextRequest?.database ?: return null
    val client = schemaClient ?: return null
    val root = database.root.trim('/')
    val diagram = client.loadDiagram(root = root) ?: return null
    val name = database.table
    // A table is looked up only when a name was given. A name with no match also leaves table
    // null.
    val table = name?.let { SchemaTables.findTable(diagram, it) }

    // An empty diagram root is worded as "the whole folder", while root= in the view text still
    // shows the raw, empty value.
    val where = diagram.root.ifEmpty { "the whole folder" }
    val view = "the schema view of $where (root=${diagram.root})"
    // A found table is described alone with its location. With no name, or a name not found, all
    // tables are listed, cut to 8,000 by TextLimiter.limit.
    return if (table != null) {
      ContextBlock(
        text =
          buildString {
              appendLine("The user is in $view, looking at the table ${table.name}. Read the rest with read_schema.")
              appendLine()
              append(SchemaTables.describeTable(diagram, table))
            },
        locations = listOf(CodeLocation(table.file, table.line, table.endLine, table.name)),
      )
    } else {
      ContextBlock(
        text =
          buildString {
              appendLine("The user is in $view. Its tables:")
              appendLine()
              append(TextLimiter.limit(SchemaTables.describeAll(diagram), 8_000, "read_schema lists and reads every table."))
            },
      )
    }
  }
}
