package app.agent

import app.stubs.GitDiffCases
import app.stubs.GitInfoStandIn
import app.stubs.StoredChats
import app.stubs.git
import com.altatix.ai.ModelChoice
import com.altatix.assistant.chat.Conversation
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.CloudResourceRequest
import com.altatix.client.request.DatabaseContextRequest
import com.altatix.client.request.MentionRequest
import com.altatix.client.request.OutputContextRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.request.TerraformContextRequest
import com.altatix.client.request.ValueContextRequest
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.sqlite.SqliteDatabase
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.time.Instant

class ContextTest {
    /** The parts a turn builds its question's context from, over [t]'s folder and data. */
    private class Turn(val t: TestSession) {
        val db = SqliteDatabase.open(t.data.resolve("app.db"), AppSchema.schema)
        val memories = MemoryRepository(db)
        val cases = GitDiffCases(t.folder)
        val schemas = DefaultDatabaseManager(t.index)
        val agent = AssistantAgent(t.index, memories, StoredChats(t.data), cases, GitInfoStandIn(t.folder), t.index)
        val store = ConversationStore(db)
        val runner = ChatTurnRunner(t.session.chat, t.index, store, EventSink(), t.session.usage, memories, cases, schemas, TitleGenerator(t.session.chat, store))
        val state = ChatTurnState()

        /** The context block as ChatTurnRunner.questionOf builds it. */
        suspend fun context(request: ChatContextRequest?, text: String = "What is this?", summary: String? = null, history: Boolean = false): String {
            val turn = TurnRequest(text, "c1", "s1", request, Instant.now(), emptyList(), ModelChoice(null, null), agent)
            return ContextBuilder.create(t.index, schemas, cases, memories) {
                PrefetchSearchCall(runner, turn, state).prefetch(it).orEmpty()
            }.buildContext(TurnContext(turn, Conversation("c1", t.index.path().toString(), "", summary, null, 0, 0), history), null) { state.codeLocations.addAll(it) }
        }
    }

    private fun assertInOrder(text: String, vararg parts: String) {
        var from = 0
        parts.forEach { part ->
            from = text.indexOf(part, from).also { assertTrue(it >= 0, "no \"$part\" after $from in:\n$text") } + part.length
        }
    }

    @Test
    fun `a turn's context holds folder, focus, mentions, selection, output, value, search, memory and summary in order`() = runBlocking {
        TestSession().use { t ->
            t.service.getMemory("Prices are in cents.")
            val turn = Turn(t)
            val request = ChatContextRequest(
                file = "src/shop/Cart.kt", line = 7, selection = "items.add(item)",
                mentions = listOf(MentionRequest(file = "src/shop/PriceList.kt", symbolId = "src/shop/PriceList.kt#PriceList")),
                output = OutputContextRequest("gradle", command = "gradle run", text = "total=12", after = listOf("at shop.Cart.total")),
                value = ValueContextRequest("shopdb", "sqlite", "orders", "total", "INTEGER", 0, "SELECT total FROM orders", "12"),
            )
            val context = turn.context(request, text = "Where is PriceList.priceOf used?", summary = "We looked at the cart.")
            assertTrue(context.startsWith("[Context from the app, not written by the user]\n<question-context>\nOpen folder: ${t.folder.fileName} ("), context)
            assertInOrder(
                context,
                "The user is at src/shop/Cart.kt:7. Around it:\n",
                "@PriceList · symbol_id=src/shop/PriceList.kt#PriceList",
                "The user has this text selected in the editor:\n```\nitems.add(item)\n```",
                "output of `gradle`", "It was started with `gradle run`.", "at shop.Cart.total",
                "on the connection `shopdb` (sqlite)", "Column `total` (INTEGER) of table `orders`, row 1", "```text\n12\n```",
                "[S1] Source: ", "PriceList",
                "Memory: ", ") Prices are in cents.",
                "Earlier conversation summary", "---\nWe looked at the cart.\n---\n</question-context>",
            )
            assertEquals("grep", turn.state.toolCalls.single().name)
            assertTrue(turn.state.codeLocations.any { it.file == "src/shop/Cart.kt" })
            // With the history carried, no search runs before the model.
            assertFalse(turn.context(request, text = "Where is PriceList.priceOf used?", history = true).contains("Source: "))
        }
    }

