/*
 * Checks the agent's rule-bound helpers against fixed inputs: memory limits and repeats,
 * compare-and-set summaries and the summary split, citation and file-reference checks, title and
 * follow-up parsing, tool-profile choice, and usage reporting. The memory, summary and usage cases
 * write through repositories over one SQLite database, which the field initializer opens in a new
 * temporary directory. The other cases call functions on objects and need no storage. Suspending
 * calls run under runBlocking, and refused expects a specific AgentException code.
 */
package app.agent

import com.altatix.ai.usage.ModelCall
import com.altatix.assistant.agent.AssistantTools
import com.altatix.assistant.agent.AssistantTools.Profile
import com.altatix.assistant.chat.AfterAnswer
import com.altatix.assistant.chat.Conversation
import com.altatix.assistant.chat.Message
import com.altatix.assistant.memory.Memory
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.OutputContextRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.request.ValueContextRequest
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.NamedCount
import com.altatix.client.response.ToolCallResponse
import com.altatix.sqlite.SqliteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

class RulesTest {
    private val db = SqliteDatabase.open(Files.createTempDirectory("rules").resolve("app.db"), AppSchema.schema)

    /**
     * Passes only if the block throws AgentException and its code equals the given code;
     * assertThrows fails on any other exception type or on none.
     */
    private fun refused(code: String, block: suspend () -> Unit) =
        assertEquals(code, assertThrows(AgentException::class.java) { runBlocking { block() } }.code)

    @Test
    fun `memory refuses empty, over-long and a 31st fact, and answers a repeat with the stored one`() = runBlocking {
        val memory = MemoryRepository(db)
        // Text of only spaces, a newline and a tab counts as empty.
        refused("AI_MEMORY_EMPTY") { memory.remember("w", " \n\t ", Memory.USER) }
        // 401 characters is refused, so 400 is the longest text allowed.
        refused("AI_MEMORY_TOO_LONG") { memory.remember("w", "x".repeat(401), Memory.USER) }
        // The raw text is 404 characters, and 400 are stored: 398 x's, one space and y. So
        // whitespace runs are collapsed before the length limit applies.
        assertEquals(400, memory.remember("w", "x".repeat(398) + "\n\n   y", Memory.USER).text.length)
        val first = memory.remember("w", "Use  tabs", Memory.USER)
        assertEquals("Use tabs", first.text)
        // A repeat that differs only in case, even from another source, answers with the first
        // stored fact and adds nothing.
        assertEquals(first, memory.remember("w", "USE TABS", Memory.ASSISTANT))
        // With the 400-character fact and first, 28 more make 30, so the next new fact would be
        // the 31st.
        repeat(28) { memory.remember("w", "fact $it", Memory.USER) }
        refused("AI_MEMORY_FULL") { memory.remember("w", "one more", Memory.USER) }
        // A repeat is still answered with the stored fact when the list is full.
        assertEquals(first, memory.remember("w", "use tabs", Memory.USER))
        val all = memory.list("w")
        assertEquals(30, all.size)
        assertEquals("fact 27", all.last().text)
        assertTrue(all.zipWithNext().all { (a, b) -> a.createdAt < b.createdAt })
        // Limits apply per first argument: "other" takes a new fact while "w" is full, and
        // forgetting w's id under "other" gives null.
        memory.remember("other", "one more", Memory.USER)
        assertNull(memory.forget("other", first.id))
        assertEquals(first, memory.forget("w", first.id))
        // Forgetting returns the removed fact and frees a slot, so the text refused earlier now
        // fits.
        assertEquals("one more", memory.remember("w", "one more", Memory.USER).text)
    }

    @Test
    fun `a summary is stored only over the window it was built from and from the cursor it read`() {
        val store = ConversationStore(db)
        store.insertConversation(Conversation("c", "w", "T", null, null, 0, 0))
        listOf(100L, 120L, 180L, 250L).forEach { store.saveMessage(Message("m$it", "c", "t$it", Message.USER, "q", createdAt = it)) }
        // The last argument must equal the number of messages after the stored cursor, up to the
        // new bound. With no cursor, times 100, 120 and 180 make 3, so 2 is refused. A cursor of
        // 100 is refused because none is stored.
        assertFalse(store.compareAndSetSummary("c", "s", 180, null, 2))
        assertFalse(store.compareAndSetSummary("c", "s", 180, 100, 2))
        assertTrue(store.compareAndSetSummary("c", "s1", 180, null, 3))
        // Once s1 is stored, the cursor is 180, so a write that read no cursor is refused.
        assertFalse(store.compareAndSetSummary("c", "s2", 180, null, 3))
        // From cursor 180 to 250, only the message at 250 lies in the window, so a count of 1
        // succeeds where a wrong cursor or a count of 2 fails.
        assertFalse(store.compareAndSetSummary("c", "s2", 250, 120, 2))
        assertFalse(store.compareAndSetSummary("c", "s2", 250, 180, 2))
        assertTrue(store.compareAndSetSummary("c", "s2", 250, 180, 1))
        assertEquals("s2" to 250L, store.findConversation("c")!!.let { it.summary to it.summaryThrough })
    }

