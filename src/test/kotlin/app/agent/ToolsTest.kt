/*
 * Tests the assistant's tools by asking questions that make the model server call tools, then
 * reading the completed tool calls and card kinds from the turn's events. toolsTurn sends "Tools"
 * with one call per line after it, and drops search_tools and request_skills results so the
 * assertions list only the tools under test. Tools that are not offered at first are found with a
 * search line placed before them. refusals checks that no call in a list succeeded and returns
 * their summaries. Each test covers one group of tools and checks both the summaries of runs that
 * succeed and the exact refusal messages.
 */
package app.agent

import app.stubs.GitDiffCases
import app.stubs.NoSandbox
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.response.ToolCallResponse
import com.altatix.codewriter.Author
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tool calls a turn asking for [calls] completed (search_tools and request_skills left out), and its cards' kinds. */
internal suspend fun TestSession.toolsTurn(
    vararg calls: String,
    agent: String? = null,
    context: ChatContextRequest? = null,
): Pair<List<ToolCallResponse>, List<String>> {
    val events = ask("Tools\n" + calls.joinToString("\n"), agent, context = context)
    // Only completed calls count; their order follows the call lines, so assertions can index
    // calls by position.
    val done = events.filter { it.type == "tool_call_completed" }.map { it.toolCall!! }
    // Widget kinds come from every event in order, so a test compares them with the cards it
    // expects.
    return done.filter { it.name != "search_tools" && it.name != "request_skills" } to events.mapNotNull { it.widgetResponse?.kind }
}

class ToolsTest {
    /**
     * The query is placed inside the JSON without escaping, so it cannot hold quotes.
     */
    private fun TestSession.search(query: String) = call("search_tools", """{"query": "$query"}""")

    private fun refusals(calls: List<ToolCallResponse>): List<String?> {
        // A null isSuccessful also passes here, because only true counts as success.
        assertTrue(calls.none { it.isSuccessful == true }, calls.toString())
        return calls.map { it.summary }
    }

    @Test
    fun `glob, grep and read_file run, reads are cited sources, a repeated read gets a pointer`() = runBlocking {
        TestSession().use { t ->
            val read = t.call("read_file", """{"file": "README.md"}""")
            // The same read_file line twice: the second is answered from the first, its summary
            // names the first read's sourceId, and it gets no sourceId of its own.
            val (calls, _) = t.toolsTurn(t.call("glob", """{"pattern": "**/*.kt"}"""), t.call("grep", """{"pattern": "priceOf"}"""), read, read)
            assertEquals(
                listOf("2 files match **/*.kt", "2 matching lines for priceOf", "README.md, lines 1-2 of 2", "Same as the earlier read ${calls[2].sourceId}; not run again"),
                calls.map { it.summary },
            )
            assertTrue(calls.all { it.isSuccessful == true })
            assertEquals(listOf(true, true, true, false), calls.map { it.sourceId != null })
        }
    }

    @Test
    fun `file search tools refuse a missing pattern, a bad regex and a file or range that is not there`() = runBlocking {
        TestSession().use { t ->
            val (calls, _) = t.toolsTurn(
                t.call("glob"), t.call("grep", """{"pattern": "("}"""),
                t.call("read_file", """{"file": "nope.md"}"""), t.call("read_file", """{"file": "README.md", "start_line": 5}"""),
            )
            val summaries = refusals(calls)
            // glob with "{}" is refused for the missing pattern, and "(" fails to compile as a
            // regular expression.
            assertEquals("pattern is required.", summaries[0])
            assertTrue(summaries[1]!!.startsWith("pattern is not a valid regular expression"))
            // A start past the end is refused with the file's length: README has 2 lines, so 5-end
            // is empty.
            assertEquals(listOf("nope.md is not a file of the open folder; find it with glob.", "README.md has 2 lines; nothing is in 5-end."), summaries.drop(2))
        }
    }

