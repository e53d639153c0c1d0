// Stand-in for the app's demo studio (DemoBackend): finds routes and the app's local addresses in
// the sources with a few framework patterns, checks demo scripts, lists the folder's runners (its
// package.json scripts and Makefile targets; none is run), and keeps demos in memory. There is no
// browser: a capture keeps the checked script as a new demo, and a recording (its pages, put in
// [recordings] by the host's `recording` command) becomes a demo of one scene per page.
package app.stubs

import app.agent.DemoBackend
import com.altatix.client.Json
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoOrigin
import com.altatix.client.response.DemoRunner
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** The studio of the open folder [root]; without one it lists no runner. */
class DemoStudio(private val root: Path? = null) : DemoBackend {
    private val demos = ConcurrentHashMap<String, DemoJobResponse>()

    /** The recordings made in Chrome, by id: the pages visited, in order. */
    val recordings = ConcurrentHashMap<String, List<String>>()

    private class Rule(val framework: String, val surface: String, val extensions: Set<String>, val pattern: Regex)

    override fun getDemoLabels(): Map<String, Map<String, String>> = mapOf("terminal" to TERMINAL, "web" to WEB)

    /** What keeps [script] from being recorded; checking keeps nothing. */
    override fun planDemo(script: DemoScript): List<String> {
        val actions = demoLabels[script.surface].orEmpty()
        val steps = script.setup + script.scenes.flatMap { it.steps }
        val names = script.data.map { it.name }.toSet()
        val problems = buildList {
            if (script.scenes.size !in 2..6) add("Give 2 to 6 scenes, not ${script.scenes.size}.")
            script.scenes.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { add("Scene id $it is used twice.") }
            script.scenes.filterNot { SCENE_ID.matches(it.id) }.forEach { add("Scene id \"${it.id}\" is not lowercase a-z, 0-9 and -.") }
            script.scenes.filter { it.steps.isEmpty() }.forEach { add("Scene ${it.id} has no steps.") }
            steps.map { it.action }.filter { it !in actions }.distinct()
                .forEach { add("\"$it\" is not a ${script.surface} action; use ${actions.keys.joinToString()}.") }
            steps.filter { it.action in actions && it.action != "pause" && it.target == null && it.value.isNullOrBlank() }.map { it.action }.distinct()
                .forEach { add("Every $it step needs a value.") }
            steps.flatMap { step -> PLACEHOLDER.findAll(step.value.orEmpty()).map { it.groupValues[1] } }.filter { it !in names }.distinct()
                .forEach { add("{{$it}} is used but not given in data.") }
            script.data.filter { d -> d.pattern != null && runCatching { !Regex(d.pattern!!).matches(d.value) }.getOrDefault(true) }
                .forEach { add("Test value ${it.name} does not match its pattern ${it.pattern}.") }
        }
        return problems
    }

    override fun hasDemo(path: String): Boolean = path.substringAfterLast('.', "") in SCANNED

