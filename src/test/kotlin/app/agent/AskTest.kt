package app.agent

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AskTest {
    @Test
    fun `a turn streams the tool call, its card, the answer and done, and stores them`() = runBlocking {
        TestSession().use { t ->
            val events = t.ask("Show the cart\n" + t.call("show_code", """{"file": "src/shop/Cart.kt", "start_line": 1, "end_line": 3, "title": "Cart"}"""))
            assertEquals(listOf("conversation", "tool_call_started", "tool_call_completed", "widget", "text", "done"), events.map { it.type }.filter { it != "status" })
            val stored = t.service.getConversation(events.first().conversation!!.id)!!
            assertEquals(listOf("user", "assistant"), stored.messages.map { it.role })
            val answer = stored.messages[1]
            assertEquals(events.single { it.type == "text" }.message, answer.content)
            assertEquals(events.last { it.toolCall != null }.toolCall, answer.toolCalls.last())
            assertEquals(events.mapNotNull { it.widgetResponse }, answer.widgets)
        }
    }
}