    @Test
    fun `code and diagram tools put their cards in the chat, found through search_tools where not offered`() = runBlocking {
        TestSession().use { t ->
            val drawn = """[{"from": "Cart", "to": "PriceList", "file": "src/shop/Cart.kt", "line": 11}, {"from": "A", "to": "B", "file": "nope.kt", "line": 1}]"""
            val (calls, widgets) = t.toolsTurn(
                t.search("call graph"), t.call("show_call_path", """{"symbol_ids": ["Cart.total", "PriceList.priceOf"], "title": "Totals"}"""),
                t.call("show_sequence_diagram", """{"entry_symbol_id": "Cart.total", "title": "Total"}"""),
                t.call("show_sequence_diagram", """{"entry_symbol_id": "src/shop/Cart.kt:11", "title": "Drawn", "messages": $drawn}"""),
                t.search("activity diagram"), t.call("show_activity_diagram", """{"symbol_id": "Cart.total"}"""),
                t.search("walkthrough"), t.call("show_walkthrough", """{"symbol_id": "Cart.add", "inputs": [{"name": "item", "value": "pen"}]}"""),
                t.call("show_class_diagram", """{"path": "/src/", "title": "Shop"}"""),
                t.call("show_class_diagram", """{"symbol_id": "Cart.total", "title": "Around total"}"""),
                t.search("database diagram"), t.call("show_database_diagram", """{"title": "Shop db"}"""),
                t.call("read_schema", """{"table": "ORDERS"}"""),
            )
            // The class diagram accepts "/src/" with its slashes and titles it "Shop · 2 types";
            // read_schema reports the table in lowercase although ORDERS was asked for.
            assertEquals(
                listOf("total → priceOf", "Total", "Drawn", "Cart.total", "Cart.add", "Shop · 2 types", "Around total · 2 types", "Shop db", "orders · 3 columns"),
                calls.map { it.summary },
            )
            assertTrue(calls.all { it.isSuccessful == true })
            // calls[2] is the drawn sequence diagram, since search_tools calls are not in the
            // list.
            assertTrue(calls[2].output!!.startsWith("The user now sees \"Drawn\": 2 lanes, 1 steps. 1 step(s) did not match"))
            // calls[8] is read_schema, whose output shows the foreign key column with its target.
            assertTrue(calls[8].output!!.contains("customer_id INTEGER → customers(id)"))
            // read_schema makes no card, so the nine calls give eight widgets.
            assertEquals(listOf("call_path", "sequence_diagram", "sequence_diagram", "activity_diagram", "walkthrough", "class_diagram", "class_diagram", "database_diagram"), widgets)
        }
    }

    @Test
    fun `code and diagram tools refuse what their code checks`() = runBlocking {
        TestSession().use { t ->
            fun code(file: String, start: Int, end: Int) = t.call("show_code", """{"file": "$file", "start_line": $start, "end_line": $end, "title": "x"}""")
            val (calls, _) = t.toolsTurn(
                code("nope.kt", 1, 2), code("src/shop/Cart.kt", 5, 4), code("src/shop/Cart.kt", 1, 61),
                t.search("call graph walkthrough"),
                t.call("show_call_path", """{"symbol_ids": ["Cart.total"], "title": "x"}"""),
                t.call("show_call_path", """{"symbol_ids": ["PriceList.priceOf", "Cart.total"], "title": "x"}"""),
                t.call("show_walkthrough", """{"symbol_id": "Cart.add", "inputs": [{"name": "qty", "value": "2"}]}"""),
                t.call("show_sequence_diagram", """{"entry_symbol_id": "Nope.none", "title": "x"}"""),
                t.call("show_sequence_diagram", """{"entry_symbol_id": "Cart.total", "title": "x", "messages": [{"from": "A", "to": "B", "file": "nope.kt", "line": 1}]}"""),
                t.call("show_class_diagram", """{"path": "db", "title": "x"}"""),
                t.search("database schema"), t.call("read_schema", """{"table": "nope"}"""),
                t.call("show_database_diagram", """{"root": "src", "title": "x"}"""),
            )
            assertEquals(
                listOf(
                    "nope.kt is not an indexed source file.", "end_line is before start_line.", "That is 61 lines; a code card holds at most 60.",
                    "symbol_ids needs 2 to 8 functions, in call order.", "The call graph has no link from PriceList.priceOf to Cart.total.",
                    "add has no parameter named qty.", "The index has no function for \"Nope.none\".", "None of the messages matched the code.",
                    "No classes, interfaces or structs were found in db.", "The schema has no table nope.", "No SQL schema was found at src.",
                ),
                refusals(calls),
            )
        }
    }

