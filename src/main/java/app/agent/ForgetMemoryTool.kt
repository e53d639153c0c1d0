/*
 * Deletes one remembered fact about the open folder, chosen by id. The id argument, an open folder
 * and an existing memory are all required, and each missing one raises a ToolException. Memories
 * are stored per folder, keyed by the folder's root path as a string, so the same id only matches
 * within the folder that is open. On success the removed memory's text is returned.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Lets the agent forget one memory of the open folder by its id.
 */
internal class ForgetMemoryTool(
    private val memories: MemoryRepository,
    private val folder: CodeIndex,
) : AgentTool {
    override val name: String = "forget"
    override val title: String = "Forgetting"
    override val kind: String = "memory"
    override val description: String =
        "Forget one thing you remember about this folder, by its id from the memory that comes " +
            "with the question: when the user takes it back, or it is no longer true. To change a " +
            "memory, forget it and remember the new one."
    override val schema: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("id", "The memory's id.")
            .required("id")
            .build()

    /**
     * This tool is not marked as auto-approved, which sets it apart from tools that return true
     * here.
     */
    override val isAutoApproved: Boolean = false

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        val id =
            JsonArgs.string(args, "id")
                ?: throw ToolException(
                    "id is required.",
                    "ids are listed with the memory that comes with the question.",
                )
        val root = folder.path()?.toString() ?: throw ToolException("No folder is open, so nothing is remembered.")
        // `forget` returns null when this folder has no memory with that id. Otherwise it returns
        // the removed memory, whose text is echoed in both the output and the summary.
        val forgotten =
            memories.forget(root, id)
                ?: throw ToolException(
                    "Nothing is remembered with the id $id.",
                    "ids are listed with the memory that comes with the question.",
                )
        return ToolOutcome(text = "Forgotten: ${forgotten.text}", summary = forgotten.text)
    }
}
