package app.agent

import com.altatix.client.response.CodeLocation

/** The app's review cases: what changed between two revisions of the open folder. */
interface AttachmentStore {
    /**
     * The cases of [base] to [head], a page at a time, or with [caseId] that case's differences
     * and code; null when the range cannot be read or the case is unknown.
     */
    suspend fun cases(base: String, head: String, caseId: String?, page: Int): ChangeReading?

    /** The case at a line range of one side, or by its id; null when nothing matches. */
    suspend fun findReviewCase(
        baseRevision: String,
        headRevision: String,
        file: String? = null,
        side: String = "head",
        startLine: Int? = null,
        endLine: Int? = startLine,
        caseId: String? = null,
    ): ReviewCase?
}

/** What read_change reads: [title] is the text itself, [summary] its line. */
data class ChangeReading(val title: String, val summary: String)

/** One review case: its differences as text and the code they cover. */
data class ReviewCase(val diff: String, val locations: List<CodeLocation>) {
    /** Changes whenever the case's differences do. */
    fun fingerprint(): String = diff
}