    @Test
    fun `file tools edit, create, patch, rewrite, move and delete with edits on, and a write makes earlier reads stale`() = runBlocking {
        TestSession().use { t ->
            val read = t.call("read_file", """{"file": "README.md"}""")
            // The first read and the read after the edit get different sourceIds, because the
            // write makes the earlier read stale.
            val (calls, widgets) = t.toolsTurn(
                read, t.call("edit_file", """{"file": "README.md", "old_text": "small", "new_text": "tiny"}"""), read,
                t.call("create_file", """{"file": "src/shop/Tax.kt", "content": "package shop\n\nclass Tax\n"}"""),
                t.call("patch_file", """{"file": "README.md", "patch": "@@ -2 +2 @@\n-A tiny shop.\n+A tiny, tidy shop.\n"}"""),
                t.call("overwrite_file", """{"file": "src/shop/Tax.kt", "content": "class Tax(val rate: Int)\n"}"""),
                t.call("move_file", """{"from": "src/shop/Tax.kt", "to": "src/Tax.kt"}"""),
                t.call("delete_file", """{"file": "src/Tax.kt"}"""),
                context = ChatContextRequest(edits = true),
            )
            assertEquals(
                listOf(
                    "README.md, lines 1-2 of 2", "Edited README.md:2 (+1 −1)", "README.md, lines 1-2 of 2", "Created src/shop/Tax.kt:1 (+3 −0)",
                    "Patched README.md (1 hunk)", "Rewrote src/shop/Tax.kt:1 (+1 −3)", "Moved src/shop/Tax.kt to src/Tax.kt", "Deleted src/Tax.kt",
                ),
                calls.map { it.summary },
            )
            assertTrue(calls[2].sourceId != null && calls[2].sourceId != calls[0].sourceId)
            // Six file changes give six code_edit cards; the two reads give none.
            assertEquals(List(6) { "code_edit" }, widgets)
            // Edit then patch leave "A tiny, tidy shop."; the create, rewrite, move and delete
            // leave no Tax.kt behind.
            assertEquals("# Shop\nA tiny, tidy shop.\n", t.folder.resolve("README.md").toFile().readText())
            assertFalse(t.folder.resolve("src/Tax.kt").toFile().exists())
        }
    }

    @Test
    fun `file tools refuse with edits off, and what their code and the editor refuse with edits on`() = runBlocking {
        TestSession().use { t ->
            val edit = t.call("edit_file", """{"file": "README.md", "old_text": "# Shop", "new_text": "# Store"}""")
            // With edits off in the context, the edit is refused outright.
            assertEquals(listOf("Edits are off"), refusals(t.toolsTurn(edit).first))
            // The editor's own error for missing old text is captured, so the partial-patch
            // refusal can be matched word for word.
            val editor = runCatching { t.index.edit("README.md", "gone", "x", false, Author.ASSISTANT, "r") }.exceptionOrNull()!!.message
            val (calls, _) = t.toolsTurn(
                t.call("patch_file", """{"file": "README.md", "patch": "no hunk"}"""),
                t.call("overwrite_file", """{"file": "nope.md", "content": "x"}"""),
                t.call("move_file", """{"from": "README.md", "to": "README.md"}"""),
                t.call("patch_file", """{"file": "README.md", "patch": "@@\n-# Shop\n+# Store\n@@\n-gone\n+x\n"}"""),
                t.call("move_file", """{"from": "src/shop/Cart.kt", "to": "README.md"}"""),
                context = ChatContextRequest(edits = true),
            )
            // The fourth patch has two hunks: the first applies and the second fails with the
            // editor's message. take(4) leaves out the fifth summary, though refusals still checks
            // that the move onto README.md did not succeed.
            assertEquals(
                listOf("The patch has no hunks.", "nope.md could not be read.", "from and to are the same path.", "Hunk 2 of 2 failed (1 applied): $editor"),
                refusals(calls).take(4),
            )
            // The refused move leaves Cart.kt where it was.
            assertTrue(t.folder.resolve("src/shop/Cart.kt").toFile().exists())
        }
    }

