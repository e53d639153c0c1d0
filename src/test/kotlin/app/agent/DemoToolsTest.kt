package app.agent

import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DemoToolsTest {
    private val routes = "src/shop/Routes.kt" to "package shop\n\nfun routes() {\n    get(\"/cart\") { }\n    post(\"/cart/items\") { }\n}\n\nval home = \"http://localhost:8080\"\n"

    private fun scene(id: String, action: String, value: String) =
        """{"id": "$id", "title": "$id", "caption": "c", "steps": [{"action": "$action", "value": "$value"}]}"""

    private val feature =
        """{"title": "Cart API", "surface": "terminal", "summary": "Adds an item.", "files": ["src/shop/Cart.kt"], """ +
            """"data": [{"name": "item", "value": "pen", "kind": "text", "rule": "any text", "file": "src/shop/Cart.kt", "line": 6}], """ +
            """"scenes": [${scene("add", "run", "curl -d {{item}} localhost:8080/cart")}, ${scene("see", "expect", "pen")}]}"""

    @Test
    fun `the demo agent's tools find, offer, propose, record, read and reword demos`() = runBlocking {
        TestSession(TestSession.SAMPLE + routes).use { t ->
            t.studio.recordings["rec-1"] = listOf("/", "/cart")
            val demo = t.studio.convertRecordingToDemo("rec-1").id
            val options = """[{"title": "Add to cart", "description": "d", "surface": "terminal", "files": ["src/shop/Cart.kt", "nope.kt"]}, {"title": "See the cart", "description": "d", "surface": "web"}]"""
            val (calls, widgets) = t.toolsTurn(
                t.call("find_demo_candidates"), t.call("find_demo_candidates", """{"surface": "web"}"""),
                t.call("show_demo_options", """{"options": $options}"""), t.call("demo_runners"),
                t.call("show_record_in_chrome", """{"title": "Buy", "origin": "http://localhost:8080/", "path": "/cart", "checklist": ["Open the cart", " "]}"""),
                t.call("show_demo_feature", feature), t.call("demo_write", """{"demo": "$demo", "title": "Cart"}"""),
                t.call("demo_scenes", """{"demo": "$demo"}"""), t.call("demo_wait"), t.call("demo_from_recording", """{"recording": "rec-1"}"""),
                t.call("demo_capture", """{"title": "Web", "summary": "s", "scenes": [${scene("home", "goto", "/")}, ${scene("cart", "goto", "/cart")}]}"""),
                agent = "demo",
            )
            assertEquals(
                listOf("2 candidates", "0 candidates", "2 demos", "${t.studio.listDemoRunners().size} runners", "Buy", "Cart API", "reworded", "2 scenes", "Waiting"),
                calls.take(9).map { it.summary },
            )
            assertTrue(calls.all { it.isSuccessful == true })
            assertTrue(calls[4].output!!.contains("starting at http://localhost:8080/cart, with 1 steps."))
            assertTrue(calls[7].output!!.startsWith("Demo $demo: \"Cart\". Summary: "))
            assertEquals(listOf("demo_options", "demo_runners", "demo_record", "demo_feature", "demo_live", "demo_live"), widgets)
        }
    }

    @Test
    fun `the demo agent's tools refuse what their code checks`() = runBlocking {
        TestSession().use { t ->
            val (calls, _) = t.toolsTurn(
                t.call("find_demo_candidates"),
                t.call("show_demo_options", """{"options": [{"title": "One", "description": "d", "surface": "web"}, {"title": "One"}]}"""),
                t.call("show_record_in_chrome", """{"checklist": ["Open"]}"""), t.call("show_record_in_chrome", """{"title": "Buy", "checklist": [" "]}"""),
                t.call("show_demo_feature", """{"title": "x"}"""), t.call("show_demo_feature", feature.replace("terminal", "web")),
                t.call("show_demo_feature", feature.replace("\"src/shop/Cart.kt\"]", "\"nope.kt\"]")),
                t.call("show_demo_feature", feature.replace("{{item}}", "{{size}}")),
                t.call("demo_capture", """{"title": "Web", "summary": "s", "scenes": [${scene("home", "jump", "/")}]}"""),
                t.call("demo_from_recording", """{"recording": "nope"}"""), t.call("demo_scenes", """{"demo": "nope"}"""),
                t.call("demo_write", """{"demo": "nope", "title": "x"}"""), t.call("demo_write", """{"title": "x"}"""),
                agent = "demo",
            )
            // The studio's refusals reach the calls as it gave them.
            suspend fun studio(call: suspend () -> Any) = runCatching { call() }.exceptionOrNull()!!.message
            assertEquals(
                listOf(
                    "nothing found", "Give 2 to 12 options, each with a title, a description and a surface.", "title is required.",
                    "Give a checklist of what to do, 5 to 8 short steps.", "The demo script is not in the expected shape.",
                    "show_demo_feature makes terminal demos only.", "Not indexed: nope.kt.", "The demo cannot be recorded yet:",
                    "The demo cannot be recorded yet:", studio { t.studio.convertRecordingToDemo("nope") },
                    studio { t.studio.getDemo("nope") }, studio { t.studio.rewordDemo("nope", DemoWording("nope")) }, "demo is required.",
                ),
                calls.map { it.summary },
            )
            assertEquals(listOf(true) + List(12) { false }, calls.map { it.isSuccessful })
            val jump = DemoScript("Web", "web", "s", scenes = listOf(DemoScene("home", "home", "c", listOf(DemoStep("jump", value = "/")))))
            assertTrue(calls[8].output!!.contains("The demo cannot be recorded yet:\n" + t.studio.planDemo(jump).joinToString("\n") { "- $it" }))
        }
    }
}
