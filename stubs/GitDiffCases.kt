// Stand-in for the app's review cases (AttachmentStore): one case per file that `git diff` shows
// changed between two revisions (head WORKTREE: the files on disk), its id the file's path.
package app.stubs

import app.agent.AttachmentStore
import app.agent.ChangeReading
import app.agent.ReviewCase
import com.altatix.client.response.CodeLocation
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class GitDiffCases(private val root: Path) : AttachmentStore {
    private class Hunk(val oldStart: Int, val oldCount: Int, val newStart: Int, val newCount: Int)

    private class Case(val file: String, val diff: String, val hunks: List<Hunk>, val added: Int, val removed: Int)

    override suspend fun cases(base: String, head: String, caseId: String?, page: Int): ChangeReading? {
        val cases = casesOf(base, head) ?: return null
        if (caseId != null) {
            val case = cases.firstOrNull { it.file == caseId } ?: return null
            return ChangeReading(case.diff, "${case.file}: +${case.added} −${case.removed}")
        }
        val pages = maxOf(1, (cases.size + PAGE - 1) / PAGE)
        val text = buildString {
            appendLine("${cases.size} changed files from $base to $head, heaviest first (page $page of $pages):")
            cases.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE).forEach {
                appendLine("- case_id=${it.file} · +${it.added} −${it.removed} in ${it.hunks.size} hunks")
            }
            if (page < pages) append("There is a next page: page=${page + 1}.")
        }
        return ChangeReading(text.trimEnd(), "${cases.size} cases in $base..$head")
    }

    override suspend fun findReviewCase(
        baseRevision: String,
        headRevision: String,
        file: String?,
        side: String,
        startLine: Int?,
        endLine: Int?,
        caseId: String?,
    ): ReviewCase? {
        val cases = casesOf(baseRevision, headRevision) ?: return null
        val case = if (caseId != null) {
            cases.firstOrNull { it.file == caseId }
        } else {
            cases.firstOrNull { c ->
                c.file == file && startLine != null && c.hunks.any { h ->
                    val (start, count) = if (side == "base") h.oldStart to h.oldCount else h.newStart to h.newCount
                    startLine <= start + maxOf(count, 1) - 1 && (endLine ?: startLine) >= start
                }
            }
        } ?: return null
        return ReviewCase(
            case.diff,
            case.hunks.filter { it.newCount > 0 }.map { CodeLocation(case.file, it.newStart, it.newStart + it.newCount - 1, "changed lines") },
        )
    }

    private suspend fun casesOf(base: String, head: String): List<Case>? = runInterruptible(Dispatchers.IO) {
        val out = (if (head == "WORKTREE") git(root, "diff", "--no-color", base) else git(root, "diff", "--no-color", base, head))
            ?: return@runInterruptible null
        out.split(FILE_START).filter { it.startsWith("diff --git") }.map { text ->
            val file = NEW_NAME.find(text)?.groupValues?.get(1) ?: OLD_NAME.find(text)?.groupValues?.get(1)
                ?: text.lineSequence().first().substringAfterLast(" b/")
            val hunks = HUNK.findAll(text).map { m ->
                Hunk(m.groupValues[1].toInt(), m.groupValues[2].ifEmpty { "1" }.toInt(), m.groupValues[3].toInt(), m.groupValues[4].ifEmpty { "1" }.toInt())
            }.toList()
            val body = text.lines().filter { !it.startsWith("+++") && !it.startsWith("---") }
            Case(file, text.trimEnd(), hunks, body.count { it.startsWith("+") }, body.count { it.startsWith("-") })
        }.sortedByDescending { it.added + it.removed }
    }

    private companion object {
        const val PAGE = 20
        val FILE_START = Regex("(?m)^(?=diff --git )")
        val NEW_NAME = Regex("(?m)^\\+\\+\\+ b/(.+)$")
        val OLD_NAME = Regex("(?m)^--- a/(.+)$")
        val HUNK = Regex("(?m)^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@")
    }
}
