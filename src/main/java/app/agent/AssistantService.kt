package app.agent

import com.altatix.client.response.ChatEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The assistant backend wired by [AssistantSession.create]. */
public class AssistantService(
    private val chat: ChatClient,
    private val contract: CodeIndex,
    private val store: ConversationStore,
    private val events: EventSink,
    private val runner: ChatTurnRunner,
    // Pricing and usage ledger.
    public val usage: UsageLedger,
    // The assistant agent and the optional demo agent.
    private val agents: AgentRegistry,
    private val memories: MemoryRepository,
    // The keyed client over the stored key; null when a chat client was injected.
    private val keyed: KeyedAiClient? = null,
    private val attachments: AttachmentStore? = null,
    private val titler: TitleGenerator? = null,
    private val limits: AgentLimits = AgentLimits.defaults(),
) : AssistantApi {
    // Bounded id-to-id map in access order: least recently used entries are dropped past 256.
    private val providerOf = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        // Called after each insert. With access order on, reads also refresh an entry. Inserting a
        // 257th distinct key returns true and drops the least recently touched one, so the size
        // never exceeds 256. The 64 is only the initial capacity.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean = size > 256
    }

    // Narrows each event's sequence number to Int.
    private fun withIntSequence(source: Flow<Pair<Long, ChatEvent>>): Flow<Pair<Int, ChatEvent>> =
        source.map { (sequence, event) -> sequence.toInt() to event }
}
