package app.agent

import app.chat.ChatEventBuffer
import com.altatix.client.response.ChatEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow

/**
 * The live events of each turn, by turn id. A turn's events stay readable from the start until
 * some minutes after its "done" event, so a client that reconnects can replay them.
 */
class EventSink {
    private val buffers = ConcurrentHashMap<String, ChatEventBuffer>()

    /** Starts the turn's broadcast; finished turns kept past their time are dropped here. */
    fun open(turnId: String) {
        buffers.values.removeIf { it.closedFor(KEEP_MILLIS) }
        buffers[turnId] = ChatEventBuffer()
    }

    /** Adds [event] to the turn's broadcast; a turn never opened takes none. */
    fun publish(turnId: String, event: ChatEvent) {
        buffers[turnId]?.append(event)
    }

    /** The turn's events from [fromIndex] with their indexes; null for a turn not held. */
    fun stream(turnId: String, fromIndex: Int): Flow<Pair<Long, ChatEvent>>? =
        buffers[turnId]?.from(fromIndex.toLong())

    /** True until the turn's "done" event. */
    fun isRunning(turnId: String): Boolean = buffers[turnId]?.isClosed == false

    /** True while the turn runs and for some minutes after, while its events can be replayed. */
    fun isActive(turnId: String): Boolean = buffers[turnId]?.closedFor(KEEP_MILLIS) == false

    private companion object {
        const val KEEP_MILLIS = 10 * 60 * 1000L
    }
}
