package app.agent

/**
 * Asks each provider in turn and returns the first block one of them produces,
 * or null when none has anything to say.
 */
class ChainedContextProvider(
    private val label: String,
    private val providers: List<ContextSource>,
) : ContextSource {
    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        for (provider in providers) {
            // Order decides: once a provider returns a block, later providers are never asked.
            provider.buildContext(turn)?.let { return it }
        }
        return null
    }
}
