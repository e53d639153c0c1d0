/*
 * Builds a schema diagram from the .sql files in the code index by replaying their statements in
 * migration order, without connecting to a database. findRoots groups the files by folder and
 * folds per-version step folders into their parent. loadDiagram picks the files under one root and
 * puts unversioned files before versioned ones. It then feeds every file through one shared
 * SqlReader, so later ALTER and DROP statements act on tables that earlier files created.
 * SqlReader keeps the live tables keyed by lowercased unqualified name, along with a list of
 * foreign keys that edges resolves against whatever tables survive.
 */
package com.altatix.diagram.schema

import app.agent.CodeIndex
import app.agent.SchemaSource

/**
 * Reads the folder's SQL schema and migration files through the code index: the tables with
 * their file and lines, columns, primary and foreign keys, and the order migrations apply in.
 * It never connects to a database.
 */
class DefaultDatabaseManager(private val index: CodeIndex) : SchemaSource {

    /** The folders holding .sql files, the one with the most files first. */
    suspend fun findRoots(): List<SqlRoot> =
        sqlFiles().groupBy { rootOf(it) }
            .map { (dir, files) -> SqlRoot(dir, files.sorted()) }
            .sortedWith(compareByDescending<SqlRoot> { it.files.size }.thenBy { it.dir })

    override suspend fun loadDiagram(root: String): SchemaDiagram? {
        // An empty root takes every file, a root equal to a file path takes only that file, and
        // otherwise a file must be inside the folder; the slash keeps root a from matching
        // ab/x.sql.
        val files = sqlFiles().filter { root.isEmpty() || it == root || it.startsWith("$root/") }
        // Files without a version (a schema dump) apply first, then migrations in version order.
        val ordered = files.filter { versionOf(it) == null }.sorted() +
            files.mapNotNull { f -> versionOf(f)?.let { f to it } }
                .sortedWith { a, b -> compareVersions(a.second, b.second).takeIf { it != 0 } ?: a.first.compareTo(b.first) }
                .map { it.first }
        // One reader serves all files, so an ALTER or DROP in a migration finds tables that an
        // earlier file created; an ALTER on a table not created yet is skipped.
        val reader = SqlReader()
        // Every file is read and changes the tables, but only versioned files become migration
        // steps.
        val migrations = ordered.mapNotNull { file ->
            val touched = reader.read(file, String(index.readFile(file), Charsets.UTF_8))
            versionOf(file)?.let { SchemaMigration(it, file, touched) }
        }
        // Tables come out in creation order because the map is a LinkedHashMap; a renamed table is
        // re-inserted, so it moves to the end.
        val tables = reader.tables.values.map { it.toTable() }
        if (tables.isEmpty()) return null
        return SchemaDiagram(root, ordered, tables, reader.edges(), migrations)
    }

    /** The folder's .sql files, without the down/undo halves of migrations. */
    private suspend fun sqlFiles(): List<String> = index.loadTree().files.filter { path ->
        val name = path.substringAfterLast('/').lowercase()
        // The name is lowercased first, so down.sql, any name containing .down. and names such as
        // u3_x.sql or U3_x.sql are all skipped.
        name.endsWith(".sql") && name != "down.sql" && !name.contains(".down.") && !UNDO.matches(name)
    }

    /** The file's folder; a folder named by a version (one step per folder) counts as its parent. */
    private fun rootOf(path: String): String {
        val dir = path.substringBeforeLast('/', "")
        // The last folder counts as a version step when it starts with digits, optionally after v:
        // migrations/2020-01-01-000000_x/up.sql groups under migrations, while db/schema.sql stays
        // under db.
        return if (VERSION.containsMatchIn(dir.substringAfterLast('/'))) dir.substringBeforeLast('/', "") else dir
    }

    /** The migration version in the file's name, or in its folder's name (`2020-01-01-000000_x/up.sql`). */
    private fun versionOf(path: String): String? {
        // The file name wins over the folder name. V2_1__add.sql gives 2_1, because each separator
        // must be followed by a digit and matching stops at the double underscore. up.sql has no
        // version, so its folder 2020-01-01-000000_x gives 2020-01-01-000000.
        val parts = path.split('/')
        return VERSION.find(parts.last())?.groupValues?.get(1)
            ?: parts.getOrNull(parts.size - 2)?.let { VERSION.find(it)?.groupValues?.get(1) }
    }

