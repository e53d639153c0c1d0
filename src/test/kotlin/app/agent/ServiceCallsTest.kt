/*
 * Drives the assistant service end to end through TestSession, covering status and settings, model
 * lists, sending turns, turns that overlap, aborts and conversation listing. Each test opens a
 * TestSession with use, so its model server is stopped afterwards. Several tests build a second
 * AssistantSession over the same data folder to check what a new session reads back. The session
 * helper wraps the chat client in Gated, so a CountDownLatch decides when model calls may go on,
 * and a test can look at a turn while it still runs. codeOf turns an AgentException into its code,
 * so refusals compare as plain strings.
 */
package app.agent

import app.stubs.ListedCaches
import app.stubs.ModelServer
import app.stubs.StoredChats
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.LocalModelsResponse
import com.altatix.notification.Work
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import dev.langchain4j.model.chat.request.ChatRequest as ModelRequest

class ServiceCallsTest {
    @Test
    fun `the status names the provider in use, its model and every provider's readiness`() = runBlocking {
        TestSession().use { t ->
            val status = t.service.getAiStatus()
            // The session starts on the local provider with no key, so keyHint is null and the
            // endpoint is the loopback URL built from the model server's port.
            assertEquals(
                listOf(true, "local", "Local model", ModelServer.MODEL, "http://127.0.0.1:${t.model.port}/v1", null),
                listOf(status.available, status.providerId, status.provider, status.model, status.endpoint, status.keyHint),
            )
            // On this service getAiStatus reports keyEditable false while fetchAiStatus reports
            // true, so the two reads are checked apart.
            assertTrue(status.unmetered && !status.keyEditable)
            val ready = status.providers.associate { it.id to it.ready }
            // associate keeps insertion order, so keys.toList() checks the providers' order as
            // well as their ids: the three hosted ids first, then local.
            assertEquals(listOf("gemini", "claude", "codex", "local"), ready.keys.toList())
            // With no key saved the gemini entry is not ready, while the running local server
            // makes local ready.
            assertEquals(false to true, ready["gemini"] to ready["local"])
            assertTrue(t.service.fetchAiStatus().keyEditable)
        }
    }

    @Test
    fun `saved settings answer the status and hold in a new session over the same data folder`() = runBlocking {
        TestSession().use { t ->
            val gemini = t.service.setModelConfig("google", "gemini-2.5-pro", " key-abcd1234 ")
            assertEquals(listOf("gemini", "gemini-2.5-pro", "…1234", "saved"), listOf(gemini.providerId, gemini.model, gemini.keyHint, gemini.keySource))
            assertTrue(gemini.available && gemini.providers.first { it.id == "gemini" }.ready)
            val url = "http://localhost:${t.model.port}/v1"
            // The fifth argument false turns the assistant off, which is why available reads
            // false; the same setting makes sendChat answer AI_OFF in the send-refusal test.
            val local = t.service.updateAiSettings("local", "m2", url, "light", false, "high")
            assertEquals(listOf(false, "local", "m2", "light", "high", url), listOf(local.available, local.providerId, local.model, local.lightModel, local.thinking, local.endpoint))
            // A fresh session over the same data folder must return an equal status, so every
            // field set above has to be written to disk.
            val again = AssistantSession.create(t.data, t.index, StoredChats(t.data)).service
            assertEquals(local, again.fetchAiStatus())
            // An empty model and a blank key clear both: model becomes null, keySaved false, and
            // the gemini provider is no longer ready.
            val cleared = again.setModelConfig("gemini", "", " ")
            assertEquals(listOf(null, false, false), listOf(cleared.model, cleared.keySaved, cleared.providers.first { it.id == "gemini" }.ready))
        }
    }

