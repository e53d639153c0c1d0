package app.agent

import java.nio.file.Path

/** The app's options for what the agent may reach beyond the index. */
interface Sandbox {
    /** Folders outside the open one that the agent may read, such as a library's sources. */
    fun readableRoots(): List<Path>
}
