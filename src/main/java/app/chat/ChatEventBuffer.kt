package app.chat

import com.altatix.client.response.ChatEvent

/**
 * Bounded buffer of chat events that holds at most [capacity] events.
 * An event of type "done" marks the end of a stream.
 */
class ChatEventBuffer(
    capacity: Int = 64,
    getTimeMillis: () -> Long = { System.currentTimeMillis() }
) : TimedBuffer<ChatEvent>(
    isTerminal = { event -> event.type == "done" },
    capacity = capacity,
    getTimeMillis = getTimeMillis
) {
    // Empty companion object lets extension functions be declared and called as
    // ChatEventBuffer.name().
    companion object
}