    override fun findDemoCandidates(files: List<kotlin.Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse {
        val candidates = mutableListOf<DemoCandidate>()
        val origins = LinkedHashMap<String, DemoOrigin>()
        for ((file, text) in files) {
            val extension = file.substringAfterLast('.', "")
            text.lines().forEachIndexed { i, line ->
                RULES.filter { extension in it.extensions }.forEach { rule ->
                    rule.pattern.findAll(line).forEach { m ->
                        val method = m.groupValues[1].uppercase().takeIf { it.isNotEmpty() && it != "REQUEST" && it != "ROUTE" }
                        candidates += DemoCandidate(rule.surface, method, m.groupValues[2], rule.framework, file, i + 1)
                    }
                }
                ORIGINS.forEach { (why, pattern) ->
                    pattern.find(line)?.let { m ->
                        val url = "http://localhost:${m.groupValues[1]}"
                        origins.putIfAbsent(url, DemoOrigin(url, why, file, i + 1))
                    }
                }
            }
        }
        return DemoCandidatesResponse(candidates.distinctBy { listOf(it.surface, it.method, it.path) }, origins.values.toList(), files.size, truncated)
    }

    override suspend fun listDemoRunners(): List<DemoRunner> {
        val file = { name: String -> root?.resolve(name)?.takeIf { Files.isRegularFile(it) } }
        val scripts = file("package.json")?.let { Json.mapper.readTree(it).path("scripts").propertyNames() }.orEmpty()
        val targets = file("Makefile")?.let { MAKE_TARGET.findAll(Files.readString(it)).map { m -> m.groupValues[1] }.distinct().toList() }.orEmpty()
        return scripts.map { DemoRunner(it, "npm run $it", ".", false, "not running", emptyList()) } +
            targets.map { DemoRunner(it, "make $it", ".", false, "not running", emptyList()) }
    }

    override suspend fun captureDemo(script: DemoScript): DemoJobResponse =
        "demo-${demos.size + 1}".let { id -> DemoJobResponse(id, script.title, null, script).also { demos[id] = it } }

    override suspend fun convertRecordingToDemo(recordingId: String): DemoJobResponse {
        val pages = recordings[recordingId] ?: throw IllegalArgumentException("There is no recording $recordingId.")
        val scenes = pages.mapIndexed { i, page -> DemoScene("page-${i + 1}", page, "", listOf(DemoStep("goto", value = page))) }
        val id = "demo-${demos.size + 1}"
        return DemoJobResponse(id, "Recording $recordingId", null, DemoScript("Recording $recordingId", "web", "", scenes = scenes)).also { demos[id] = it }
    }

    override suspend fun getDemo(demoId: String): DemoJobResponse =
        demos[demoId] ?: throw IllegalArgumentException("There is no demo $demoId.")

    override suspend fun rewordDemo(demoId: String, demoWording: DemoWording): DemoJobResponse {
        val demo = demos[demoId] ?: throw IllegalArgumentException("There is no demo $demoId.")
        val script = demo.script ?: throw IllegalArgumentException("Demo $demoId has no script.")
        val scenes = script.scenes.map { scene ->
            demoWording.scenes.firstOrNull { it.id == scene.id }
                ?.let { w -> scene.copy(title = w.title ?: scene.title, caption = w.caption ?: scene.caption) } ?: scene
        }
        val title = demoWording.title ?: demo.title
        return demo.copy(title = title, script = script.copy(title = title, summary = demoWording.summary ?: script.summary, scenes = scenes))
            .also { demos[demoId] = it }
    }

    private companion object {
        val TERMINAL = mapOf(
            "type" to "types a command without running it",
            "run" to "types a command and runs it",
            "expect" to "waits until the output shows the value",
            "pause" to "waits, the value in milliseconds",
        )
        val WEB = mapOf(
            "goto" to "opens the path",
            "click" to "clicks the target",
            "fill" to "types the value into the target",
            "expect" to "waits until the page shows the value",
        )
        val SCANNED = setOf("kt", "java", "js", "jsx", "ts", "tsx", "mjs", "py", "properties", "yml", "yaml")
        val SCENE_ID = Regex("[a-z0-9-]+")
        val MAKE_TARGET = Regex("""(?m)^([A-Za-z0-9][\w.-]*)\s*:(?!=)""")
        val PLACEHOLDER = Regex("""\{\{\s*(\w+)\s*}}""")
        private val JVM = setOf("kt", "java")
        private val JS = setOf("js", "jsx", "ts", "tsx", "mjs")
        val RULES = listOf(
            Rule("spring", "terminal", JVM, Regex("""@(Get|Post|Put|Delete|Patch|Request)Mapping\s*\(\s*(?:(?:value|path)\s*=\s*)?"([^"]*)"""")),
            Rule("ktor", "terminal", setOf("kt"), Regex("""\b(get|post|put|delete|patch)\s*\(\s*"(/[^"]*)"""")),
            Rule("express", "terminal", JS, Regex("""\b(?:app|router)\.(get|post|put|delete|patch)\s*\(\s*['"`](/[^'"`]*)""")),
            Rule("flask", "terminal", setOf("py"), Regex("""@\w+\.(route|get|post|put|delete|patch)\s*\(\s*['"]([^'"]+)""")),
            Rule("react-router", "web", JS, Regex("""<Route\b()[^>]*\bpath=["']([^"']+)""")),
            Rule("router", "web", JS, Regex("""\bpath:()\s*['"](/[^'"]*)['"]""")),
        )
        val ORIGINS = listOf(
            "named in the code" to Regex("""localhost:(\d{2,5})"""),
            "server port setting" to Regex("""server\.port\s*[=:]\s*(\d{2,5})"""),
            "listens on it" to Regex("""\.listen\(\s*(\d{2,5})"""),
        )
    }
}
