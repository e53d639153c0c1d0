/*
 * Gives the model three read-only tools over a folder's file list and contents. FileTools builds
 * one FileToolEntry per tool, each pairing a JSON schema with a handler that reads its arguments
 * from a JsonNode. Handlers throw ToolFailure for bad arguments, build their text through the
 * inner Output, which caps it at maxOutputChars, and pass each shown region to report. glob and
 * grep share matcher, and grep and read_file share readFile.
 */
package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.regex.PatternSyntaxException

/** A call the entry refuses; [message] says why, for the model to read. */
class ToolFailure(override val message: String) : Exception(message)

/** One file tool: its name, its JSON schema (whose description is the tool's), and what it does. */
class FileToolEntry(
    val name: String,
    val inputSchema: JsonObjectSchema,
    private val run: suspend (JsonNode) -> String,
) {
    /**
     * A ToolFailure thrown by the handler passes straight through to the caller.
     */
    suspend fun execute(args: JsonNode): String = run(args)
}

/**
 * `glob`, `grep` and `read_file` over the folder's [files] and [readFile]. Each output starts with
 * a one-line summary, stays within [maxOutputChars], and the regions it shows go to [report] as
 * (file, first line, last line).
 */
class FileTools(
    private val files: suspend () -> List<String>,
    private val readFile: suspend (String) -> String?,
    private val truncated: suspend () -> Boolean,
    private val maxOutputChars: Int,
    private val report: (String, Int, Int) -> Unit,
) {
    fun tools(): List<FileToolEntry> = listOf(
        FileToolEntry(
            "glob",
            JsonObjectSchema.builder()
                .description(
                    "Find files in the open folder by a glob pattern, such as src/**/*.kt or *.sql " +
                        "(a pattern without a slash matches file names anywhere).",
                )
                .addStringProperty("pattern", "The glob pattern.")
                .required("pattern")
                .build(),
            ::glob,
        ),
        FileToolEntry(
            "grep",
            JsonObjectSchema.builder()
                .description(
                    "Search the open folder's files for lines matching a regular expression; each match " +
                        "comes as file:line: text. Narrow it with a glob of the files to search.",
                )
                .addStringProperty("pattern", "The regular expression.")
                .addStringProperty("glob", "Optional: only files matching this glob, such as **/*.kt.")
                .addBooleanProperty("ignore_case", "Match regardless of case. Default false.")
                .required("pattern")
                .build(),
            ::grep,
        ),
        FileToolEntry(
            "read_file",
            JsonObjectSchema.builder()
                .description(
                    "Read a file of the open folder with line numbers, whole or from start_line to end_line. " +
                        "A long file is cut; read on from where it stopped.",
                )
                .addStringProperty("file", "The file's path in the folder, as glob or grep show it.")
                .addIntegerProperty("start_line", "First line, from 1. Default 1.")
                .addIntegerProperty("end_line", "Last line, inclusive. Default the end of the file.")
                .required("file")
                .build(),
            ::readFileLines,
        ),
    )

    private suspend fun glob(args: JsonNode): String {
        val pattern = args.text("pattern") ?: throw ToolFailure("pattern is required.")
        val matches = files().filter(matcher(pattern))
        // The heading keeps the full count, such as "3 files match *.kt.", even when fewer paths
        // fit under the cap.
        val out = Output("${matches.size} file${if (matches.size == 1) " matches" else "s match"} $pattern.")
        for (file in matches) if (!out.line(file)) break
        return out.finish()
    }

    private suspend fun grep(args: JsonNode): String {
        val pattern = args.text("pattern") ?: throw ToolFailure("pattern is required.")
        val regex = try {
            // A PatternSyntaxException from compiling the pattern is caught and turned into a
            // ToolFailure the model can read.
            if (args.get("ignore_case")?.asBoolean() == true) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
        } catch (e: PatternSyntaxException) {
            throw ToolFailure("pattern is not a valid regular expression: ${e.description}.")
        }
        // Without a glob argument, every listed file is searched.
        val include = args.text("glob")?.let(::matcher) ?: { true }
        val hits = mutableListOf<Triple<String, Int, String>>()
        for (file in files().filter(include)) {
            // A file readFile returns null for is skipped. Line numbers start at 1, and each shown
            // line is trimmed and cut to 300 characters.
            readFile(file)?.lines()?.forEachIndexed { i, line ->
                if (regex.containsMatchIn(line)) hits.add(Triple(file, i + 1, line.trim().take(300)))
            }
        }
        val out = Output("${hits.size} matching line${if (hits.size == 1) "" else "s"} for $pattern.")
        for ((file, line, text) in hits) {
            if (!out.line("$file:$line: $text")) break
            // Only lines that Output accepted are reported, so report matches what the model sees.
            report(file, line, line)
        }
        return out.finish()
    }

    private suspend fun readFileLines(args: JsonNode): String {
        val file = args.text("file") ?: throw ToolFailure("file is required.")
        // The path must equal an entry of files() exactly, so a file outside the list is refused
        // before it is read.
        if (file !in files()) throw ToolFailure("$file is not a file of the open folder; find it with glob.")
        // One trailing newline is dropped, so "a\nb\n" gives 2 lines rather than a third, empty
        // one.
        val lines = readFile(file)?.removeSuffix("\n")?.lines() ?: throw ToolFailure("$file could not be read.")
        // Out-of-range bounds are clamped. For a 120-line file, start 0 becomes 1 and end 500
        // becomes 120, while start 130 is still greater than 120 and fails.
        val start = (args.int("start_line") ?: 1).coerceAtLeast(1)
        val end = (args.int("end_line") ?: lines.size).coerceAtMost(lines.size)
        if (start > end) throw ToolFailure("$file has ${lines.size} lines; nothing is in $start-${args.int("end_line") ?: "end"}.")
        val out = Output("$file, lines $start-$end of ${lines.size}.")
        // last tracks the last line that fit, so report covers only what was shown. If even the
        // first line was cut, nothing is reported.
        var last = start - 1
        for (n in start..end) {
            if (!out.line("$n: ${lines[n - 1]}")) break
            last = n
        }
        if (last >= start) report(file, start, last)
        // searched = false leaves out the note about a cut file list, because only the one named
        // file was read.
        return out.finish(searched = false)
    }

    /** Collects lines under a heading until [maxOutputChars], then notes the cut. */
    private inner class Output(heading: String) {
        private val text = StringBuilder(heading)
        private var cut = false

        fun line(line: String): Boolean {
            // The +1 counts the newline. With a cap of 100, text of 90 and a line of 10 gives 101
            // and cuts. Once cut, later shorter lines are not added either.
            if (text.length + line.length + 1 > maxOutputChars) cut = true
            if (!cut) text.append('\n').append(line)
            return !cut
        }

        suspend fun finish(searched: Boolean = true): String {
            // These notes are added after the cap, so the final text can run past maxOutputChars.
            if (cut) text.append("\n(Cut at $maxOutputChars characters: narrow the search or read a smaller range.)")
            if (searched && truncated()) text.append("\n(The folder's file list is cut: some files are not searched.)")
            return text.toString()
        }
    }

    /** A pattern with a slash matches the whole path (a double star and slash also matching no folder); one without, the file name. */
    private fun matcher(pattern: String): (String) -> Boolean {
        val globs = listOf(pattern, pattern.replace("**/", "")).distinct()
            .map { FileSystems.getDefault().getPathMatcher("glob:" + it.trimStart('/')) }
        // Without a slash in the pattern, only the name after the last slash is matched, so *.kt
        // matches src/a/B.kt through B.kt.
        return { file -> Path.of(if ('/' in pattern) file else file.substringAfterLast('/')).let { path -> globs.any { it.matches(path) } } }
    }

    /**
     * A null or blank argument counts as missing.
     */
    private fun JsonNode.text(name: String): String? =
        get(name)?.takeUnless { it.isNull }?.asString()?.takeIf { it.isNotBlank() }

    /**
     * The value is read through its text and a Double, so 12.7 gives 12 and non-numeric text gives
     * null.
     */
    private fun JsonNode.int(name: String): Int? =
        get(name)?.takeUnless { it.isNull }?.asString()?.trim()?.toDoubleOrNull()?.toInt()
}
