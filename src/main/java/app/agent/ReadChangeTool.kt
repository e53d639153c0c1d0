/*
 * Gives the agent a read-only view of what changed between two Git revisions, through
 * AttachmentStore. Each call first checks that the open folder is a Git repository. It then
 * resolves base and head from the arguments or from the GitInfoSource suggestion, and asks the
 * store for either a page of cases (no case_id) or one case. The reading's title becomes the
 * tool's text, and the hint steers the agent between the two modes.
 */
package app.agent

import tools.jackson.databind.JsonNode

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Reads what changed between two revisions of the open folder: the review cases ([changeService]) and,
 * given one's id, its differences and the code of each side.
 *
 * The base/head default is the range the Git info suggests.
 */
public class ReadChangeTool(
    private val changeService: AttachmentStore,
    private val gitSource: GitInfoSource,
) : AgentTool {
    /**
     * The hints and error messages below name read_change, so renaming the tool means changing
     * them too.
     */
    override val name: String = "read_change"
    override val title: String = "Reading the change"
    override val description: String =
        "Read what changed between two Git revisions of the open folder. With no case_id: the review cases of the " +
            "range, heaviest first, each with a case_id and why it is there (a long list comes in pages; it says " +
            "when there is a next one). With a case_id: that case's differences (read from the syntax trees, " +
            "nothing executed) and the code of each changed function at base and at head, with each revision's " +
            "own line numbers. Leave base and head out for the range the app suggests."
    /**
     * No property is required; leaving out case_id is what selects the list mode.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("case_id", "A case_id from the list. Leave out to list the cases.")
        .addStringProperty("base", "The older revision: a branch, tag or commit. Leave out for the suggested range.")
        .addStringProperty("head", "The newer revision, or WORKTREE for the files on disk. Leave out for the suggested range.")
        .addIntegerProperty("page", "Which page of the list of cases, from 1. Only with no case_id.")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        val info = gitSource.gitInfo()
        if (!info.repository) {
            throw ToolException(
                "The open folder is not in a Git repository, so there is no change to read.",
                "answer from the current code, and say there is no history to compare.",
            )
        }
        // Base comes from the argument, then from the suggested base; with neither, the call fails
        // instead of picking a revision.
        val base = JsonArgs.string(arguments, "base")
            ?: info.suggestedBase
            ?: throw ToolException("There is nothing to compare: one commit and no uncommitted changes.")
        // Head never fails: it takes the argument, then the suggested head, then the literal HEAD.
        val head = JsonArgs.string(arguments, "head") ?: info.suggestedHead ?: "HEAD"
        val caseId = JsonArgs.string(arguments, "case_id")
        // Page defaults to 1 and is passed to the store even when a case_id is given.
        val page = JsonArgs.integer(arguments, "page")?.toInt() ?: 1

        // A null reading is the only failure signal here; the message names the range, and the
        // hint sends the agent back to list mode.
        val reading = changeService.cases(base, head, caseId, page)
            ?: throw ToolException(
                if (caseId == null) "The range $base to $head could not be read."
                else "There is no case $caseId in $base to $head.",
                "call read_change with no case_id to list the cases of the range.",
            )
        return ToolOutcome(
            text = reading.title,
            summary = reading.summary.take(90),
            hint = if (caseId == null) {
                "these are titles. read_change with a case_id shows the code of both revisions."
            } else {
                "the differences are structural. Read a caller or a callee with the other tools before claiming a consequence."
            },
        )
    }
}
