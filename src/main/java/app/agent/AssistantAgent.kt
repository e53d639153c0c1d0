package app.agent

import com.altatix.assistant.agent.AssistantTools
import com.altatix.client.request.ChatContextRequest
import com.altatix.diagram.classes.DefaultClassDiagramManager
import com.altatix.diagram.schema.DefaultDatabaseManager

/**
 * The primary assistant agent: file search, workspace, memory, chat and editor
 * tools, plus a curated tool catalog unless [withCatalog] is off.
 */
class AssistantAgent(
    codeIndex: CodeIndex,
    memory: MemoryRepository,
    workspaceInfo: WorkspaceInfo,
    attachments: AttachmentStore? = null,
    gitSource: GitInfoSource? = null,
    fileEditor: FileEditor? = null,
    sandbox: () -> Sandbox? = { null },
    extraTools: List<AgentTool> = emptyList(),
    extraAgentTools: List<AgentTool> = emptyList(),
    /** Builds the tool catalog and adds the skill tool; false offers the tools without a catalog. */
    withCatalog: Boolean = true,
) : AutoCloseable, SessionConfig {
    override val id: String = "assistant"

    private val searchTools = FileSearchTool.Factory.createTools(codeIndex)

    // Both chat tools get the index path through a lambda instead of a fixed value.
    private val chatTools: List<AgentTool> = listOf(
        ChatStatsTool(workspaceInfo) { codeIndex.path() },
        ChatHistoryTool(workspaceInfo) { codeIndex.path() },
    )

    // listOfNotNull drops the change reader when readChangeTool returns null. extraAgentTools join
    // here, so unlike extraTools their names never reach alwaysVisible.
    private val toolList: List<AgentTool> = buildList {
        addAll(
            listOfNotNull(
                WorkspaceTool(codeIndex),
                ProjectTool(codeIndex),
                ContextTool(sandbox),
                readChangeTool(attachments, gitSource),
                SchemaTables(DefaultDatabaseManager(codeIndex)),
                ShowCodeTool(codeIndex),
                ShowCallPathTool(codeIndex),
                ShowWalkthroughTool(codeIndex),
                SequenceDiagramTool(codeIndex),
                ShowDiagramTool(codeIndex),
                DatabaseSchemaTool(codeIndex),
            ),
        )
        addAll(extraAgentTools)
        addAll(chatTools)
    }

    // extraTools are appended here, so their names become part of alwaysVisible and pass allows.
    private val ownTools = listOf(
        EditFileTool(codeIndex),
        CreateFileTool(codeIndex),
        PatchFileTool(codeIndex),
        OverwriteFileTool(codeIndex),
        DeleteFileTool(codeIndex),
        MoveFileTool(codeIndex),
        ClassDiagramTool(DefaultClassDiagramManager(codeIndex), codeIndex),
        TodoTool(),
    ) + extraTools

    private val memoryTools = listOf(
        RememberTool(memory, codeIndex),
        ForgetMemoryTool(memory, codeIndex),
    )

    // The editor tools come as a pair: both are present with a fileEditor, and neither is without
    // one. SkillTool gets the agent through a lambda because catalog is initialized only after
    // this property.
    override val toolConfig = ToolConfig(
        buildList<AgentTool> {
            addAll(searchTools)
            addAll(toolList)
            addAll(ownTools)
            addAll(memoryTools)
            addAll(listOfNotNull(fileEditor?.let { OpenInEditorTool(it) }, fileEditor?.let { EditorSelectionTool(it) }))
            if (withCatalog) {
                add(SkillTool { this@AssistantAgent })
            }
        },
    )

    /** The agent's curated tool catalog; null without [withCatalog]. */
    override val catalog: SessionCatalog? = if (withCatalog) {
        // This reads toolConfig.registry(), so toolConfig must be declared above catalog; swapping
        // the two would hit an uninitialized toolConfig.
        SessionCatalog(
            toolConfig.registry(),
            AssistantTools.toolGroups,
            AssistantTools.baseTools,
            hints = AssistantTools.toolKeywords,
        )
    } else {
        null
    }

    override val usesSkills: Boolean = true

    override val usesTools: Boolean = true

    /** Names of the agent's own and memory tools, which [allows] always admits. */
    private val alwaysVisible: Set<String> = (ownTools + memoryTools).map { it.name }.toSet()

    // Without a catalog no tools are chosen, and the result is an empty set.
    override fun toolsFor(request: ChatContextRequest): Set<String> =
        if (catalog != null) AssistantTools.selectTools(request) else emptySet()

    // Matching is by name only. For example, a chat tool or a search tool returns false.
    override fun allows(tool: AgentTool): Boolean = tool.name in alwaysVisible

    // A null catalog (withCatalog off) leaves nothing to close.
    override fun close() {
        catalog?.close()
    }

    // buildTools needs no agent instance. SchemaTables is always in its result, and the change
    // reader is added or left out by the same rule as in toolList.
    companion object {
        /** The codebase tools on their own; the change reader joins only when both
         *  [attachments] and [gitSource] are given. */
        fun buildTools(
            codeIndex: CodeIndex,
            attachments: AttachmentStore? = null,
            gitSource: GitInfoSource? = null,
            sandbox: () -> Sandbox? = { null },
        ): List<AgentTool> = listOf<AgentTool>(
            ListFilesTool(codeIndex),
            SearchTextTool(codeIndex),
            ReadContextTool(codeIndex, sandbox),
            GitTool(codeIndex),
            WorkspaceTool(codeIndex),
            LintTool(codeIndex),
            ProjectTool(codeIndex),
            ContextTool(sandbox),
            ContextSnapshotTool(sandbox),
        ) + listOfNotNull(readChangeTool(attachments, gitSource), SchemaTables(DefaultDatabaseManager(codeIndex)))

        /**
         * If only one of the two sources is given, the change reader is left out.
         */
        private fun readChangeTool(attachments: AttachmentStore?, gitSource: GitInfoSource?): ReadChangeTool? =
            if (attachments != null && gitSource != null) ReadChangeTool(attachments, gitSource) else null
    }
}
