/*
 * Exposes a tool that creates a new file from two string arguments, "file" and "content". execute
 * first runs the editing check, then reads both arguments and passes them to the FileEditor's
 * create, with the assistant as author and the context's request id. An EditException from create
 * goes to EditResults.throwEditFailure. A successful result is turned into a ToolOutcome that
 * keeps EditResults' text, summary and hint and adds a widget built from the same result.
 */
package app.agent

import com.altatix.codewriter.Author
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `create_file`: write a brand-new file.
 */
internal class CreateFileTool(
    private val writer: FileEditor,
) : AgentTool {
    override val name = "create_file"
    override val title = "Writing a new file"

    override val readOnly = false

    override val changesFiles = true

    override val description =
        "Create a new file in the open folder with the given content (folders are made as needed). " +
            "Refused if the file exists: change an existing file with edit_file. Follow the conventions " +
            "of the files around it."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder().addStringProperty(
            "file",
            "The new file's path in the folder, such as src/tax/Tax.kt."
        ).addStringProperty("content", "The whole file, ending with a newline.")
            .required("file", "content").build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // The check comes before any argument is read or anything is written.
        EditResults.checkEditingEnabled(context)

        val file = JsonArgs.string(args, "file") ?: throw ToolException("file is required.")
        // A JSON null counts as missing here, but an empty string is not refused.
        val content =
            args.get("content")
                ?.takeUnless { it.isNull }
                ?.asString()
                ?: throw ToolException("content is required.")

        val result = try {
            writer.create(
                relativePath = file,
                content = content,
                author = Author.ASSISTANT,
                requestId = context.requestId
            )
        } catch (exception: EditException) {
            // Only EditException is caught, so any other exception leaves execute as it was
            // thrown.
            EditResults.throwEditFailure(exception)
        }
        // The text, summary and hint of the plain result are kept, and a widget built from
        // the same result is added.
        return EditResults.toToolResult(result, verb = "Created").let { outcome ->
            ToolOutcome(
                outcome.text,
                outcome.summary,
                widget = EditResults.toWidgetResponse(
                    result,
                    context
                ),
                hint = outcome.hint
            )
        }
    }
}
