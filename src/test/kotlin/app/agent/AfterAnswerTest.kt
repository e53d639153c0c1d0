/*
 * Tests what the chat service does around an answer: follow-up suggestions and titles, cached
 * review questions, the usage ledger, agents with their tools and memories, review threads,
 * history summaries, disk caches and the demo agent. Each test opens a TestSession and closes it
 * with use. The helpers read back the stored answer, parse the size the model reports in its
 * reply, and commit a git change whose line can then be reviewed.
 */
package app.agent

import app.stubs.ModelServer
import app.stubs.PlainHost
import app.stubs.git
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ReviewContextRequest
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AfterAnswerTest {
    /** The conversation's id and the stored answer. */
    private suspend fun TestSession.answer(text: String, conversationId: String? = null, agent: String? = null, context: ChatContextRequest? = null): Pair<String, String> {
        // The first event carries the conversation, and the stored answer is that conversation's
        // last message.
        val id = ask(text, agent, conversationId, context).first().conversation!!.id
        return id to service.getConversation(id)!!.messages.last().content
    }

    /** How much the stand-in model was sent: its system prompt and the question with its context. */
    private fun given(answer: String) = Regex("I was given (\\d+)").find(answer)!!.groupValues[1].toInt()

    /** Commits the sample folder, then changes Cart.kt on disk; the review of its new line 15. */
    private fun TestSession.change(): ReviewContextRequest {
        // The commit sets the user name and email inline, so it works without a configured git
        // identity; each git call must return a result.
        listOf(listOf("init", "-q"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "init"))
            .forEach { assertNotNull(git(folder, *it.toTypedArray())) }
        folder.resolve("src/shop/Cart.kt").toFile().appendText("\nfun empty(): Cart? = null\n")
        return ReviewContextRequest("HEAD", "WORKTREE", "src/shop/Cart.kt", "head", 15, 15)
    }

    @Test
    fun `an answer leaves follow-up questions and a generated title`() = runBlocking {
        TestSession().use { t ->
            val question = "How does Cart.total add prices?"
            val (id, _) = t.answer(question)
            val suggestions = t.service.getFollowUps(id).suggestions
            assertEquals(4, suggestions.size)
            // The model's title replaces the one the question gave, and is no suggestion.
            val title = t.service.listConversations().single().title
            // The generated title must differ from the question and must not be one of the
            // suggestions.
            assertTrue(title != question && title !in suggestions, title)
        }
    }

    @Test
    fun `review questions of a changed line are kept per model and case`() = runBlocking {
        TestSession().use { t ->
            val review = t.change()
            val first = t.service.getReviewFollowUps(review).suggestions
            assertFalse(first.isEmpty())
            assertEquals(first, t.service.getReviewFollowUps(review).suggestions)
            assertTrue(t.service.getReviewFollowUps(review.copy(startLine = 2, endLine = 2)).suggestions.isEmpty())
            val calls = { t.service.usage.callsSince(Instant.EPOCH).count { it.purpose == "review-questions" } }
            // There were three requests but only one model call: the repeat came from the cache,
            // and the unchanged line made no call.
            assertEquals(1, calls())
            // This points at the same server under a different model name; the cache is kept per
            // model, so the same review causes a second call.
            t.service.updateAiSettings("local", "other-model", "http://127.0.0.1:${t.model.port}/v1", null, null, null)
            t.service.getReviewFollowUps(review)
            assertEquals(2, calls())
        }
    }

    @Test
    fun `usage, agent turns and failed calls are read from the ledger`() = runBlocking {
        TestSession().use { t ->
            val turn = t.ask("Find prices\n" + t.call("grep", """{"pattern": "priceOf"}""")).first().turnId!!
            val usage = t.service.getUsage(1)
            // The test expects three ledger calls for this one question and turn rounds numbered 1
            // to 3.
            assertEquals(3, usage.totals.calls)
            assertEquals(listOf("assistant", "demo"), usage.agentIds)
            val rounds = t.service.getAgentTurns("assistant", 1, false).turns.single { it.turnId == turn }.rounds
            assertEquals(listOf(1, 2, 3), rounds.map { it.round })
            assertTrue(t.service.listFailedCalls("assistant", 1).isEmpty())
            // With the model server stopped, the next question fails and is listed as a failed
            // call under the model's name.
            t.model.stop()
            t.ask("Anyone there?")
            assertEquals(ModelServer.MODEL, t.service.listFailedCalls("assistant", 1).single().model)
        }
    }

    @Test
    fun `an agent lists its tools, skills and memories, and a deleted memory is gone`() = runBlocking {
        TestSession().use { t ->
            val memory = t.service.getMemory("Prices are whole cents.")
            val assistant = t.service.getChatAgent("assistant")
            assertTrue(assistant.remembers)
            assertEquals(listOf("Prices are whole cents."), assistant.memories.map { it.text })
            val skill = assistant.skills.first()
            // Compared as sets, so order does not matter: the skill's tools must be exactly the
            // agent tools tagged with its id.
            assertEquals(skill.tools.toSet(), assistant.tools.filter { it.skill == skill.id }.map { it.id }.toSet())
            val demo = t.service.getChatAgent("demo")
            assertFalse(demo.remembers)
            assertTrue(demo.memories.isEmpty())
            assertTrue(demo.tools.any { it.id == "find_demo_candidates" })
            t.service.deleteMemory(memory.id)
            assertTrue(t.service.getChatAgent("assistant").memories.isEmpty())
        }
    }

    @Test
    fun `a question about a changed line becomes a review thread of its range`() = runBlocking {
        TestSession().use { t ->
            val review = t.change()
            val (id, answer) = t.answer("Why return null here?", context = ChatContextRequest(review = review))
            t.answer("What is a cart?")
            val root = t.index.path().toString()
            val thread = t.session.reviews!!.buildThreads(root, "HEAD", "WORKTREE").single()
            // The thread belongs to the review question's conversation, on the reviewed file and
            // line; single() also shows that the unrelated second question made no thread.
            assertEquals(listOf(id, "src/shop/Cart.kt", 15), listOf(thread.conversationId, thread.file, thread.startLine))
            assertEquals(listOf("Why return null here?" to answer), thread.exchanges.map { it.question to it.answer })
            assertTrue(t.session.reviews!!.buildThreads(root, "HEAD~1", "HEAD").isEmpty())
        }
    }

    @Test
    fun `a long conversation is folded into a summary that later questions carry`() = runBlocking {
        TestSession(historyMessages = 4).use { t ->
            val (id, _) = t.answer("What is a cart?")
            // One exchange stays under the four-message history limit, so there is no summary yet.
            assertNull(t.service.getConversation(id)!!.summary)
            t.answer("What is a price list?", id)
            val summary = t.service.getConversation(id)!!.summary!!
            val alone = given(t.answer("Where are orders kept?").second)
            // Asked inside the conversation, the same question must send at least as much as when
            // asked alone, plus the length of the summary.
            assertTrue(given(t.answer("Where are orders kept?", id).second) >= alone + summary.length)
        }
    }

    @Test
    fun `attaching the host registers the review caches and keeps review questions on disk`() = runBlocking {
        TestSession().use { t ->
            val host = PlainHost(t.data)
            t.session.attach(host, null)
            // The host gets three caches, in this order.
            assertEquals(listOf("review-questions (disk)", "Review · suggested questions", "Chat · titles and suggested questions"), host.caches.names)
            t.service.getReviewFollowUps(t.change())
            // One review request leaves exactly one file in the disk cache; use closes the
            // directory stream.
            assertEquals(1L, Files.list(t.data.resolve("caches/review-questions/v1")).use { it.count() })
        }
    }

    @Test
    fun `the demo agent runs its own tools and an unknown agent is refused`() = runBlocking {
        TestSession().use { t ->
            val events = t.ask("What can be demoed?\n" + t.call("find_demo_candidates") + "\n" + t.call("remember", """{"text": "x"}"""), agent = "demo")
            // remember is not offered, so not run.
            assertEquals(listOf("find_demo_candidates"), events.filter { it.type == "tool_call_completed" }.map { it.toolCall!!.name })
            val id = events.first().conversation!!.id
            assertEquals("demo", t.service.getConversation(id)!!.messages.first().context?.agentId)
            // The conversation list leaves out what the demo agent answered.
            assertTrue(t.service.listConversations().none { it.id == id })
            // If no exception is thrown, casting null fails, so the test fails as well.
            val refused = runCatching { t.ask("Hi", agent = "nobody") }.exceptionOrNull() as AgentException
            assertEquals("AI_UNKNOWN_AGENT", refused.code)
        }
    }
}