    @Test
    fun `messagesToSummarize moves the split back to where a new turn starts at a later time`() {
        fun m(turn: String, at: Long) = Message("$turn$at", "c", turn, Message.USER, "", createdAt = at)
        val messages = listOf(m("a", 1), m("a", 2), m("b", 3), m("b", 4), m("c", 4), m("d", 5))
        assertEquals(messages, SummaryService.messagesToSummarize(messages, 0))
        // The second argument holds messages back from the end. Holding back 1 splits before d,
        // whose turn starts at time 5, after c at 4, so the first five are summarized.
        assertEquals(messages.take(5), SummaryService.messagesToSummarize(messages, 1))
        // Holding back 2 would split before c, but c shares time 4 with b4, and b4 continues turn
        // b. b3 starts turn b at time 3, after a2, so the split moves back to two messages.
        assertEquals(messages.take(2), SummaryService.messagesToSummarize(messages, 2))
        // Holding back more messages than exist gives null.
        assertNull(SummaryService.messagesToSummarize(messages, 7))
        // Both messages belong to turn a, so moving the split back reaches the start and leaves
        // nothing to summarize.
        assertNull(SummaryService.messagesToSummarize(messages.take(2), 1))
    }

    @Test
    fun `citation markers keep this run's ids, flag the others, and citations list cited sources first`() = runBlocking {
        fun call(id: String, source: String?, ok: Boolean? = true) =
            ToolCallResponse(id, "read_file", "Cart.kt", null, isSuccessful = ok, summary = "lines 1-9", sourceId = source)
        // Only S2, S10 and S9 come from calls marked successful. Call 4 failed, call 5 has no
        // success flag and call 6 has no source id.
        val calls = listOf(call("1", "S2"), call("2", "S10"), call("3", "S9"), call("4", "S3", false), call("5", "S4", null), call("6", null))
        val text = CitationFormatter.resolveCitations("A [S10, S7]. B [S7]. C [see S2]. D [S9]. E Cart.kt:5", calls, emptyList(), null) { true }
        // In a bracket of bare ids, known ids stay and each unknown id becomes [unverified]. [see
        // S2] holds other words and is left alone.
        assertEquals("A [S10][unverified]. B [unverified]. C [see S2]. D [S9]. E Cart.kt:5 [unverified]", text)
        val citations = CitationFormatter.buildCitations(text, calls)
        // Cited ids come first in numeric order, S9 before S10, which is neither call order nor
        // string order. S2, named only inside [see S2], follows as uncited.
        assertEquals(listOf("S9" to true, "S10" to true, "S2" to false), citations.map { it.id to it.cited })
        // A citation's source joins the call's target and its summary.
        assertEquals("Cart.kt: lines 1-9", citations[0].source)
    }

    @Test
    fun `a file reference is backed by a read location within two lines or by one line check`() = runBlocking {
        val checked = mutableListOf<String>()
        val text = CitationFormatter.resolveCitations(
            "Cart.kt:8-22, Cart.kt:8-23, src/Price.kt:5, src/Price.kt:5, src/Price.kt:9-7, Gone.kt:3, Read:50, v2.0:50-60, Old.kt:4-9 [unverified]",
            emptyList(),
            listOf(CodeLocation("Cart.kt", 10, 20)),
            verifyLine = { file, start, end -> checked += "$file:$start-$end"; start == 5 },
            verifyFile = { it != "Gone.kt" },
        )
        // Cart.kt:8-22 stays because it lies within two lines of the read span 10-20 at both ends.
        // 8-23 ends three lines past it and fails the line check, which passes only start 5. The
        // reversed 9-7 is flagged. The file verifyFile rejects, Read:50 and v2.0:50-60 stay as
        // written, and a reference already flagged gets no second flag.
        assertEquals(
            "Cart.kt:8-22, Cart.kt:8-23 [unverified], src/Price.kt:5, src/Price.kt:5, src/Price.kt:9-7 [unverified], Gone.kt:3, Read:50, v2.0:50-60, Old.kt:4-9 [unverified]",
            text,
        )
        // The line check also runs for the covered 8-22. It runs once for the repeated
        // src/Price.kt:5 and receives a single line as 5-5. It is never called for the other
        // references.
        assertEquals(listOf("Cart.kt:8-22", "Cart.kt:8-23", "src/Price.kt:5-5"), checked)
    }

