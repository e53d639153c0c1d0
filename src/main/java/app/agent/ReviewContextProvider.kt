/*
 * Turns an optional review request into a context block holding the matching change's diff. The
 * case is looked up by file and line range when both are present, and by caseId otherwise. A
 * missing request, a null store or no matching case all give null.
 */
package app.agent

class ReviewContextProvider(
  private val client: AttachmentStore?,
) : ContextSource {
  private val type = "review"

  override suspend fun buildContext(turn: TurnContext): ContextBlock? {
    val review = turn.contextRequest?.review ?: return null
    val base = review.base
    val head = review.head
    // A missing side defaults to "head", and a missing endLine defaults to startLine, so the range
    // covers a single line.
    val case =
      if (review.file != null && review.startLine != null) {
        client?.findReviewCase(
          baseRevision = base,
          headRevision = head,
          file = review.file!!,
          side = review.side ?: "head",
          startLine = review.startLine!!,
          endLine = review.endLine ?: review.startLine!!,
        )
      } else {
        client?.findReviewCase(
          baseRevision = base,
          headRevision = head,
          caseId = review.caseId,
        )
      } ?: return null

    // The revisions are shown only when both are non-blank, and the case id only when present. If
    // neither applies, the text says "in the review view" instead.
    val where =
      listOfNotNull(
        if (base.isNotBlank() && head.isNotBlank()) "base=$base, head=$head" else null,
        review.caseId?.let { "case_id=$it" },
      ).joinToString(", ")
    return ContextBlock(
      text =
        buildString {
            append("The user is reviewing a change")
            if (where.isNotEmpty()) append(" ($where)") else append(" in the review view")
            appendLine(". Line numbers below are each revision's own. Cite head lines as file:line.")
            appendLine()
            // The diff is cut to 12,000 by TextLimiter.limit, with a pointer to read_change.
            append(TextLimiter.limit(case.diff, 12_000, "read_change reads the rest of the change."))
          },
      locations = case.locations,
    )
  }
}