    /**
     * Versions are compared piece by piece as numbers, not as text, so 9 precedes 10 and 2_1
     * precedes 10. BigInteger holds long pieces such as 20200101000000, and the pattern guarantees
     * that each piece is all digits. When one version is a prefix of the other, the shorter one
     * comes first, so 1.2 precedes 1.2.1.
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.', '_', '-').map { it.toBigInteger() }
        val y = b.split('.', '_', '-').map { it.toBigInteger() }
        for (i in 0 until minOf(x.size, y.size)) if (x[i] != y[i]) return x[i].compareTo(y[i])
        return x.size.compareTo(y.size)
    }

    private companion object {
        val VERSION = Regex("""^[vV]?(\d+(?:[._-]\d+)*)""")
        val UNDO = Regex("""^u\d+.*""")
    }
}

/** Applies SQL statements file by file: CREATE TABLE, ALTER TABLE and DROP TABLE. */
private class SqlReader {
    class Table(val name: String, val file: String, val line: Int, val endLine: Int) {
        val columns = ArrayList<SchemaColumn>()
        val primaryKey = ArrayList<String>()
        fun toTable() = SchemaTable(name, file, line, endLine, columns.toList(), primaryKey.toList())
    }

    /**
     * from and to are var so that a table rename can repoint existing keys in place; an empty
     * toColumns stands for the target's primary key.
     */
    class Key(var from: String, val columns: List<String>, var to: String, val toColumns: List<String>, val file: String, val line: Int)

    /**
     * Keyed by key(name), so public.Users and users are the same table.
     */
    val tables = LinkedHashMap<String, Table>()
    private val keys = ArrayList<Key>()

    /** Reads one file's statements; returns the names of the tables they touch. */
    fun read(file: String, sql: String): List<String> {
        val touched = LinkedHashSet<String>()
        for ((text, line, endLine) in statements(sql)) {
            // All three patterns are anchored at the start of the statement, so each statement
            // matches at most one of them.
            CREATE.find(text)?.let { m ->
                val name = unquote(m.groupValues[1])
                touched += name
                // A table that already exists keeps its first definition; a later CREATE of the
                // same name counts as touched, but its body is ignored.
                if (key(name) !in tables) {
                    val table = Table(name, file, line, endLine).also { tables[key(name)] = it }
                    // m.range.last is the opening parenthesis, because the CREATE pattern ends
                    // with it; every element is credited to the statement's first line.
                    splitTop(body(text, m.range.last)).forEach { define(table, it.trim(), file, line) }
                }
            }
            ALTER.find(text)?.let { m ->
                val table = tables[key(unquote(m.groupValues[1]))] ?: return@let
                touched += table.name
                // One ALTER may carry several actions separated by commas, such as ADD a INT, ADD
                // b INT.
                splitTop(m.groupValues[2]).forEach { alter(table, it.trim(), file, line) }
            }
            // DROP TABLE a, b removes each listed table and the keys starting from it; keys that
            // point at a dropped table stay, and edges shows them under their written target name.
            DROP.find(text)?.let { m ->
                m.groupValues[1].split(',').map { unquote(it.trim()) }.forEach { name ->
                    touched += name
                    tables.remove(key(name))
                    keys.removeAll { key(it.from) == key(name) }
                }
            }
        }
        return touched.toList()
    }

    /** Foreign keys of the remaining tables; a key naming no column points at the target's primary key. */
    fun edges(): List<SchemaEdge> = keys.filter { key(it.from) in tables }.map { k ->
        val target = tables[key(k.to)]
        // Keys are resolved only at the end, so a target's later rename or primary-key change is
        // reflected. REFERENCES users with no column list, where users has primary key id, gives
        // toColumns [id].
        SchemaEdge(k.from, k.columns, target?.name ?: k.to, k.toColumns.ifEmpty { target?.primaryKey.orEmpty() }, k.file, k.line)
    }