    @Test
    fun `a session over an injected chat client has no key store and no CLI to ask`() = runBlocking {
        TestSession().use { t ->
            val session = session(t, CountDownLatch(0))
            // The host is attached so the progress log records the CLI listing attempt below.
            val host = RecordingHost().also { session.attach(it, null) }
            val service = session.service
            // The four calls that read or write keys, settings or local models all refuse with the
            // same code when the client is injected.
            assertEquals(
                List(4) { "AI_KEY_NOT_EDITABLE" },
                listOf(
                    codeOf { service.setModelConfig("local", "m", null) },
                    codeOf { service.updateAiSettings("local", "m", null, null, true, null) },
                    codeOf { service.fetchAiStatus() },
                    codeOf { service.getLocalModels("local") },
                ),
            )
            // A CLI listing is refused as AI_SETTING_INVALID, yet the log shows the work began and
            // then failed with the message, so the failure is also reported as tracked work.
            assertEquals("AI_SETTING_INVALID", codeOf { service.listModels("claude", true) })
            assertEquals(listOf("begin model-catalog", "fail: This build cannot query an installed CLI."), host.log)
        }
    }

    @Test
    fun `model lists come from the catalog, the local server, and the client itself as tracked work`() = runBlocking {
        TestSession().use { t ->
            val claude = t.service.listModels("anthropic", false)
            assertEquals(listOf("catalog", "2025-10", listOf("sonnet", "opus", "haiku")), listOf(claude.source, claude.asOf, claude.models.map { it.id }))
            val url = "http://127.0.0.1:${t.model.port}/v1"
            // The local list is read from the running server: source "server", note carries the
            // endpoint URL, and the server's model is the only entry.
            val local = t.service.listModels("local", false)
            assertEquals(listOf("server", url, listOf(ModelServer.MODEL), true), listOf(local.source, local.note, local.models.map { it.id }, local.unmetered))
            assertEquals(LocalModelsResponse(url, listOf(ModelServer.MODEL)), t.service.getLocalModels("local"))
            // The host is attached only now, so the catalog reads above leave nothing in its log.
            val host = RecordingHost().also { t.session.attach(it, null) }
            // An unknown provider is refused before any work begins; the log below holds only two
            // begin/complete pairs, for the local refresh and the CLI listing.
            assertEquals("AI_SETTING_INVALID", codeOf { t.service.listModels("mistral", true) })
            assertEquals(listOf(ModelServer.MODEL), t.service.listModels("local", true).models.map { it.id })
            // With refresh true the listing comes from the installed CLI and has one model.
            val cli = t.service.listModels("claude", true)
            assertEquals("cli" to 1, cli.source to cli.models.size)
            assertEquals(listOf("begin model-catalog", "complete", "begin model-catalog", "complete"), host.log)
        }
    }

    @Test
    fun `a turn runs on the installed CLI that the settings pick`() = runBlocking {
        TestSession().use { t ->
            t.service.updateAiSettings("codex", "", null, null, null, null)
            val events = t.ask("Where is Cart.total?")
            // The answer is the conversation's last stored message; its content must equal the
            // turn's single text event.
            val answer = t.service.getConversation(events.first().conversation!!.id)!!.messages.last()
            assertEquals(events.single { it.type == "text" }.message to "normal", answer.content to answer.disposition)
            // Usage records calls by turn id, and the first call of this turn names codex as its
            // provider.
            assertEquals("codex", t.session.usage.callsInTurn(answer.turnId).first().provider)
        }
    }

