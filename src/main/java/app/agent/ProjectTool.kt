/*
 * Builds a text map of the indexed folder for the agent. execute loads the file list from the
 * CodeIndex once and groups the paths by their first path segment. It separately picks out the
 * paths whose file name is in BUILD_FILES. Parts are listed largest first, each with up to three
 * of its most common extensions, followed by up to MAX_BUILDS build files, and the text goes back
 * in a ToolOutcome with a short summary and hint.
 */
package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `describe_architecture`: a map of the open folder: its top-level modules with their size and
 * languages, and the build files that say how it is put together.
 */
class ProjectTool(private val index: CodeIndex) : AgentTool {
    override val name = "describe_architecture"
    override val title = "Mapping the project"
    override val readsFolder = true

    override val description =
        "Map the open folder for an overview of its architecture: each top-level folder with its file " +
            "count and main languages, and the build and run files (Maven, Gradle, npm, Cargo, Go, " +
            "Python, Docker, Make) and where they are. Read the build files for how the modules depend on each other."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val files = index.loadTree().files
        // An empty tree is reported as a tool error rather than as a map with zero parts.
        if (files.isEmpty()) throw ToolException("The open folder lists no files.")
        // A path with no slash sits at the root, so all such files share the one "(top level)"
        // key; "src/a/B.kt" goes under "src/" and "README.md" under "(top level)".
        val modules = files.groupBy { if ('/' in it) it.substringBefore('/') + "/" else "(top level)" }
        // Only the bare file name is compared, case-sensitively, so a build file at any depth
        // counts, such as "web/package.json".
        val builds = files.filter { it.substringAfterLast('/') in BUILD_FILES }
        val text = buildString {
            append("${files.size} files in ${modules.size} top-level parts:\n")
            // Extensions come from the file name after its last dot, and a name without a dot
            // gives "" and is dropped. Counts are ranked and the top three kept, so 5 kt, 2 xml, 1
            // md and 1 txt shows "kt 5, xml 2, md 1", with ties kept in the order first met.
            modules.entries.sortedByDescending { it.value.size }.forEach { (module, inside) ->
                val languages = inside.mapNotNull { file -> file.substringAfterLast('/').substringAfterLast('.', "").takeIf { it.isNotEmpty() } }
                    .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3)
                    .joinToString { "${it.key} ${it.value}" }
                append("- $module: ${inside.size} files").append(if (languages.isEmpty()) "" else " ($languages)").append('\n')
            }
            // Only the first MAX_BUILDS build files are listed, in file-list order, and the next
            // step reports how many were left out.
            append(if (builds.isEmpty()) "No build files found." else "Build and run files:\n" + builds.take(MAX_BUILDS).joinToString("\n") { "- $it" })
            if (builds.size > MAX_BUILDS) append("\n(Cut: ${builds.size - MAX_BUILDS} more.)")
        }
        return ToolOutcome(
            text = text,
            summary = "${modules.size} parts, ${builds.size} build files",
            hint = "read the build files that matter before naming how the parts depend on each other.",
        )
    }

    private companion object {
        const val MAX_BUILDS = 60
        val BUILD_FILES = setOf(
            "pom.xml", "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts",
            "package.json", "Cargo.toml", "go.mod", "pyproject.toml", "setup.py", "requirements.txt",
            "Dockerfile", "docker-compose.yml", "docker-compose.yaml", "compose.yaml", "Makefile",
        )
    }
}