    /** One element of a CREATE TABLE body: a column or a table constraint. */
    private fun define(table: Table, part: String, file: String, line: Int) {
        val item = part.replace(CONSTRAINT, "")
        val lower = item.lowercase()
        when {
            // PRIMARY KEY (a, b) adds a and b to the key and marks those of them already defined
            // as not nullable.
            lower.startsWith("primary key") -> {
                table.primaryKey += columnList(item)
                table.columns.replaceAll { if (it.name in table.primaryKey) it.copy(nullable = false) else it }
            }
            lower.startsWith("foreign key") -> REFERENCES.find(item)?.let { r ->
                keys += Key(table.name, columnList(item), unquote(r.groupValues[1]), columnList(r.groupValues[2]), file, line)
            }
            // Keywords are tested on lower because this pattern has no IGNORE_CASE. The pattern
            // treats key (a) as a constraint, but key varchar(10) as a column named key, because a
            // digit follows the parenthesis.
            TABLE_CLAUSE.containsMatchIn(lower) || item.isEmpty() -> Unit
            else -> {
                // Example: price NUMERIC(10,2) NOT NULL DEFAULT 0 gives the name price, the type
                // NUMERIC(10,2) and nullable false. The type ends at the first clause keyword, so
                // double precision stays whole, and a bare name gets an empty type.
                val name = unquote(item.split(SPACE, limit = 2).first())
                val rest = item.split(SPACE, limit = 2).getOrElse(1) { "" }
                val type = rest.split(COLUMN_CLAUSE, limit = 2).first().trim()
                val primary = PRIMARY.containsMatchIn(rest)
                if (primary) table.primaryKey += name
                // Redefining a column, for example through ALTER TABLE ADD, replaces it instead of
                // adding a duplicate, and it moves to the end of the list.
                table.columns.removeAll { it.name.equals(name, true) }
                table.columns += SchemaColumn(name, type, !primary && !NOT_NULL.containsMatchIn(rest))
                REFERENCES.find(rest)?.let { r ->
                    keys += Key(table.name, listOf(name), unquote(r.groupValues[1]), columnList(r.groupValues[2]), file, line)
                }
            }
        }
    }

    /** One action of an ALTER TABLE: add or drop a column or key, rename the table or a column. */
    private fun alter(table: Table, action: String, file: String, line: Int) {
        // ADD strips its prefix and hands the rest to define, so ADD CONSTRAINT fk FOREIGN KEY and
        // ADD PRIMARY KEY follow the CREATE TABLE rules; each branch returns, so an action applies
        // only once.
        ADD.find(action)?.let { define(table, action.substring(it.range.last + 1).trim(), file, line); return }
        // This check runs before RENAME_COLUMN, so RENAME TO x is read as a table rename.
        RENAME_TABLE.find(action)?.let { m ->
            val name = unquote(m.groupValues[1])
            val old = table.name
            tables.remove(key(old))
            val renamed = Table(name, table.file, table.line, table.endLine)
            renamed.columns += table.columns
            renamed.primaryKey += table.primaryKey
            tables[key(name)] = renamed
            // Keys from or to the old name are repointed, so edges keeps following the renamed
            // table.
            keys.forEach { k -> if (key(k.from) == key(old)) k.from = name; if (key(k.to) == key(old)) k.to = name }
            return
        }
        RENAME_COLUMN.find(action)?.let { m ->
            val (old, new) = unquote(m.groupValues[1]) to unquote(m.groupValues[2])
            table.columns.replaceAll { if (it.name.equals(old, true)) it.copy(name = new) else it }
            table.primaryKey.replaceAll { if (it.equals(old, true)) new else it }
            return
        }
        // The lookahead leaves DROP CONSTRAINT, DROP PRIMARY KEY, DROP FOREIGN KEY, DROP INDEX and
        // DROP KEY without effect.
        DROP_COLUMN.find(action)?.let { m ->
            val name = unquote(m.groupValues[1])
            table.columns.removeAll { it.name.equals(name, true) }
            table.primaryKey.removeAll { it.equals(name, true) }
        }
    }

    private fun key(name: String) = name.substringAfterLast('.').lowercase()

    /**
     * Trims quotes, backticks, brackets and spaces from each dotted part, so "public"."Users"
     * becomes public.Users.
     */
    private fun unquote(name: String) = name.split('.').joinToString(".") { it.trim('"', '`', '[', ']', ' ') }

    /**
     * Only the first parenthesized list is read: FOREIGN KEY (a) REFERENCES t(b) gives [a], and
     * text without a parenthesis gives an empty list.
     */
    private fun columnList(text: String): List<String> =
        text.substringAfter('(', "").substringBefore(')').split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }

    /** The text between the parenthesis at [open] and the one that closes it. */
    private fun body(text: String, open: Int): String {
        // The character at open is the parenthesis itself, so depth reaches 1 at once and inner
        // pairs such as NUMERIC(10,2) are passed over; an unclosed body runs to the end of the
        // text.
        var depth = 0
        for (i in open until text.length) {
            if (text[i] == '(') depth++
            if (text[i] == ')' && --depth == 0) return text.substring(open + 1, i)
        }
        return text.substring(open + 1)
    }

