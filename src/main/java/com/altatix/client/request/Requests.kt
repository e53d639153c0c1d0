package com.altatix.client.request

/** One question sent to the assistant, with where the asker is looking and what they attached. */
data class ChatRequest(
    val message: String,
    val conversationId: String? = null,
    /** Repeated by a retried send, so it is answered once. */
    val requestId: String? = null,
    val agent: String? = null,
    val model: String? = null,
    val thinking: String? = null,
    val context: ChatContextRequest? = null,
    val attachments: List<MediaAttachment> = emptyList(),
)

/** Where in the app the question is asked from, and what the asker has in view. */
data class ChatContextRequest(
    val view: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val symbolId: String? = null,
    val selection: String? = null,
    /** The part of the app the selection was made in. */
    val selectionFrom: String? = null,
    val folder: String? = null,
    /** Whether the assistant may edit files for this question. */
    val edits: Boolean? = null,
    val review: ReviewContextRequest? = null,
    val database: DatabaseContextRequest? = null,
    val value: ValueContextRequest? = null,
    val output: OutputContextRequest? = null,
    val terraform: TerraformContextRequest? = null,
    val mentions: List<MentionRequest> = emptyList(),
)

/** A line range, or a case, of a change under review between [base] and [head]. */
data class ReviewContextRequest(
    val base: String,
    val head: String,
    val file: String? = null,
    val side: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val caseId: String? = null,
)

/** The schema view: its root folder and the table in view. */
data class DatabaseContextRequest(
    val root: String,
    val table: String? = null,
)

/** One value picked in the database tool's result grid. [row] is 0-based; [length] is the full size when cut. */
data class ValueContextRequest(
    val connection: String,
    val engine: String,
    val table: String? = null,
    val column: String,
    val type: String,
    val row: Int,
    val sql: String,
    val value: String? = null,
    val length: Long? = null,
)

/** Lines selected in the output of a program run from the app, with some printed around them. */
data class OutputContextRequest(
    val program: String,
    val command: String? = null,
    val cwd: String? = null,
    val text: String,
    val before: List<String> = emptyList(),
    val after: List<String> = emptyList(),
)

/** The Terraform view: its root module and the selected block, if any. */
data class TerraformContextRequest(
    val root: String,
    val address: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val endLine: Int? = null,
)

/** One @-mention of the question: code, tables, or a cloud resource. */
data class MentionRequest(
    val label: String? = null,
    val file: String? = null,
    val symbolId: String? = null,
    val cloud: CloudResourceRequest? = null,
    val tables: List<String> = emptyList(),
)

/** A resource as the Cloud Explorer lists it; no [id] names the whole [service]. */
data class CloudResourceRequest(
    val connection: String,
    val service: String,
    val id: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val state: String? = null,
    val region: String? = null,
)

/** A picture sent with a question: its name, media type and base64 bytes. */
data class MediaAttachment(
    val name: String,
    val mimeType: String,
    val data: String,
) {
    companion object {
        private const val MAX_COUNT = 4
        private const val MAX_BASE64_CHARS = 7_000_000

        /** What is wrong with [attachments] for a question, or null when they can be sent. */
        fun problem(attachments: List<MediaAttachment>): String? = when {
            attachments.size > MAX_COUNT -> "Attach at most $MAX_COUNT pictures to one question."
            attachments.any { !it.mimeType.startsWith("image/") } -> "Only pictures can be attached."
            attachments.any { it.data.length > MAX_BASE64_CHARS } -> "A picture is larger than 5 MB."
            else -> null
        }
    }
}

/** A demo as the model proposes it: what it shows, its test values, what must run, and its scenes. */
data class DemoScript(
    val title: String,
    val surface: String,
    val summary: String,
    val files: List<String> = emptyList(),
    val data: List<DemoData> = emptyList(),
    val needs: List<DemoNeed> = emptyList(),
    val setup: List<DemoStep> = emptyList(),
    val scenes: List<DemoScene>,
)

/** A test value the steps use as {{name}}, with the rule the code enforces on it. */
data class DemoData(
    val name: String,
    val value: String,
    val kind: String,
    val pattern: String? = null,
    val rule: String,
    val file: String? = null,
    val line: Int? = null,
)

/** What must be running before the demo, and how to start it. */
data class DemoNeed(
    val name: String,
    val why: String? = null,
    val command: String,
    val cwd: String? = null,
    val ready: String,
)

/** One scene: its steps and the element it ends on. */
data class DemoScene(
    val id: String,
    val title: String,
    val caption: String,
    val steps: List<DemoStep>,
    val focus: DemoTarget? = null,
)

/** One action on the surface, on an element, with a value. */
data class DemoStep(
    val action: String,
    val target: DemoTarget? = null,
    val value: String? = null,
)

/** An element found as a person sees it. */
data class DemoTarget(
    val by: String,
    val role: String? = null,
    val name: String,
    val exact: Boolean? = null,
)

/** New words for a demo; what is left out stays. */
data class DemoWording(
    val demo: String,
    val title: String? = null,
    val summary: String? = null,
    val scenes: List<SceneWording> = emptyList(),
    val conversationId: String? = null,
)

/** New words for one scene. */
data class SceneWording(
    val id: String,
    val title: String? = null,
    val caption: String? = null,
)
