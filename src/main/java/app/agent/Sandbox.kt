package app.agent

/** The app's options for what the agent may reach beyond the index. */
interface Sandbox
