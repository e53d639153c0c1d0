package app.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * One stream's items, numbered from 0 in the order they came, of which the last [capacity] are
 * kept. The first item [isTerminal] accepts closes the stream; [closedAt] says when.
 */
open class TimedBuffer<T>(
    private val isTerminal: (T) -> Boolean,
    private val capacity: Int,
    private val getTimeMillis: () -> Long,
) {
    private val items = ArrayDeque<T>()

    /** How many items were ever added; the next item's index. */
    private val added = MutableStateFlow(0L)

    /** When the terminal item came; null while the stream is open. */
    @Volatile
    var closedAt: Long? = null
        private set

    val isClosed: Boolean get() = closedAt != null

    /** Adds [item] and returns its index. */
    fun append(item: T): Long = synchronized(this) {
        items.addLast(item)
        if (items.size > capacity) items.removeFirst()
        if (closedAt == null && isTerminal(item)) closedAt = getTimeMillis()
        added.value++
    }

    /** True when the stream closed more than [millis] ago. */
    fun closedFor(millis: Long): Boolean = closedAt?.let { getTimeMillis() - it > millis } ?: false

    /**
     * The items from [index] on with their indexes, then the ones still to come, up to the
     * terminal one. Items already dropped are skipped: the flow starts at the oldest kept.
     */
    fun from(index: Long): Flow<Pair<Long, T>> = flow {
        var next = index
        while (true) {
            val (batch, closed) = synchronized(this@TimedBuffer) {
                val first = added.value - items.size
                next = maxOf(next, first)
                (next until added.value).map { it to items[(it - first).toInt()] } to isClosed
            }
            for (pair in batch) {
                emit(pair)
                next = pair.first + 1
                if (isTerminal(pair.second)) return@flow
            }
            // Nothing more comes once the stream is closed, as when [index] is past its end.
            if (closed) return@flow
            val seen = next
            added.first { it > seen }
        }
    }
}
