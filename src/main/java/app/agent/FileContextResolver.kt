package app.agent

import com.altatix.client.response.CodeLocation

/**
 * Describes the file the user has open and, given a line, the code around it.
 */
class FileContextResolver(private val codeIndex: CodeIndex) : ContextSource {

    private val name = "file"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        val contextRequest = turn.contextRequest ?: return null
        val file = contextRequest.file ?: return null
        // An unindexed file still gets a one-line block; only a missing file yields null.
        if (!codeIndex.isIndexed(file)) {
            // Not a file the index knows.
            return ContextBlock("The user has the file $file open (not an indexed source file).")
        }
        // Without a line, or when the span can't be read, the block just names the file.
        val line = contextRequest.line
            ?: return ContextBlock("The user has the file $file open.")
        // From 15 lines above to 25 below the cursor line.
        val span = codeIndex.readSpan(file, maxOf(1, line - 15), line + 25)
            ?: return ContextBlock("The user has the file $file open at line $line.")
        val text = "The user is at $file:$line. Around it:\n" +
            LineNumbers.numbered(span.text, span.startLine)
        return ContextBlock(text, listOf(CodeLocation(span.file, span.startLine, span.endLine)))
    }
}
