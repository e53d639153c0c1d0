package app.agent;

import kotlin.coroutines.Continuation;

/** Contributes optional text to a turn's context. Null means nothing to add. */
public interface ContextSource {
    /**
     * Implementations may return the block directly instead of suspending.
     */
    Object buildContext(TurnContext turnContext, Continuation<? super ContextBlock> continuation);
}
