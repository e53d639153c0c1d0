/*
 * Describes the user's Terraform selection, picking one of four texts by how much is known: no
 * address selected, no source location, a location whose lines cannot be read, or the block's own
 * source. Only the last case reads the file through the index, numbers the lines from the block's
 * start, caps the text and attaches the block's location.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import java.util.concurrent.CancellationException

/**
 * Puts the Terraform selection into the prompt, with the selected block's source when it can be
 * read.
 */
class TerraformContextProvider(private val index: CodeIndex) : ContextSource {

    private val kind = "terraform"

    override suspend fun buildContext(turn: TurnContext): ContextBlock? {
        val tf = turn.contextRequest?.terraform ?: return null
        // A blank root stands for the folder's own root module.
        val root = if (tf.root.isBlank()) "the folder's own root module" else "the root module `${tf.root}`"
        val address = tf.address

        if (address == null) {
            return ContextBlock(
                text = "The user is in the Terraform view, on $root, with no component selected."
            )
        }

        val file = tf.file
        val line = tf.line
        // A missing end falls back to the start line, so a block with only a start line is read as
        // one line.
        val endLine = tf.endLine ?: line
        if (file == null || line == null || endLine == null) {
            return ContextBlock(
                text = "The user is in the Terraform view, on $root, with `$address` selected."
            )
        }

        val block = loadLines(file, line, endLine)
            ?: return ContextBlock(
                text = "The user is in the Terraform view, on $root, with `$address` selected, " +
                    "declared at $file:$line."
            )

        return ContextBlock(
            text = buildString {
                appendLine(
                    "The user is in the Terraform view, on $root, with `$address` selected. " +
                        "Its block, $file:$line–$endLine:"
                )
                append(TextLimiter.limit(LineNumbers.numbered(block, line),
                    maxChars = MAX_BLOCK_CHARS, hint = "Read the rest of $file for more."))
            },
            locations = listOf(CodeLocation(file, line, endLine))
        )
    }

    // Lines from..to (1-based, inclusive) of the file, or null when they cannot be read.
    private suspend fun loadLines(path: String, from: Int, to: Int): String? = try {
        val lines = String(index.readFile(path), Charsets.UTF_8).lines()
        if (from < 1 || from > lines.size) null else lines.subList(from - 1, to.coerceAtMost(lines.size)).joinToString("\n")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, and is not turned into a null by
        // the catch below.
        throw e
    } catch (e: Exception) {
        // Failures here, including an end line before the start line, yield null, which gives the
        // "declared at" text.
        null
    }

    private companion object {
        const val MAX_BLOCK_CHARS = 20_000
    }
}