    @Test
    fun `the after-answer reply splits into a title and at most four clean follow-ups`() {
        val f = FollowUpSuggester
        // The title loses its label, bold, quotes and final period. Numbering, bullets and bold
        // leave the follow-ups. NONE, the case-insensitive repeat WHAT FAILS? and the 81-character
        // line are dropped.
        assertEquals(
            AfterAnswer("How run works", listOf("Who calls run?", "What fails?")),
            f.parseTitledAnswer("**TITLE:** \"How run works.\"\n\n1. **Who calls run?**\n- What fails?\nNONE\n* WHAT FAILS?\n" + "x".repeat(81)),
        )
        // A first line that is a question counts as a follow-up, not a title. Blank lines and the
        // "2)" number are skipped.
        assertEquals(AfterAnswer(null, listOf("A?", "B?", "C?", "D?")), f.parseTitledAnswer("A?\nB?\n\nC?\n2) D?"))
        // A first line that is not a question becomes the title, and E? is cut by the limit of
        // four.
        assertEquals(AfterAnswer("Cart totals", listOf("A?", "B?", "C?", "D?")), f.parseTitledAnswer("Cart totals\nA?\nB?\nC?\nD?\nE?"))
        assertEquals(AfterAnswer(), f.parseTitledAnswer(" \n"))
        assertEquals(emptyList<String>(), f.parseSuggestions(" none \n"))
    }

    @Test
    fun `titles keep sixty characters, cut at a late word boundary, and drop labels, quotes and markdown`() {
        val t = TitleGenerator
        assertEquals("New conversation", t.toTitle(" \n "))
        // Only the first line is used, with runs of spaces and tabs made single spaces.
        assertEquals("Why does the cart", t.toTitle("  Why  does\tthe cart\nsecond line"))
        assertEquals("a".repeat(60), t.toTitle("a".repeat(60)))
        // The input is 72 characters. Its space at index 21 counts as a late boundary, so the
        // title is 21 a's and an ellipsis.
        assertEquals("a".repeat(21) + "…", t.toTitle("a".repeat(21) + " " + "b".repeat(50)))
        // The only space is at index 20, too early to cut at, so the text is cut at 59 characters
        // plus the ellipsis, 60 in all.
        assertEquals("a".repeat(20) + " " + "b".repeat(38) + "…", t.toTitle("a".repeat(20) + " " + "b".repeat(50)))
        assertEquals("How run works", t.cleanTitle("\n  Title: \"**How run works**.\"\nmore"))
        // A placeholder word or a bare label gives null.
        assertNull(t.cleanTitle("Untitled."))
        assertNull(t.cleanTitle("Summary:"))
        assertNull(t.cleanTitle("Title:"))
        assertEquals("x".repeat(59) + "…", t.cleanTitle("x".repeat(61)))
    }

    @Test
    fun `the tool profile follows the first matching rule`() {
        fun p(c: ChatContextRequest?) = AssistantTools.resolveProfile(c)
        val value = ValueContextRequest("c", "sqlite", null, "name", "TEXT", 0, "select name from t")
        val output = OutputContextRequest("gradle", text = "FAILED")
        // A review context outranks the database view and a value.
        assertEquals(Profile.REVIEW, p(ChatContextRequest(view = "diagram:database", review = ReviewContextRequest("a", "b"), value = value)))
        // The gitHistory view picks REVIEW even though a file is set.
        assertEquals(Profile.REVIEW, p(ChatContextRequest(view = "gitHistory", file = "A.kt")))
        assertEquals(Profile.DATABASE, p(ChatContextRequest(view = "buildGraph", value = value)))
        assertEquals(Profile.BUILD, p(ChatContextRequest(view = "file", output = output)))
        assertEquals(Profile.CODE, p(ChatContextRequest(view = "file")))
        assertEquals(Profile.CODE, p(ChatContextRequest(selection = "x")))
        // A file under a view no rule matches still gives GENERAL, as does a null context.
        assertEquals(Profile.GENERAL, p(ChatContextRequest(view = "Git", file = "A.kt")))
        assertEquals(Profile.GENERAL, p(null))
    }

