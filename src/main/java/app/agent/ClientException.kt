package app.agent

/** A call to a client (a model provider, the app's code index) failed. */
class ClientException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