    @Test
    fun `a send is refused for a bad attachment, no text, too much text, an unknown conversation, no folder and AI off`() = runBlocking {
        TestSession().use { t ->
            val s = t.service
            val notes = MediaAttachment("notes.txt", "text/plain", "aGk=")
            // The refusal names the attachment rather than the empty text, so a text/plain
            // attachment is judged before the message body.
            assertEquals("AI_BAD_ATTACHMENT", codeOf { s.sendChat(ChatRequest("", attachments = listOf(notes))) })
            assertEquals("AI_EMPTY_MESSAGE", codeOf { s.sendChat(ChatRequest(" \n ")) })
            // 8001 characters are refused, while the later send of 8000 x's padded with a space at
            // each end is accepted, so length is measured after trimming.
            assertEquals("AI_MESSAGE_TOO_LONG", codeOf { s.sendChat(ChatRequest("x".repeat(8001))) })
            assertEquals("AI_CONVERSATION_NOT_FOUND", codeOf { s.sendChat(ChatRequest("Hi", conversationId = "gone")) })
            // A CodeIndex that delegates to t.index but reports no path gives a session with no
            // open folder.
            val closed = session(t, CountDownLatch(0), object : CodeIndex by t.index {
                override fun path(): Path? = null
            }).service
            assertEquals("AI_NO_WORKSPACE", codeOf { closed.sendChat(ChatRequest("Hi")) })
            assertEquals(emptyList<Any>(), closed.listConversations())
            // Only this send is accepted before AI is turned off, which is why one conversation is
            // listed at the end.
            assertEquals("done", t.events(s.sendChat(ChatRequest(" " + "x".repeat(8000) + " "))).last().type)
            s.updateAiSettings("local", ModelServer.MODEL, null, null, false, null)
            assertEquals("AI_OFF", codeOf { s.sendChat(ChatRequest("Hi")) })
            assertEquals(1, s.listConversations().size)
        }
    }

    @Test
    fun `while a turn runs its conversation takes no other question, and a retried request id gets that turn`() = runBlocking {
        TestSession().use { t ->
            val gate = CountDownLatch(1)
            val s = session(t, gate).service as AssistantService
            val turn = s.sendChat(ChatRequest("Hi", requestId = "r1"))
            val conversation = conversationOf(s, turn)
            // Sending again with requestId r1 returns the same turn id instead of starting a
            // second turn.
            assertEquals(turn, s.sendChat(ChatRequest("Hi", requestId = "r1")))
            assertEquals("AI_TURN_IN_PROGRESS", codeOf { s.sendChat(ChatRequest("Again", conversationId = conversation)) })
            gate.countDown()
            done(s, turn)
            // After the turn is done the request id still maps to it, and the conversation holds
            // just one user/assistant pair, so the retries added no messages.
            assertEquals(turn, s.sendChat(ChatRequest("Hi", requestId = "r1")))
            assertEquals(listOf("user", "assistant"), s.getConversation(conversation)!!.messages.map { it.role })
            // Once the turn is done the conversation takes the next question.
            done(s, s.sendChat(ChatRequest("Again", conversationId = conversation)))
        }
    }

    @Test
    fun `a stopped turn stores its stopped answer and leaves the conversation inactive`() = runBlocking {
        TestSession().use { t ->
            val s = session(t, CountDownLatch(1)).service
            val turn = s.sendChat(ChatRequest("Hi"))
            val conversation = conversationOf(s, turn)
            // While the model call waits, the conversation is active, its generatingTurnId is the
            // turn, and only the user message is stored.
            assertTrue(s.isConversationActive(conversation))
            val running = s.getConversation(conversation)!!
            assertEquals(turn to listOf("user"), running.generatingTurnId to running.messages.map { it.role })
            s.abortChat(turn)
            done(s, turn)
            // The active flag may clear only after the done event, so the test polls every 10 ms
            // for up to 5 s.
            withTimeout(5_000) { while (s.isConversationActive(conversation)) delay(10) }
            val answer = s.getConversation(conversation)!!.messages.last()
            assertEquals("assistant" to "stopped", answer.role to answer.disposition)
            // An unknown conversation id reads as inactive instead of throwing.
            assertFalse(s.isConversationActive("gone"))
        }
    }

