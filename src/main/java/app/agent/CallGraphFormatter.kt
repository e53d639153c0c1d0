/*
 * Builds a context block naming who calls one graph node and what it calls, together with a list
 * of code locations that mirrors each listed line. describeCalls first reads caller sites from the
 * index, then the node's outgoing flow edges of type "call", resolving each target with findNode.
 * Both lists are cut to SITES_SHOWN, and their headings state how many were left out. The
 * locations list is filled while the text is built, and because text is evaluated before
 * locations, the list is complete when it is passed in.
 */
package app.agent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowNode

/**
 * Describes a function's callers and callees from the index's static call
 * graph as a context block.
 */
class CallGraphFormatter(
  private val graph: CodeIndex,
) {
  /** Lists who calls [node] and what [node] calls, with their code locations. */
  suspend fun describeCalls(node: FlowNode): ContextBlock {
    val locations = mutableListOf<CodeLocation>()
    val name = "${node.owner}.${node.label}"
    return ContextBlock(
      text =
        buildString {
            appendLine(
              "Calls of $name, from the app's static call graph " +
                "(possible calls; dynamic dispatch, callbacks and frameworks are not resolved):"
            )

            val received = graph.callersOf(node.id)
            val calls = received?.sites.orEmpty()
            if (calls.isEmpty()) {
              appendLine("Called by: nothing the graph could link. That does not prove nothing calls it: search for its name.")
            } else {
              val more = received?.moreSites ?: 0
              // Hidden callers are the returned sites past the cap plus moreSites, which the index
              // counted but did not return. For example, 45 sites with moreSites 5 give hidden 15
              // + 5 = 20 and total 50, so the heading reads "Called by (30 of 50; … other 20".
              val hidden = (calls.size - SITES_SHOWN).coerceAtLeast(0) + more
              val total = calls.size + more
              val heading = "Called by (${calls.size.coerceAtMost(SITES_SHOWN)}" +
                if (hidden > 0) " of $total; search for its name to find the other $hidden" else ""
              appendLine("$heading):")
              calls.take(SITES_SHOWN).forEach { site ->
                locations += CodeLocation(site.file, site.line, site.line, site.caller)
                appendLine(
                  "- ${site.caller} · symbol_id=${site.callerId} · ${site.file}:${site.line} | ${site.code.trim()}"
                )
              }
            }

            // Only edges of type "call" are kept, so other flow edges never appear in the callee
            // list.
            val called = graph.flowEdges(node.id, true).filter { it.type == "call" }
            if (called.isEmpty()) {
              // append is used rather than appendLine because this is the last line, and trimEnd
              // would drop a trailing newline anyway.
              append("Calls: nothing the graph could link (library and dynamic calls are not linked).")
            } else {
              // Edges whose target the index cannot resolve are left out.
              val destinations = called.take(SITES_SHOWN).mapNotNull { edge -> graph.findNode(edge.to)?.let { edge to it } }
              // This count mixes edges past the first 30 with unresolved edges among those 30. For
              // example, 40 calls with 2 of the first 30 unresolved show 28, with hidden 12.
              val hidden = called.size - destinations.size
              val heading = "Calls (${destinations.size}" +
                if (hidden > 0) " of ${called.size}; the function's own lines show the other $hidden" else ""
              appendLine("$heading):")
              append(
                destinations.joinToString("\n") { (edge, target) ->
                  locations += CodeLocation(node.file, edge.line, edge.line, "${target.owner}.${target.label}")
                  "- ${target.owner}.${target.label} · symbol_id=${target.id} · ${target.file}:${target.startLine}-${target.endLine} · called at line ${edge.line}"
                }
              )
            }
          }
          .trimEnd(),
      locations = locations,
    )
  }

  private companion object {
    /**
     * This is the cap for each list on its own, so at most 30 callers and 30 callees are shown.
     */
    const val SITES_SHOWN = 30
  }
}
