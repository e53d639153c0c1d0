package app.agent

/** Reference to [SessionConfig.isToolEnabled] as a `(AgentTool) -> Boolean`. */
class ToolEnabledCheck(private val config: SessionConfig) {
  fun isEnabled(spec: AgentTool): Boolean {
    // Asks the config on every call; no result is cached here.
    return config.isToolEnabled(spec)
  }
}
