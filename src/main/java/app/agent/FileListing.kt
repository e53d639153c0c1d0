package app.agent

/** The files under one folder of the tree, by path relative to it. */
class FileListing private constructor(private val relative: List<String>) {
    fun fileCount(): Int = relative.size

    fun paths(): List<String> = relative

    companion object {
        /** The [files] under [scope] (empty for the whole tree), relative to it. */
        fun of(scope: String, files: List<String>): FileListing =
            if (scope.isEmpty()) FileListing(files)
            else FileListing(files.filter { it.startsWith("$scope/") }.map { it.removePrefix("$scope/") })
    }
}