    @Test
    fun `the usage report covers its clamped window and rolls calls up by day, model, agent and turn`() {
        // Only two models have prices, so the local/llama call stays unpriced.
        val pricing = PricingTable(mapOf("openai/gpt" to PricingTable.ModelPrice(1.0, 2.0), "anthropic/c" to PricingTable.ModelPrice(3.0, 4.0)), "pricing.json")
        // The clock always returns one instant, so every call time and every window is measured
        // from the same now.
        val ledger = UsageLedger(db, pricing, Instant.now().let { now -> Clock { now } })
        // A call without a turn gets purpose "title", and the rest get "chat". A failed call
        // records Timeout.
        fun rec(hours: Long, model: String, input: Long, latency: Long, turn: String? = null, round: Int? = null, ok: Boolean = true, agent: String = "assistant") =
            ledger.record(
                ModelCall(
                    ledger.clock.now().minus(Duration.ofHours(hours)), if (turn == null) "title" else "chat", model.substringBefore('/'), model, null,
                    input, 0, input / 10, pricing.costOf(model, input, input / 10), latency, ok, if (ok) null else "Timeout", null,
                    turn, round, agent, ModelCall.Sent(400, 400, 200, 3),
                ),
            )
        rec(1, "openai/gpt", 1000, 100, "t1", 2)
        rec(2, "openai/gpt", 3000, 300, "t1", 1)
        rec(30, "local/llama", 50, 50, ok = false)
        rec(5, "openai/gpt", 10, 20, "t2", 1, agent = "demo")
        rec(6, "openai/gpt", 90, 20, "t3", 1, agent = "demo")
        rec(24 * 400, "openai/gpt", 7, 1)

        // A window of 0 days still covers the four calls from the last 24 hours, so it is raised
        // to one day. 1000 days takes in the 30-hour-old call but not the one from 400 days back.
        assertEquals(4, buildUsage(ledger, 0).totals.calls)
        assertEquals(5, buildUsage(ledger, 1000).totals.calls)
        val report = buildUsage(ledger, 2, ZoneOffset.UTC)
        assertEquals(5, report.totals.calls)
        assertEquals(1, report.totals.unpricedCalls)
        assertEquals(listOf("openai/gpt", "local/llama"), report.byModel.map { it.key })
        assertEquals(listOf(1, 4), report.byPurpose.map { it.calls }.sorted())
        assertEquals(report.byDay.map { it.key }.sorted(), report.byDay.map { it.key })
        assertEquals(5, report.byDay.sumOf { it.calls })
        // Recent calls run newest first: 1, 2, 5, 6 and 30 hours back.
        assertEquals(listOf(100L, 300L, 20L, 20L, 50L), report.recent.map { it.latencyMs })
        // Prices are listed by model name, including a model that was never called.
        assertEquals(listOf("anthropic/c", "openai/gpt"), report.prices.map { it.model })

        val (assistant, demo) = report.agents
        assertEquals(listOf("assistant", "demo"), report.agents.map { it.agent })
        // The assistant made three calls in two days. Only t1 has a turn, holding two calls, so
        // calls per turn is 2.0 and input per turn is 1000 + 3000. 4400 adds the input/10 values
        // 100 and 300.
        assertEquals(
            "3 1 2.0 2 4000 4400 1 100 100 1750",
            with(assistant) { "$calls $turns $callsPerTurn $maxCallsPerTurn $inputTokensPerTurn $maxTokensPerTurn $unpricedCalls $p50LatencyMs $p95LatencyMs $avgSavedTokens" },
        )
        assertEquals(listOf(NamedCount("Timeout", 1)), assistant.failures)
        assertEquals(listOf(NamedCount("gpt", 2), NamedCount("llama", 1)), assistant.models)
        assertEquals(2, demo.turns)

        // The only failure is 30 hours old, so one day finds none and two days find it.
        assertEquals(emptyList<Any>(), failedCalls(ledger, "assistant", 1))
        assertEquals(listOf("llama"), failedCalls(ledger, "assistant", 2).map { it.model })
        val t1 = agentTurns(ledger, "assistant", 1).turns.single()
        // Rounds come in order 1, 2, although round 2 was recorded first.
        assertEquals(listOf(1, 2), t1.rounds.map { it.round })
        // The wall time fits reading each recorded time as the end of a call. Round 1 began 300 ms
        // before its time two hours back, and round 2 ended one hour back, giving 3,600,000 + 300.
        // callMs is 100 + 300.
        assertEquals(3_600_300L to 400L, t1.wallMs to t1.callMs)
        val newest = agentTurns(ledger, "demo", 1, limit = 0)
        // A limit of 0 still returns one turn, the newer t2, while total counts both turns.
        assertEquals(2 to listOf("t2"), newest.total to newest.turns.map { it.turnId })
        // Ordered by tokens, t3 with 90 input tokens comes before t2 with 10.
        assertEquals(listOf("t3", "t2"), agentTurns(ledger, "demo", 1, byTokens = true).turns.map { it.turnId })
    }
}