    @Test
    fun `remember stores a fact that forget takes back by its id`() = runBlocking {
        TestSession().use { t ->
            val (remembered, _) = t.toolsTurn(t.call("remember", """{"text": "We indent with tabs."}"""), t.call("remember"))
            assertEquals(listOf("We indent with tabs.", "text is required."), remembered.map { it.summary })
            // The fact's id is read from the "id=…)" text in the first call's output.
            val id = Regex("""id=([^)]+)""").find(remembered[0].output!!)!!.groupValues[1]
            val forget = t.call("forget", """{"id": "$id"}""")
            // The same forget twice: the first succeeds and returns the text, the second finds
            // nothing under that id.
            val (forgotten, _) = t.toolsTurn(forget, forget)
            assertEquals(listOf(true, false), forgotten.map { it.isSuccessful })
            assertEquals(listOf("We indent with tabs.", "Nothing is remembered with the id $id."), forgotten.map { it.summary })
        }
    }

    @Test
    fun `request_skills loads a skill's tools and search_tools finds the others, which all run`() = runBlocking {
        TestSession().use { t ->
            t.ask("An earlier chat")
            // The selection set on the index is what editor_selection reports, as the file name
            // with its line range.
            t.index.selected = CodeSpan("src/shop/Cart.kt", 6, 8, "fun add(item: String) {\n    items.add(item)\n}", "kotlin")
            // Asking for the database skill makes read_schema callable without a search line.
            val (calls, _) = t.toolsTurn(
                t.call("request_skills", """{"skills": ["database", "nope"]}"""), t.call("read_schema"),
                t.search("workspace context editor selection"), t.call("workspace"), t.call("list_context"),
                t.call("open_in_editor", """{"file": "README.md", "line": 1}"""), t.call("editor_selection"),
                t.search("chat history stats"), t.call("chat_stats"), t.call("chat_history"),
                t.call("describe_architecture"), t.call("todo", """{"items": [{"text": "read", "status": "done"}, {"text": "answer"}]}"""),
            )
            assertEquals(
                listOf(
                    "2 tables", "${t.folder.fileName}: 4 files", "No other folders", "Opened README.md:1", "Cart.kt:6-8",
                    "2 conversations, 2 questions", "1 earlier chats", "3 parts, 0 build files", "1 of 2 done",
                ),
                calls.map { it.summary },
            )
            assertTrue(calls.all { it.isSuccessful == true })
        }
    }

    @Test
    fun `the catalog and workspace tools refuse what their code checks`() = runBlocking {
        TestSession().use { t ->
            val events = t.ask(
                "Tools\n" + listOf(
                    t.call("request_skills", """{"skills": ["nope"]}"""), t.search("zzzz"), t.search("chat history"),
                    t.call("chat_history", """{"conversation": "nope"}"""), t.call("todo", """{"items": []}"""),
                    t.search("editor"), t.call("open_in_editor", """{"file": "nope.md"}"""),
                ).joinToString("\n"),
            )
            // Searches that find tools have summaries starting with "Found" and are dropped, so
            // the "zzzz" search stays as "No tool found".
            val calls = events.filter { it.type == "tool_call_completed" }.map { it.toolCall!! }.filterNot { it.summary!!.startsWith("Found") }
            // The editor's own error for a missing file is the expected summary of open_in_editor.
            val editor = runCatching { t.index.open("nope.md", null) }.exceptionOrNull()!!.message
            assertEquals(
                listOf(
                    "No skill is called nope.", "No tool found", "There is no earlier chat nope about this folder.",
                    "items is required: the whole list, each with a text.", editor,
                ),
                calls.map { it.summary },
            )
            // A search with no hit still counts as successful; every other call here is refused.
            assertEquals(listOf(false, true, false, false, false), calls.map { it.isSuccessful })
        }
    }

