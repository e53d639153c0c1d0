package app.agent

import com.altatix.client.response.EditResponse
import com.altatix.codewriter.Author

/** The app's editor of the open folder's files: applies an edit or writes a new file on disk. */
interface FileEditor {
    /** Replaces [oldText] with [newText] in [relativePath]: once, or every time with [replaceAll]. */
    suspend fun edit(
        relativePath: String,
        oldText: String,
        newText: String,
        replaceAll: Boolean,
        author: Author,
        requestId: String,
    ): EditResponse

    /** Writes a new file; refused when it exists. */
    suspend fun create(relativePath: String, content: String, author: Author, requestId: String): EditResponse

    /** Deletes a file; refused when it does not exist. */
    suspend fun delete(relativePath: String, author: Author, requestId: String): EditResponse

    /** Shows [relativePath] in the app's editor, at [line] when given. */
    suspend fun open(relativePath: String, line: Int?)

    /** What is selected in the app's editor now, or null when nothing is. */
    suspend fun selection(): CodeSpan?
}

/** An edit the editor refused; [hint] says what to do instead. */
class EditException(message: String, private val hint: String? = null) : Exception(message) {
    fun hint(): String? = hint
}
