/*
 * Gives the demo agent the same file search tools as the assistant plus authoring tools backed by
 * a DemoBackend, all in one ToolConfig, with maxSteps set to 20. verbFor labels each tool by its
 * name.
 */
package app.agent

class DemoAgent(
    codeIndex: CodeIndex,
    backend: DemoBackend,
) : SessionConfig {
    override val id: String = "demo"

    // The file search tools, built the same way as the assistant's.
    private val baseTools = FileSearchTool.Factory.createTools(codeIndex)

    private val authoringTools = listOf(
        DemoCandidatesTool(codeIndex, backend),
        ShowDemoOptionsTool(codeIndex, backend),
        ListRunnersTool(backend),
        RecordInChromeTool(backend),
        DemoFeatureTool(codeIndex, backend),
        DemoNoopTool(),
        RecordScreenTool(backend),
        DemoFromRecordingTool(backend),
        ReadDemoTool(backend),
        WriteDemoTool(backend),
    )

    override val toolConfig = ToolConfig(tools = baseTools + authoringTools)

    override val maxSteps: Int? = 20

    /**
     * Branches are checked in order. For example, "demo_write" gives "act" and "demo_runners"
     * gives "show". Any other name falls through to KoogAdapter.kindOf.
     */
    override fun verbFor(tool: AgentTool): String = when (tool.name) {
        in recordingActions -> "act"
        in runnerUtilities -> "show"
        else -> KoogAdapter.kindOf(tool)
    }

    companion object {
        private val primaryFeatures = setOf("demo_feature", "demo_live", "demo_options", "demo_record", "choices")

        // Tools reported with the "act" verb.
        private val recordingActions = setOf(
            "demo_from_recording", "demo_write", "demo_sign_in", "demo_capture",
        )

        // Tools reported with the "show" verb.
        private val runnerUtilities = setOf("demo_runners")
    }
}