    @Test
    fun `a host's agent over AssistantAgent's codebase tools runs them, and they refuse what their code checks`() = runBlocking {
        // The host's "code" agent gets the tools that AssistantAgent.buildTools makes over the
        // session's index.
        val code = { index: CodeIndex ->
            listOf(object : SessionConfig {
                override val id = "code"
                override val toolConfig = ToolConfig(AssistantAgent.buildTools(index) { NoSandbox })
            })
        }
        TestSession(agents = code).use { t ->
            val (calls, _) = t.toolsTurn(
                t.call("list_files", """{"folder": "src"}"""), t.call("search_code", """{"text": "priceOf"}"""),
                t.call("read_code", """{"file": "src/shop/Cart.kt", "start_line": 3, "end_line": 4}"""), t.call("lint", """{"file": "src/shop/Cart.kt"}"""),
                t.call("git_log"), t.call("search_code"), t.call("read_code", """{"file": "nope.kt"}"""),
                t.call("lint", """{"file": "nope.kt"}"""), t.call("context_snapshot", """{"folder": "/tmp"}"""),
                agent = "code",
            )
            // Listing src finds one folder (shop) and no files directly in it; the first four
            // calls each succeed with a sourceId.
            assertEquals(listOf("1 folders, 0 files", "2 matches", "Cart.kt:3-4", "No problems"), calls.take(4).map { it.summary })
            assertTrue(calls.take(4).all { it.isSuccessful == true && it.sourceId != null })
            // git_log fails because the temp folder has no repository at this point.
            assertTrue(refusals(calls.drop(4))[0]!!.startsWith("git log failed"))
            // A call with no text and calls on a missing file are refused, and /tmp lies outside
            // the readable folders.
            assertEquals(
                listOf("text is required.", "nope.kt could not be read.", "nope.kt could not be read.", "/tmp is outside the folders you may read."),
                refusals(calls.drop(5)),
            )
        }
    }

    @Test
    fun `read_change lists the cases of the suggested range and reads one, and refuses without history`() = runBlocking {
        TestSession().use { t ->
            val list = t.call("read_change")
            assertEquals(
                listOf("The open folder is not in a Git repository, so there is no change to read."),
                refusals(t.toolsTurn(t.search("diff review"), list).first),
            )
            // Runs git in the sample folder with a fixed identity and waits; exit codes are not
            // checked.
            fun git(vararg args: String) =
                ProcessBuilder(listOf("git", "-c", "user.email=t@t", "-c", "user.name=t") + args).directory(t.folder.toFile()).start().waitFor()
            git("init", "-q")
            git("add", ".")
            git("commit", "-qm", "one")
            // Appending one line leaves one changed file between HEAD and the worktree.
            t.folder.resolve("src/shop/Cart.kt").toFile().appendText("// more\n")
            val (calls, _) = t.toolsTurn(
                t.search("diff review"), list, t.call("read_change", """{"case_id": "src/shop/Cart.kt"}"""), t.call("read_change", """{"case_id": "nope"}"""),
            )
            // The expected summaries come straight from GitDiffCases, for the whole list (null)
            // and for one case, instead of fixed strings.
            val cases = listOf(null, "src/shop/Cart.kt").map { GitDiffCases(t.folder).cases("HEAD", "WORKTREE", it, 1)!!.summary }
            assertEquals(cases + "There is no case nope in HEAD to WORKTREE.", calls.map { it.summary })
            // The unknown case id is the only refusal.
            assertEquals(listOf(true, true, false), calls.map { it.isSuccessful })
        }
    }

    @Test
    fun `an answer keeps the markers of this turn's sources and flags the others unverified`() = runBlocking {
        TestSession().use { t ->
            val events = t.ask("Where is priceOf? Is it [S1] or [S1, S9]?")
            val answer = events.last { it.type == "text" }.message!!
            // [S1] names a source this turn read and stays; in [S1, S9] the unknown S9 is replaced
            // by an unverified flag.
            assertTrue(answer.contains("Is it [S1] or [S1][unverified]?"), answer)
            val stored = t.service.getConversation(events.first().conversation!!.id)!!.messages.last()
            // Only S1 is stored as a citation, and it is marked cited.
            assertEquals(listOf("S1" to true), stored.citations.map { it.id to it.cited })
        }
    }

    @Test
    fun `at the step limit the closing answer is asked without tools from what was read`() = runBlocking {
        // maxSteps 2 lets two tool calls run, so the third call line is never run.
        TestSession(limits = AgentLimits(maxSteps = 2, toolTimeoutMillis = 60_000)).use { t ->
            val events = t.ask(
                "Tools\n" + listOf(t.call("glob", """{"pattern": "*.md"}"""), t.call("read_file", """{"file": "README.md"}"""), t.call("grep", """{"pattern": "Shop"}""")).joinToString("\n"),
            )
            assertEquals(listOf("glob", "read_file"), events.filter { it.type == "tool_call_completed" }.map { it.toolCall!!.name })
            // The closing answer is announced by the "Writing the answer…" status, and exactly one
            // text event comes before done.
            assertTrue(events.any { it.type == "status" && it.message == "Writing the answer…" })
            assertEquals(listOf("text", "done"), events.map { it.type }.filter { it == "text" || it == "done" })
        }
    }
}
