/*
 * Turns optional root and title arguments into a database schema diagram card for the chat, plus a
 * text summary for the model. The manager is built once from the code index and reused by every
 * call. execute first asks the manager for schema roots and fails if none exist. It then picks the
 * requested root, or the first one found, and loads that diagram. The table, relationship and
 * migration counts go both into the reply text and into the widget data.
 */
package app.agent

import com.altatix.client.response.WidgetResponse
import com.altatix.diagram.schema.DefaultDatabaseManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class DatabaseSchemaTool(index: CodeIndex) : AgentTool {
  private val manager = DefaultDatabaseManager(index)

  override val name = "show_database_diagram"
  override val title = "Drawing a database schema"
  override val description =
    "Put a source-linked database schema diagram in chat from SQL migrations or schema " +
      "files. Use it for tables, columns, primary keys, foreign keys, migration order, " +
      "and relationships. It reads files locally and never connects to a database."
  override val schema = JsonObjectSchema.builder()
    .addStringProperty("root", "Optional SQL directory; use a path from list_files.")
    .addStringProperty("title", "A short name for the schema hunt.")
    .required("title")
    .build()

  override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
    val sources = manager.findRoots()
    if (sources.isEmpty()) {
      throw ToolException(
        "No SQL schema files were found.",
        "look for .sql migrations or schema files with list_files."
      )
    }
    // Slashes are trimmed from both ends, so "/db/migrations/" becomes "db/migrations"; a missing
    // root, or one that is blank after trimming, falls back to the first root found.
    val root = JsonArgs.string(args, "root")?.trim('/')?.takeIf { it.isNotBlank() }
      ?: sources.first().dir
    // A null here means nothing loaded at the chosen root, even though other roots held schema
    // files.
    val diagram = manager.loadDiagram(root)
      ?: throw ToolException("No SQL schema was found at $root.")
    // Titles are capped at 80 characters; a missing title becomes "Database schema".
    val schemaTitle = (JsonArgs.string(args, "title") ?: "Database schema").take(80)
    val text = "The user now sees the database schema hunt $schemaTitle: " +
      "${diagram.tables.size} tables and ${diagram.edges.size} relationships across " +
      "${diagram.migrations.size} migration steps."
    return ToolOutcome(
      text = text,
      summary = schemaTitle,
      widget = WidgetResponse(
        chatId = ChatIds.chatIdOf(context),
        kind = "database_diagram",
        title = schemaTitle,
        data = mapOf(
          "root" to diagram.root,
          "tables" to diagram.tables.size,
          "relations" to diagram.edges.size,
          "migrations" to diagram.migrations.size,
          "file" to diagram.files.firstOrNull(),
          "startLine" to diagram.tables.firstOrNull()?.line
        )
      ),
      hint = "the schema card is on screen. Mention one relationship or " +
        "migration insight, not a table-by-table inventory."
    )
  }
}
