package app.agent

/** What a tool's flags mean to a turn. */
object ToolKinds {
    fun isReadOnly(tool: AgentTool): Boolean = tool.readOnly

    /** A read of the open folder, whose result gets a citation marker. */
    fun isSource(tool: AgentTool): Boolean = tool.readsFolder

    /** A tool that writes files, after which earlier reads are stale. */
    fun clearsSources(tool: AgentTool): Boolean = tool.changesFiles

    /** A tool that edits the folder, refused while edits are off. */
    fun isEditTool(tool: AgentTool): Boolean = tool.changesFiles
}

/** The verb a tool's step is reported with when the agent names none. */
object KoogAdapter {
    fun kindOf(tool: AgentTool): String = tool.kind ?: if (tool.readOnly) "read" else "act"
}
