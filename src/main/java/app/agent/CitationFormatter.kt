package app.agent

import com.altatix.client.response.CitationResponse
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ToolCallResponse

/** Renders the model's `[S<n>]` citation markers and checks its claims against what tools read. */
object CitationFormatter {

    /** Display label for a tool call's position in the answer: "S1", "S2", … */
    fun citationLabel(index: Int): String = "S$index"

    /**
     * Render the model's `[S3]` markers for display, and check its file references against what tools actually read this run.
     * Fabricated claims get an [unverified] badge, so a guessed line number can't read like verified evidence.
     */
    suspend fun resolveCitations(
        text: String,
        toolCalls: List<ToolCallResponse>,
        locations: List<CodeLocation>,
        /** True when the read at [file] from [startLine] to [endLine] shows real content. */
        verifyLine: (suspend (file: String, startLine: Int, endLine: Int) -> Boolean)?,
        /** True when the workspace contains the file: anything else was never seen. */
        verifyFile: suspend (file: String) -> Boolean,
    ): String {
        // Ids produced by this run's tool calls; calls without a source id add nothing.
        val sources = toolCalls.mapNotNull { it.sourceId }.toSet()
        // Each marker splits into known ids, kept in one bracket, and unknown ids, collapsed into
        // one badge: with only S1 known, "[S1, S9]" becomes "[S1][unverified]".
        val marked = citationMarkerRegex.replace(text) { match ->
            val used = match.sourceIds()
            val verified = used.filter { it in sources }
            val unverified = used.filter { it !in sources }
            buildString {
                if (verified.isNotEmpty()) append("[${verified.joinToString(", ")}]")
                // Only sources no tool in THIS run produced are flagged;
                // real ids stay intact so they keep their badge and link.
                if (unverified.isNotEmpty()) append("[unverified]")
            }
        }
        val byFile = locations.groupBy { it.file }
        // Distinct file names, kept only when verifyFile accepts them; references to any other
        // file are left unchanged below.
        val readable = fileReferenceRegex.findAll(marked).map { it.fileName() }.toSet()
            .filterTo(mutableSetOf()) { verifyFile(it) }
        // Keyed by the matched text, shared across duplicate mentions.
        val verifiedByRead = mutableMapOf<String, Boolean>()
        // Without verifyLine, only recorded tool locations can back a reference.
        if (verifyLine != null) {
            fileReferenceRegex.findAll(marked).forEach { match ->
                val file = match.fileName()
                // Null only when the digits overflow Int; such a reference is skipped.
                val start = match.lineNumber() ?: return@forEach
                if (file !in readable) return@forEach
                val end = match.endLine() ?: start
                val key = match.value
                // A reversed range counts as unverified without calling verifyLine; each distinct
                // reference text is checked once.
                verifiedByRead.getOrPut(key) { end >= start && verifyLine(file, start, end) }
            }
        }
        return fileReferenceRegex.replace(marked) { match ->
            if (match.fileName() !in readable) return@replace match.value
            val start = match.lineNumber() ?: return@replace match.value
            val end = match.endLine() ?: start
            // Backed when a recorded location for the file covers the range within LINE_TOLERANCE:
            // location 10-20 backs 8-22 but not 8-23.
            val backed = byFile[match.fileName()]
                .orEmpty()
                .any { start >= it.startLine - LINE_TOLERANCE && end <= it.endLine + LINE_TOLERANCE }
            val fabricated = !backed && verifiedByRead[match.value] != true
            if (fabricated) "${match.value} [unverified]" else match.value
        }
    }

    /** Every citation id the model used in this text's markers, verified or not. */
    fun extractSourceIds(text: String): Set<String> =
        citationMarkerRegex.findAll(text).flatMap { it.sourceIds() }.toSet()

    /** One citation per successful source-tagged call, flagged by whether the text cites it. */
    fun buildCitations(text: String, toolCalls: List<ToolCallResponse>): List<CitationResponse> {
        val cited = extractSourceIds(text)
        // Calls whose isSuccessful is null are dropped along with failed ones.
        return toolCalls
            .filter { it.sourceId != null && it.isSuccessful == true }
            .map { call ->
                CitationResponse(
                    id = requireNotNull(call.sourceId),
                    toolCallId = call.id,
                    source = "${call.title}${call.summary?.let { ": $it" } ?: ""}".take(200),
                    locations = call.locations,
                    cited = call.sourceId in cited,
                )
            }
            // Cited first, then numeric label order: "S10" after "S9", not "S2".
            .sortedWith(compareBy({ it.cited.not() }, { it.id.drop(1).toIntOrNull() ?: 0 }))
    }

    /**
     * Matches "[S1]" or "[S1, S2]"; a bracket holding anything but S ids is not a marker.
     */
    private val citationMarkerRegex = Regex("""\[(S\d+(?:\s*,\s*S\d+)*)]""")

    private fun MatchResult.sourceIds() = groupValues[1].split(",").map { it.trim() }

    // A file reference the model claims: path plus line or line range.
    // The last path part needs an extension that starts with a letter, so prose
    // like "Read:50" or "v2.0:50-60" isn't mistaken for a file. References
    // already flagged as unverified are skipped.
    private val fileReferenceRegex = Regex(
        """(?<![\w/.\-])((?:[\w@.+\-]+/)*[\w@+\-][\w@.+\-]*\.[A-Za-z][A-Za-z0-9+]{0,7}):(\d+)(?:-(\d+))?+(?![\d\w])(?! \[unverified])""",
    )

    private fun MatchResult.fileName() = groupValues[1]

    private fun MatchResult.lineNumber() = groupValues[2].toIntOrNull()

    private fun MatchResult.endLine() = groupValues[3].toIntOrNull()

    // Lines a cited range may reach past a recorded location and still count as backed by it.
    private const val LINE_TOLERANCE = 2
}
