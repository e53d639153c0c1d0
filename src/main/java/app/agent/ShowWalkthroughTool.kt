/*
 * Offers the model a tool that checks a function reference and optional example inputs, then
 * returns a chat widget describing a walkthrough of that function. The schema declares what the
 * model may send. Execute reads the arguments through JsonArgs, resolves the symbol with
 * SymbolLookup.findFlowNode, and checks each input against the parameter names from
 * index.walkStructure. The outcome carries text for the model, a short summary label, the widget
 * data and a hint on how to describe the card.
 */
package app.agent

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat that starts a step-by-step walkthrough of one function.
 * Nothing runs here: the walkthrough starts when the user presses the card. The
 * target is resolved against the index, so a name that isn't there fails this call.
 */
internal class ShowWalkthroughTool(private val index: CodeIndex) : AgentTool {
    override val name = "show_walkthrough"
    override val title = "Offering a walkthrough"
    override val description =
        "Put a card in the chat that starts a step-by-step walkthrough of one function in the editor. " +
            "With `inputs`, the walkthrough simulates a run for those example values. " +
            "Use it when the user wants to understand how a function works or what happens for a given input."

    /**
     * Only symbol_id is required; each inputs item declares name and value as required, yet
     * execute still tolerates entries lacking either.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "symbol_id",
            "The function: its symbol_id when the question's context gave one, else " +
                "`path/File.kt:42` (a line inside it) or `Owner.name`.",
        )
        .addProperty(
            "inputs",
            JsonArraySchema.builder()
                .description("Optional example values for the function's parameters.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("name")
                        .addStringProperty("value")
                        .required("name", "value")
                        .build(),
                )
                .build(),
        )
        .addStringProperty("reason", "One sentence: what walking through it will show.")
        .required("symbol_id")
        .build()

    override suspend fun execute(jsonInput: JsonNode, context: ToolContext): ToolOutcome {
        val asked = JsonArgs.string(jsonInput, "symbol_id")
            ?: throw ToolException("symbol_id is required.")
        // findFlowNode throws a ToolException when neither the trimmed name nor the strict
        // resolver finds a node, so everything below works on an indexed node.
        val hit = SymbolLookup.findFlowNode(index, asked)

        // An input naming a parameter the function does not have fails the call;
        // entries without a name or value are skipped.
        val structure = index.walkStructure(hit.id)
        // When walkStructure returns null the list is empty, so any named input fails the check
        // below and the card reports zero steps.
        val known = structure?.parameters?.map { it.name } ?: emptyList()
        val knownSet = known.toSet()
        val inputs = buildList {
            // An absent or non-array inputs field yields an empty list rather than an error.
            jsonInput["inputs"]?.takeIf { it.isArray }?.forEach { entry ->
                val parameter = JsonArgs.string(entry, "name") ?: return@forEach
                val value = JsonArgs.string(entry, "value") ?: return@forEach
                if (parameter !in knownSet) {
                    throw ToolException(
                        "${hit.label} has no parameter named $parameter.",
                        "its parameters are: ${knownSet.joinToString().ifEmpty { "none" }}.",
                    )
                }
                // Values are cut to 400 characters; a parameter named twice is kept twice.
                add(mapOf("name" to parameter, "value" to value.take(400)))
            }
        }

        val label = "${hit.owner}.${hit.label}"
        // For example, two inputs end the text with "with 2 example inputs.", one input with "with
        // 1 example input.", and none with just a period after the location.
        val text = "The user now sees a card that starts a walkthrough of $label " +
            "(${hit.file}:${hit.startLine})" +
            if (inputs.isEmpty()) "." else " with ${inputs.size} example input${if (inputs.size == 1) "" else "s"}."

        // In the widget data, steps is the count of the structure's blocks, or 0 without a
        // structure, and reason is cut to 300 characters or left null when absent.
        return ToolOutcome(
            text = text,
            summary = label,
            widget = WidgetResponse(
                chatId = ChatIds.chatIdOf(context),
                kind = "walkthrough",
                title = "Walk through ${hit.label}",
                data = mapOf(
                    "symbolId" to hit.id,
                    "label" to label,
                    "file" to hit.file,
                    "startLine" to hit.startLine,
                    "endLine" to hit.endLine,
                    "steps" to (structure?.blocks?.size ?: 0),
                    "inputs" to inputs,
                    "reason" to JsonArgs.string(jsonInput, "reason")?.take(300),
                ),
            ),
            hint = "nothing has run: the walkthrough starts when the user presses the card. " +
                "A walkthrough with inputs is a simulation, not an execution; say so if you mention it.",
        )
    }
}