    @Test
    fun `the first focus that applies is the only one, for each kind`() = runBlocking {
        val tf = "resource \"aws_s3_bucket\" \"logs\" {\n  bucket = \"shop-logs\"\n}\n"
        TestSession(TestSession.SAMPLE + ("infra/main.tf" to tf)).use { t ->
            git(t.folder, "init", "-q")
            git(t.folder, "add", "-A")
            git(t.folder, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "init")
            t.folder.resolve("src/shop/PriceList.kt").toFile().appendText("// cents\n")
            val turn = Turn(t)
            val add = t.index.snapshot().nodes.single { it.label == "add" }.id
            val all = listOf(
                "terraform" to "The user is in the Terraform view, on the root module `infra`, with `aws_s3_bucket.logs` selected. Its block, infra/main.tf:1–3:",
                "schema" to "The user is in the schema view of db (root=db), looking at the table orders.",
                "review" to "The user is reviewing a change (base=HEAD, head=WORKTREE, case_id=src/shop/PriceList.kt).",
                "folder" to "The user is looking at the folder src/shop, 2 files.",
                "symbol" to "The user is looking at Cart.add (symbol_id=$add), src/shop/Cart.kt:",
                "class" to "The user is looking at the class Cart (symbol_id=src/shop/Cart.kt#Cart).",
                "file" to "The user is at src/shop/Cart.kt:7.",
            )
            all.forEachIndexed { i, (kind, text) ->
                val on = all.drop(i).map { it.first }.toSet()
                val request = ChatContextRequest(
                    terraform = TerraformContextRequest("infra", "aws_s3_bucket.logs", "infra/main.tf", 1, 3).takeIf { "terraform" in on },
                    database = DatabaseContextRequest("/db/", "orders").takeIf { "schema" in on },
                    review = ReviewContextRequest("HEAD", "WORKTREE", caseId = "src/shop/PriceList.kt").takeIf { "review" in on },
                    folder = "src/shop".takeIf { "folder" in on },
                    symbolId = if ("symbol" in on) add else "src/shop/Cart.kt#Cart".takeIf { "class" in on },
                    file = "src/shop/Cart.kt", line = 7,
                )
                val context = turn.context(request)
                assertTrue(text in context && (kind != "review" || "\n+// cents" in context), "$kind:\n$context")
                all.filter { it.first != kind }.forEach { (other, otherText) ->
                    assertFalse(context.contains(otherText.substringBefore(',').substringBefore(':')), "$kind with $other:\n$context")
                }
            }
        }
    }

    @Test
    fun `mentions read cloud resources, tables, code and folders, and list those past the fifth`() = runBlocking {
        TestSession().use { t ->
            val context = Turn(t).context(
                ChatContextRequest(
                    database = DatabaseContextRequest("db"),
                    mentions = listOf(
                        MentionRequest(cloud = CloudResourceRequest("prod", "s3", "b-1", "bucket", "logs", region = "eu-west-1")),
                        MentionRequest(cloud = CloudResourceRequest("prod", "lambda")),
                        MentionRequest(label = "sales", tables = listOf("orders", "refunds")),
                        MentionRequest(file = "src/shop"),
                        MentionRequest(file = "db"),
                        MentionRequest(file = "ghost.kt"),
                    ),
                ),
            )
            assertInOrder(
                context,
                "The user pointed at these with @ in the question, as the Cloud Explorer listed them",
                "- @logs: bucket `logs`, service `s3`, id `b-1`, region eu-west-1, connection `prod`.",
                "- @lambda: the whole service `lambda`, connection `prod`.",
                "The user pointed at these tables with @", "@sales (a group of 2 tables)",
                "- orders (db/V1__init.sql:", "customer_id INTEGER → customers(id)", "- refunds: not in the schema.",
                "The user pointed at this code with @", "@src/shop · src/shop\n", "indexed functions in 2 files:", "Cart.add · src/shop/Cart.kt:",
                "@db is the folder db, 1 file. Paths below are relative to it:\n  V1__init.sql",
                "Also pointed at, not read here (only the first 5 are): @ghost.kt.",
            )
            val clouds = (1..6).map { MentionRequest(cloud = CloudResourceRequest("prod", "s3", "b-$it", "bucket", "b$it")) }
            val cloudContext = Turn(t).context(ChatContextRequest(mentions = clouds))
            assertTrue(cloudContext.contains("connection `prod`.\n\nAlso pointed at, not read here (only the first 5 are): @b6."), cloudContext)
        }
    }

    @Test
    fun `repository rules are read from AGENTS_md, and omitted when not UTF-8, binary, too big or holding a secret`() = runBlocking {
        val conversation = Conversation("c1", "/w", "", null, null, 0, 0)
        suspend fun rules(bytes: ByteArray, enabled: Boolean = true): String? {
            val dir = Files.createTempDirectory("rules").also { Files.write(it.resolve("AGENTS.md"), bytes) }
            return coroutineScope { RepositoryRulesLoader(enabled, dir, conversation).load(this) }
        }
        assertEquals(
            "Use the relevant project conventions in AGENTS.md for this question, within the user's request and the app's permissions.\n" +
                "<repository-rules:AGENTS.md>\n# Rules\nUse tabs.\n\n</repository-rules:AGENTS.md>",
            rules("# Rules\nUse tabs.\n".toByteArray()),
        )
        assertNull(rules("# Rules\n".toByteArray(), enabled = false))
        mapOf(
            "is not UTF-8 text" to byteArrayOf(0x23, 0xC3.toByte(), 0x28),
            "contains binary data" to "# Rules\u0000".toByteArray(),
            "exceeds 131072 bytes" to ByteArray(131_073) { 'a'.code.toByte() },
            "may contain a secret" to "key: AKIAABCDEFGHIJKLMNOP\n".toByteArray(),
        ).forEach { (why, bytes) -> assertEquals("Repository rules from AGENTS.md omitted: the file $why.", rules(bytes)) }
    }
}
