// Stand-in for the app's view of the folder's Git repository (GitInfoSource): asks the git command.
package app.stubs

import app.agent.GitInfo
import app.agent.GitInfoSource
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class GitInfoStandIn(private val root: Path) : GitInfoSource {
    /** Uncommitted changes to tracked files (what `git diff` shows) suggest HEAD to the files on disk; else the last commit. */
    override suspend fun gitInfo(): GitInfo = runInterruptible(Dispatchers.IO) {
        if (git(root, "rev-parse", "--is-inside-work-tree")?.trim() != "true") return@runInterruptible GitInfo(false, null, null)
        val head = git(root, "rev-parse", "--verify", "-q", "HEAD") != null
        when {
            head && !git(root, "status", "--porcelain", "--untracked-files=no").isNullOrBlank() -> GitInfo(true, "HEAD", "WORKTREE")
            git(root, "rev-parse", "--verify", "-q", "HEAD~1") != null -> GitInfo(true, "HEAD~1", "HEAD")
            else -> GitInfo(true, null, null)
        }
    }
}

/** What `git [args]` printed in [dir], or null when it failed or git is missing. */
internal fun git(dir: Path, vararg args: String): String? = runCatching {
    val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
    out.takeIf { process.waitFor() == 0 }
}.getOrNull()
