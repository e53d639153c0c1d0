/*
 * Checks a request to show a span of an indexed file, reads that span through the index, and
 * returns a code card widget plus text for the model. The checks run in a fixed order: required
 * arguments, indexed path, line order, the 60-line limit, and then the read itself. The read
 * happens only after every argument check passes. The reply text and the summary use the file and
 * lines that readSpan returned, not the raw arguments.
 */
package app.agent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class ShowCodeTool(private val index: CodeIndex) : AgentTool {
  override val name = "show_code"

  override val title = "Showing code"
  override val description =
    "Put a code card in the chat: the given lines of a file, highlighted, with a button " +
      "that opens them in the editor. Use it for the one or two spans that answer the " +
      "question, after you have read them. At most 60 lines."
  override val schema = JsonObjectSchema.builder()
    .addStringProperty("file", "The file's path from the project root.")
    .addIntegerProperty("start_line", "First line, from 1.")
    .addIntegerProperty("end_line", "Last line, inclusive.")
    .addStringProperty("title", "A few words saying what the lines are.")
    .addStringProperty("note", "Optional: one sentence on what to notice.")
    .required("file", "start_line", "end_line", "title")
    .build()

  override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
    val file = JsonArgs.string(args, "file") ?: throw ToolException("file is required.")
    val startLine = JsonArgs.integer(args, "start_line") ?: throw ToolException("start_line is required.")
    // A missing end_line makes a one-line span at start_line.
    val endLine = JsonArgs.integer(args, "end_line") ?: startLine
    if (!index.isIndexed(file)) throw ToolException("$file is not an indexed source file.", "give the path from the project root, as you read it.")
    if (endLine < startLine) throw ToolException("end_line is before start_line.")
    val spanLength = endLine - startLine + 1
    if (spanLength > 60) {
      throw ToolException("That is $spanLength lines; a code card holds at most 60.", "show the lines that matter, or two cards.")
    }

    val snippet = index.readSpan(file, startLine, endLine) ?: throw ToolException("$file could not be read.")
    // Without a title, the file's base name is used, so "src/a/B.kt" becomes "B.kt"; the result is
    // capped at 80 characters.
    val cardTitle = (JsonArgs.string(args, "title") ?: file.substringAfterLast('/')).take(80)
    val note = JsonArgs.string(args, "note")
    val summary = "The user now sees a code card \"$cardTitle\": ${snippet.file}:${snippet.startLine}-${snippet.endLine}."
    return ToolOutcome(
      text = summary,
      summary = "${snippet.file.substringAfterLast('/')}:${snippet.startLine}-${snippet.endLine}",
      widget = WidgetResponse(
        chatId = ChatIds.chatIdOf(context),
        kind = "code",
        title = cardTitle,
        data = mapOf(
          "file" to snippet.file,
          "startLine" to snippet.startLine,
          "endLine" to snippet.endLine,
          "language" to snippet.language,
          "note" to note?.take(300)
        )
      ),
      hint = "the card is on screen. Do not repeat its code in your reply; say what it shows."
    )
  }
}
