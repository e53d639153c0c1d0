/*
 * Serves numbered line ranges to the agent from two places. A relative path goes through the
 * CodeIndex, and an absolute path is read from disk only when it lies under one of the sandbox's
 * readable roots. execute clamps the request to at most MAX_LINES lines, and both branches return
 * the text and the last line actually read. That pair decides both the error for a range past the
 * end and the hint to read on. The file-level readText extension turns the index's bytes into text
 * and maps every failure but cancellation to null.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import java.io.IOException
import java.nio.charset.MalformedInputException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

/**
 * `read_code`: lines of a file with their numbers, from the open folder or from a folder the
 * [sandbox] lets the agent read.
 */
class ReadContextTool(
    private val index: CodeIndex,
    private val sandbox: () -> Sandbox?,
) : AgentTool {
    override val name = "read_code"
    override val title = "Reading code"
    override val readsFolder = true

    override val description =
        "Read lines of a file with their numbers, at most $MAX_LINES per call: a file of the open folder " +
            "by its path there, or a file of a folder list_context names by its full path. " +
            "Read on from where a cut read stopped."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("file", "The file's path in the folder, or its full path in a folder list_context names.")
            .addIntegerProperty("start_line", "First line, from 1. Default 1.")
            .addIntegerProperty("end_line", "Last line, inclusive. Default $MAX_LINES lines on.")
            .required("file")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val file = JsonArgs.string(args, "file")
            ?: throw ToolException("file is required.", "name the file as list_files shows it.")
        // A start below 1, including 0 or a negative number, becomes 1.
        val start = (JsonArgs.integer(args, "start_line") ?: 1).coerceAtLeast(1)
        // end is capped at MAX_LINES lines from start: start 10 with no end_line gives 409, and
        // start 10 with end_line 50 gives 50.
        val end = minOf(JsonArgs.integer(args, "end_line") ?: Int.MAX_VALUE, start + MAX_LINES - 1)
        // Only an explicit end_line below start reaches this, since the default end is never
        // before start.
        if (end < start) throw ToolException("end_line is before start_line.")

        // Only an absolute path counts as outside; normalize collapses ".." segments before
        // readOutside checks the roots.
        val outside = Path.of(file).takeIf { it.isAbsolute }?.normalize()
        val (text, last) = if (outside == null) {
            // readSpan gives null for a range past the end too; only a file that cannot be read is refused here.
            val span = index.readSpan(file, start, end)
            // A null span alone cannot tell a missing file from a range past its end, so the whole
            // file is read to decide. For a range past the end, last becomes 0 and the check below
            // reports it.
            if (span == null && index.readText(file) == null) throw ToolException("$file could not be read.", "name the file as list_files shows it.")
            span?.text.orEmpty() to (span?.endLine ?: 0)
        } else {
            readOutside(outside, start, end)
        }
        // last below start means the range began past the file's end; start 500 in a 300-line file
        // gives last 300 from readOutside.
        if (last < start) throw ToolException("$file has fewer than $start lines.")
        // The hint fires only when exactly MAX_LINES lines came back ending at the requested end:
        // start 1 on a 1000-line file returns 1-400 and points to 401. Outside files get no code
        // locations.
        return ToolOutcome(
            text = "$file, lines $start-$last:\n" + LineNumbers.numbered(text, start),
            summary = "${file.substringAfterLast('/')}:$start-$last",
            locations = if (outside == null) listOf(CodeLocation(file, start, last)) else emptyList(),
            hint = if (last == end && last - start + 1 == MAX_LINES) "the read stopped at line $last; read on from ${last + 1} if you need more." else null,
        )
    }

    /** Lines of a file under one of the sandbox's roots, and the last line number read. */
    private suspend fun readOutside(path: Path, start: Int, end: Int): Pair<String, Int> {
        // Roots are made absolute and normalized so that startsWith compares whole path elements
        // alike, and "/a/bc" does not match root "/a/b". A null sandbox gives no roots, which
        // refuses every outside path.
        val roots = sandbox()?.readableRoots().orEmpty().map { it.toAbsolutePath().normalize() }
        if (roots.none { path.startsWith(it) }) {
            throw ToolException("$path is outside the folders you may read.", "call list_context for the folders you may read.")
        }
        val lines = try {
            // readAllLines decodes as UTF-8 and blocks, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { Files.readAllLines(path) }
        } catch (e: MalformedInputException) {
            throw ToolException("$path is not a UTF-8 text file.")
        } catch (e: IOException) {
            throw ToolException("$path could not be read.")
        }
        // last is clipped to the file's length; when start lies past it, the text is empty and the
        // caller's last < start check raises the error.
        val last = minOf(end, lines.size)
        return (if (last < start) "" else lines.subList(start - 1, last).joinToString("\n")) to last
    }

    private companion object {
        const val MAX_LINES = 400
    }
}

/** A file of the index as UTF-8 text, or null when it cannot be read. */
internal suspend fun CodeIndex.readText(path: String): String? =
    try {
        // This String constructor replaces malformed bytes instead of failing, so a non-UTF-8 file
        // still yields text here.
        String(readFile(path), Charsets.UTF_8)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
