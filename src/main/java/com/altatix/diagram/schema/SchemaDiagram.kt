package com.altatix.diagram.schema

/** A folder holding SQL files, with the files under it. */
data class SqlRoot(val dir: String, val files: List<String>)

/** The tables, relations and migration steps read from the SQL files under [root]. */
data class SchemaDiagram(
    val root: String,
    val files: List<String>,
    val tables: List<SchemaTable>,
    val edges: List<SchemaEdge>,
    val migrations: List<SchemaMigration>,
)

/** A table as its statements leave it, declared at [file] lines [line]..[endLine]. */
data class SchemaTable(
    val name: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val columns: List<SchemaColumn>,
    val primaryKey: List<String>,
)

data class SchemaColumn(val name: String, val type: String, val nullable: Boolean)

/** A foreign key: [columns] of table [from] reference [toColumns] of table [to]. */
data class SchemaEdge(
    val from: String,
    val columns: List<String>,
    val to: String,
    val toColumns: List<String>,
    val file: String,
    val line: Int,
)

/** One migration step, in the order the steps apply, with the tables it touches. */
data class SchemaMigration(val version: String, val file: String, val tables: List<String>)
