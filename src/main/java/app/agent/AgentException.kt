package app.agent

/** A refused request: [code] names the reason for the app, the message says it to the user. */
class AgentException(val code: String, message: String) : RuntimeException(message)
