/*
 * Classifies a chat request's context into one of five tool profiles and returns that profile's
 * fixed set of tool names. Every profile set is the shared base tools plus a few profile-specific
 * names. These sets are built once, when the object initializes, and are also exposed by profile
 * name in toolGroups. resolveProfile classifies the request, and selectTools turns the resulting
 * profile into its set. A separate table pairs tool names with match phrases.
 */
package com.altatix.assistant.agent

import com.altatix.client.request.ChatContextRequest

/**
 * The tool catalog as plain strings, plus the context-aware selection logic that narrows it
 * per request.
 */
object AssistantTools {
    /**
     * Declaration order mirrors the precedence of the rules in resolveProfile, with GENERAL as the
     * fallback.
     */
    enum class Profile { REVIEW, DATABASE, BUILD, CODE, GENERAL }

    /**
     * View names are compared exactly and case-sensitively, so "gitHistory" matches but
     * "githistory" does not.
     */
    private val reviewViews = setOf("bugreview", "git", "gitHistory")
    private val databaseViews = setOf("diagram:database", "diagram:datasource")
    private val buildViews = setOf("buildGraph", "unitTests")

    /** Tools available in every profile. */
    val baseTools: Set<String> = setOf(
        // analysis
        "glob", "grep", "read_file", "git_log", "git_history",
        "find_references", "describe_class", "show_code",
        // memory
        "remember", "forget",
        // edit
        "edit_file", "create_file",
        // tools
        "search_tools",
    )

    /**
     * Each profile set is a new set made by adding names to baseTools, so a name already in the
     * base appears only once. Any change to baseTools reaches every profile.
     */
    private val reviewTools: Set<String> = baseTools + setOf("read_change", "impact_of")
    private val databaseTools: Set<String> = baseTools + setOf("read_schema", "show_database_diagram")
    private val buildTools: Set<String> = baseTools + setOf(
        "read_builds",
        "bazel_target", "bazel_file", "bazel_paths", "bazel_affected",
    )
    private val codeTools: Set<String> = baseTools + setOf("read_declaration", "show_call_path", "show_walkthrough")
    private val generalTools: Set<String> = baseTools + setOf(
        "describe_architecture", "entry_points",
        "show_explainer", "show_class_diagram", "show_sequence_diagram",
    )

    /** The same set as the general profile's tools. */
    val defaultTools: Set<String> = generalTools

    /** Each profile's tools, which the agent's catalog offers as skills of the profile's name. */
    val toolGroups: Map<String, Set<String>> = mapOf(
        "review" to reviewTools,
        "database" to databaseTools,
        "build" to buildTools,
        "code" to codeTools,
        "general" to generalTools,
    )

    /** Picks the profile from the request's view and attached context; the first matching rule wins. */
    fun resolveProfile(request: ChatContextRequest?): Profile {
        // With a null request every check below is false, so the result is GENERAL.
        val view = request?.view
        return when {
            // An attached review wins even when the view names another area. For example, view
            // "file" with a review set yields REVIEW, not CODE.
            request?.review != null || view in reviewViews -> Profile.REVIEW
            // An attached database or value selects DATABASE unless a review was attached,
            // regardless of the view.
            request?.database != null || request?.value != null || view in databaseViews -> Profile.DATABASE
            // Output counts only after the review and database checks, so a request carrying both
            // output and a value resolves to DATABASE.
            request?.output != null || view in buildViews -> Profile.BUILD
            // An explicit view of "file" always gives CODE. File, symbolId or selection count only
            // when no view is set, so view "other" with a file attached falls through to GENERAL.
            view == "file" || (view == null && (request?.file != null || request?.symbolId != null || request?.selection != null)) -> Profile.CODE
            else -> Profile.GENERAL
        }
    }

    /**
     * Returns the shared set held for the profile. Because this when is used as an expression over
     * the enum, adding a Profile constant requires a new arm here.
     */
    fun selectTools(request: ChatContextRequest?): Set<String> = when (resolveProfile(request)) {
        Profile.REVIEW -> reviewTools
        Profile.DATABASE -> databaseTools
        Profile.BUILD -> buildTools
        Profile.CODE -> codeTools
        Profile.GENERAL -> generalTools
    }

    /**
     * Tool names mapped to lowercase match phrases.
     */
    val toolKeywords: Map<String, List<String>> = mapOf(
        // databases / migrations
        "read_schema" to listOf("sql", "table", "schema", "migration", "database", "column", "erd", "foreign key"),
        "show_database_diagram" to listOf("sql", "table", "schema", "database", "erd", "database diagram", "entity relationship"),
        // reviews / PRs
        "read_change" to listOf("diff", "pr", "pull request", "review", "change", "commit", "branch"),
        "impact_of" to listOf("blast radius", "impact", "affected", "breaking change", "diff", "review"),
        // builds / tests
        "read_builds" to listOf("build", "gradle", "maven", "npm", "pnpm", "cargo", "test", "compile", "run"),
        // Bazel
        "bazel_target" to listOf("bazel", "target", "label", "rule", "deps", "depends", "dependencies", "rdeps", "reverse deps", "visibility", "macro"),
        "bazel_file" to listOf("bazel", "owner", "owns", "target", "label", "package", "srcs", "which target"),
        "bazel_paths" to listOf("bazel", "somepath", "allpaths", "depends", "dependency path", "transitive", "pulls in", "why"),
        "bazel_affected" to listOf("bazel", "affected", "rdeps", "changed", "impact", "blast radius", "tests to run", "target"),
        // diagrams
        "show_sequence_diagram" to listOf("sequence", "diagram", "flow", "interaction", "sequence diagram"),
        "show_activity_diagram" to listOf("activity", "flowchart", "branches", "control flow", "activity diagram"),
        "show_class_diagram" to listOf("class diagram", "hierarchy", "inheritance", "uml"),
        // walkthroughs / call paths
        "show_walkthrough" to listOf("walkthrough", "step through", "trace code", "walk through"),
        "show_call_path" to listOf("call path", "callers", "callees", "call graph"),
        "show_trace" to listOf("animate", "algorithm", "step trace", "dry run"),
        "show_scene" to listOf("scene", "visual story", "storyboard"),
        "show_explainer" to listOf("explainer", "architecture page", "overview"),
        // code pointcuts
        "show_value_path" to listOf("data flow", "value flow", "value path", "variable origin"),
        "trace_value" to listOf("data flow", "value flow", "value origin", "taint"),
        "slice" to listOf("slice", "program slice", "data flow", "value flow"),
        "trace_request" to listOf("http", "endpoint", "api route", "request flow", "route"),
        "is_reachable" to listOf("reachable", "dead code", "unused", "unreachable"),
        "entry_points" to listOf("entry point", "main", "startup", "entrypoint"),
        "describe_architecture" to listOf("architecture", "modules", "layers", "map", "overview", "project"),
        "read_declaration" to listOf("library", "dependency", "external type", "declaration", "third party"),
    )
}
