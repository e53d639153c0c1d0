package app.agent

import com.altatix.diagram.schema.SchemaDiagram

/** Reads the open folder's SQL schema. */
interface SchemaSource {
    /** The schema of the SQL files under [root] ("" for the whole folder), or null when they declare no table. */
    suspend fun loadDiagram(root: String): SchemaDiagram?
}