    /** Splits at the commas outside parentheses and quotes. */
    private fun splitTop(text: String): List<String> {
        val parts = ArrayList<String>()
        var depth = 0
        var quote: Char? = null
        var start = 0
        text.forEachIndexed { i, c ->
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
                c == ',' && depth == 0 -> { parts += text.substring(start, i); start = i + 1 }
            }
        }
        // The last part is always added, so a trailing comma leaves an empty part, which define
        // skips.
        parts += text.substring(start)
        return parts
    }

    /** The statements of [sql] without comments, each with its first and last line. */
    private fun statements(sql: String): List<Triple<String, Int, Int>> {
        val out = ArrayList<Triple<String, Int, Int>>()
        val buf = StringBuilder()
        var line = 1
        // start holds the line of the statement's first non-blank character; 0 means nothing has
        // been seen yet, so empty statements such as ;; are never emitted.
        var start = 0
        var quote: Char? = null
        var i = 0
        while (i < sql.length) {
            val c = sql[i]
            val next = sql.getOrNull(i + 1)
            // A line comment stops before its newline, which is then handled as usual so the line
            // count stays correct.
            if (quote == null && c == '-' && next == '-') {
                while (i < sql.length && sql[i] != '\n') i++
                continue
            }
            if (quote == null && c == '/' && next == '*') {
                val end = sql.indexOf("*/", i + 2).let { if (it < 0) sql.length else it + 2 }
                line += sql.substring(i, end).count { it == '\n' }
                // A block comment becomes one space so the words around it stay apart, and the
                // newlines inside it are still counted.
                buf.append(' ')
                i = end
                continue
            }
            when {
                quote != null -> { buf.append(c); if (c == quote) quote = null }
                c == ';' -> {
                    if (start > 0) out += Triple(buf.toString().trim(), start, line)
                    buf.clear()
                    start = 0
                }
                else -> {
                    if (c == '\'' || c == '"' || c == '`') quote = c
                    if (start == 0 && !c.isWhitespace()) start = line
                    buf.append(c)
                }
            }
            if (c == '\n') line++
            i++
        }
        if (start > 0) out += Triple(buf.toString().trim(), start, line)
        return out
    }

    private companion object {
        const val NAME = """([\w."`\[\]]+)"""
        /**
         * DOT_MATCHES_ALL lets the trailing group of ALTER span a statement that covers several
         * lines.
         */
        val IC = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        val CREATE = Regex("""^create\s+(?:or\s+replace\s+)?(?:(?:global|local)\s+)?(?:temp(?:orary)?\s+|unlogged\s+)?table\s+(?:if\s+not\s+exists\s+)?$NAME\s*\(""", IC)
        val ALTER = Regex("""^alter\s+table\s+(?:if\s+exists\s+)?(?:only\s+)?$NAME\s+(.*)$""", IC)
        val DROP = Regex("""^drop\s+table\s+(?:if\s+exists\s+)?([\w."`\[\],\s]+?)(?:\s+(?:cascade|restrict))?$""", IC)
        val ADD = Regex("""^add\s+(?:column\s+)?(?:if\s+not\s+exists\s+)?""", IC)
        val RENAME_TABLE = Regex("""^rename\s+to\s+$NAME""", IC)
        val RENAME_COLUMN = Regex("""^rename\s+(?:column\s+)?$NAME\s+to\s+$NAME""", IC)
        val DROP_COLUMN = Regex("""^drop\s+(?:column\s+)?(?:if\s+exists\s+)?(?!(?:constraint|primary|foreign|index|key)\b)$NAME""", IC)
        val CONSTRAINT = Regex("""^constraint\s+\S+\s+""", IC)
        val REFERENCES = Regex("""references\s+$NAME\s*(\([^)]*\))?""", IC)
        val PRIMARY = Regex("""\bprimary\s+key\b""", IC)
        val NOT_NULL = Regex("""\bnot\s+null\b""", IC)
        val TABLE_CLAUSE = Regex("""^(?:unique|check|exclude|fulltext|spatial)\b|^(?:index|key)\s*(?:\w+\s*)?\(\s*[`"a-z_]""")
        val SPACE = Regex("""\s+""")
        val COLUMN_CLAUSE = Regex("""\s+(?=(?:not|null|primary|references|default|unique|check|constraint|generated|collate|auto_increment|autoincrement|identity|comment)\b)""", RegexOption.IGNORE_CASE)
    }
}
