package app.agent

/** The app's view of the open folder's Git repository. */
interface GitInfoSource {
    suspend fun gitInfo(): GitInfo
}

/** Whether the folder is in a repository, and the range the app suggests comparing. */
data class GitInfo(
    val repository: Boolean,
    val suggestedBase: String?,
    val suggestedHead: String?,
)
