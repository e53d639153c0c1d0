package com.altatix.client.response

/** The open folder's files, and whether the list was cut. */
data class TreeResponse(
    val files: List<String>,
    val truncated: Boolean,
)

/** An indexed function. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val language: String,
)

/** What an edit did to a file. */
data class EditResponse(
    val id: String,
    val file: String,
    val startLine: Int,
    val removed: List<String>,
    val inserted: List<String>,
    val created: Boolean,
    val version: Long,
)

/** The types of a folder or around a class, their relations and the patterns they show. */
data class ClassDiagram(
    val scope: String,
    val focus: String?,
    val classes: List<ClassBox>,
    val relations: List<ClassRelation>,
    val patterns: List<ClassPattern>,
    /** Less connected types not drawn. */
    val omitted: Int,
    /** Files not read because the folder is large. */
    val skippedFiles: Int,
)

/** One type of a class diagram. */
data class ClassBox(
    val id: String,
    val name: String,
    val kind: String,
    val file: String,
    val line: Int,
    val external: Boolean,
    val members: List<ClassMember>,
)

/** A member by its signature. */
data class ClassMember(
    val visibility: String,
    val signature: String,
)

/** [kind] is extends, implements, has, creates or uses; [from] and [to] are class ids. */
data class ClassRelation(
    val kind: String,
    val from: String,
    val to: String,
)

/** A design pattern found, and the role of each class (by id) in it. */
data class ClassPattern(
    val name: String,
    val evidence: String,
    val roles: Map<String, String>,
)