    @Test
    fun `conversations are listed, an unanswered question reads as interrupted, and a deleted one is gone`() = runBlocking {
        TestSession().use { t ->
            val answered = t.ask("Where is the cart?").first().conversation!!.id
            // The app closed mid-answer: another session over the same data folder left a question unanswered.
            val closing = session(t, CountDownLatch(1)).service
            val turn = closing.sendChat(ChatRequest("Who calls total?"))
            val open = conversationOf(closing, turn)
            // Both sessions share the data folder, so t.service lists the conversation the other
            // session has open.
            assertEquals(setOf(answered, open), t.service.listConversations().map { it.id }.toSet())
            val read = t.service.getConversation(open)!!
            // Read through a session that is not running the turn, the unanswered question is
            // followed by an assistant message with disposition error, and generatingTurnId is
            // null.
            assertEquals(listOf("user" to "normal", "assistant" to "error"), read.messages.map { it.role to it.disposition })
            assertTrue(read.messages[1].content.contains("interrupted") && read.generatingTurnId == null)
            // Reading twice gives equal messages, so the interrupted answer is not added again on
            // each read.
            assertEquals(read.messages, t.service.getConversation(open)!!.messages)
            t.service.deleteConversation(answered)
            assertNull(t.service.getConversation(answered))
            // The closing session deletes its own open conversation; the list is checked only
            // after done reports that turn finished.
            closing.deleteConversation(open)
            done(closing, turn)
            assertEquals(emptyList<Any>(), t.service.listConversations())
        }
    }

    /**
     * Returns "accepted" when the call completes, or the AgentException's code; any other
     * exception propagates and fails the test.
     */
    private suspend fun codeOf(call: suspend () -> Any?): String =
        try {
            call()
            "accepted"
        } catch (e: AgentException) {
            e.code
        }

    /**
     * The first event of a turn's stream carries its conversation, so the id is known as soon as
     * the turn starts.
     */
    private suspend fun conversationOf(s: AiClient, turn: String): String =
        withTimeout(10_000) { s.streamChatEvents(turn, null).first().second.conversation!!.id }

    private suspend fun done(s: AiClient, turn: String) {
        // Waits up to 60 s for the turn's done event and discards the events.
        withTimeout(60_000) { s.streamChatEvents(turn, null).first { it.second.type == "done" } }
    }

    /** A session over [t]'s data folder whose injected chat client (so no key store) is [t]'s, waiting at [gate] before each call. */
    private fun session(t: TestSession, gate: CountDownLatch, index: CodeIndex = t.index) =
        AssistantSession.create(t.data, index, StoredChats(t.data), providerFactory = { usage ->
            Gated(CliChatClient(t.session.chat.aiSettings(), usage, false, t.data, { emptyMap() }), gate)
        })

    /**
     * Delegates every ChatClient member to inner except chat, which first blocks the calling
     * thread on the gate: a latch of 0 never blocks, one of 1 blocks until countDown.
     */
    private class Gated(private val inner: ChatClient, private val gate: CountDownLatch) : ChatClient by inner {
        override fun chat(purpose: String, request: ModelRequest, turnId: String?, agent: String): ChatResponse {
            gate.await()
            return inner.chat(purpose, request, turnId, agent)
        }
    }

    /**
     * Acts as both the SessionHost and its ProgressTracker, so every begin and its outcome go to
     * one log that tests compare as a whole list.
     */
    private class RecordingHost : SessionHost, ProgressTracker {
        val log = mutableListOf<String>()
        /**
         * progress points back at this object so that begins reach the same log.
         */
        override val progress = this
        override val caches = ListedCaches()
        override val diskCaches: DiskCache? = null

        /**
         * "begin <work id>" is appended in also, after the Running object is built but before any
         * of its outcomes can be logged.
         */
        override fun begin(work: Work): ProgressTracker.Running = object : ProgressTracker.Running {
            override fun complete(message: String) { log += "complete" }

            override fun cancel() { log += "cancel" }

            override fun fail(failure: FailureInfo) { log += "fail: ${failure.message}" }
        }.also { log += "begin ${work.id}" }
    }
}
