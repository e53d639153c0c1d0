/*
 * Extracts the types a Kotlin or Java source declares, using regular expressions and brace
 * counting instead of a parser. clean() first blanks comments and literals. types() then walks the
 * lines once, keeping a stack of open types and the current brace depth. header() expands a
 * declaration line into its full header, from which the supertypes and, for Kotlin, the primary
 * constructor are read. Lines directly inside a body go to member(), and later lines add the names
 * they mention or construct to the innermost open type.
 */
package com.altatix.diagram.classes

/**
 * Reads the types a Kotlin or Java file declares, line by line: each type's header (supertypes,
 * a Kotlin primary constructor), the members directly in its body, and the type names its lines
 * mention, construct or hold.
 */
internal class SourceReader(private val file: String, text: String, private val external: Boolean) {
    private val java = file.endsWith(".java")
    /**
     * Comments and literal text are blanked, while block comments and raw strings keep their
     * newlines, so braces and keywords inside them are not counted.
     */
    private val lines = clean(text)

    fun types(): List<Type> {
        // Without a package line, pkg is empty and a top-level type's id is just its name.
        val pkg = lines.firstNotNullOfOrNull { PACKAGE.find(it)?.groupValues?.get(1) }.orEmpty()
        val out = ArrayList<Type>()
        // Open types: the type, the depth its declaration is at, and where its body opens.
        val stack = ArrayList<Triple<Type, Int, Pair<Int, Int>>>()
        var depth = 0
        // Lines up to headerEnd were consumed by header(). They are not read again as
        // declarations, members or mentions.
        var headerEnd = -1
        for ((i, raw) in lines.withIndex()) {
            // Leading annotations are stripped so `@Serializable data class X` still matches DECL.
            // `@Json("x")` is stripped too, because clean() has emptied the string.
            val line = raw.trim().replace(ANNOTATION, "")
            val top = stack.lastOrNull()
            // A companion object is not a type of its own. Its line falls through, its body lies a
            // level deeper so its members are not listed, but its lines still count as mentions of
            // the enclosing type.
            val decl = if (i > headerEnd) DECL.find(line)?.takeIf { "companion" !in it.groupValues[1].split(' ') } else null
            if (decl != null) {
                val (header, end, body) = header(i)
                val owner = top?.first
                // Dropping text up to the keyword and then up to the name leaves what follows the
                // name: `class Box<T>(val x: T) : Base<T>() {` leaves `<T>(val x: T) : Base<T>()
                // `.
                val afterName = header.substringAfter(decl.groupValues[2]).substringAfter(decl.groupValues[3])
                // The id nests under the enclosing type's id, else under the package, so Inner
                // inside `a.b.Outer` gets `a.b.Outer.Inner`. The stored line is 1-based.
                val type = Type(
                    pkg, listOfNotNull(owner?.id ?: pkg.ifEmpty { null }, decl.groupValues[3]).joinToString("."),
                    decl.groupValues[3], kindOf(decl.groupValues[1], decl.groupValues[2]), file, i + 1, external,
                    supers(afterName),
                )
                if (!java) constructor(type, afterName)
                // A bodiless type ends with its header. A type with a body has endLine moved to
                // its closing brace in the loop below.
                type.endLine = end + 1
                out += type
                if (body != null) stack += Triple(type, depth, body)
                headerEnd = end
            } else if (top != null && depth == top.second + 1 && i > headerEnd) {
                member(top.first, line, i)?.let { top.first.members += it }
            }
            // Mentions go to the innermost open type. A type just pushed is skipped here, because
            // headerEnd now covers its header lines.
            if (i > headerEnd) stack.lastOrNull()?.first?.let { mentions(it, line) }
            // Braces are counted on the untrimmed line so columns agree with the body position
            // header() recorded.
            for ((col, c) in raw.withIndex()) {
                if (c == '{') depth++
                if (c != '}') continue
                depth--
                val open = stack.lastOrNull() ?: continue
                // A type closes when depth returns to its declaration level after its body brace.
                // A pair earlier in the header, such as a `= {}` default in a constructor
                // parameter, also returns to that level but lies before the body brace, so it is
                // ignored.
                if (depth == open.second && (i > open.third.first || i == open.third.first && col > open.third.second)) {
                    open.first.endLine = i + 1
                    stack.removeAt(stack.size - 1)
                }
            }
        }
        return out
    }

    /** The declaration starting at line [start]: its text, its last line, and where its body's brace is (null without a body). */
    private fun header(start: Int): Triple<String, Int, Pair<Int, Int>?> {
        // Characters are gathered until a '{' outside parentheses, which opens the body. Braces
        // inside a parameter list do not. At most 30 lines are read.
        val text = StringBuilder()
        var parens = 0
        var i = start
        while (i < lines.size && i < start + 30) {
            for ((col, c) in lines[i].withIndex()) {
                when (c) {
                    '(' -> parens++
                    ')' -> parens--
                    '{' -> if (parens == 0) return Triple(text.toString(), i, i to col)
                }
                text.append(c)
            }
            text.append(' ')
            val next = lines.getOrNull(i + 1)?.trim().orEmpty()
            // The header continues while a parenthesis is open, while it ends in ',' or ':', or
            // while the next line starts with a CONTINUES token. Otherwise it ends without a body,
            // as `class Id(val v: Int)` followed by other code does.
            val open = parens > 0 || text.trimEnd().let { it.endsWith(',') || it.endsWith(':') } ||
                CONTINUES.any { next.startsWith(it) }
            if (!open) break
            i++
        }
        return Triple(text.toString(), i, null)
    }

    /**
     * Order matters. The `interface` keyword wins over modifiers, so `sealed interface` and `fun
     * interface` give interface, while `sealed class` gives abstract class and so counts as
     * abstract in the patterns.
     */
    private fun kindOf(modifiers: String, keyword: String): String {
        val words = modifiers.split(' ')
        return when {
            keyword == "interface" -> "interface"
            keyword == "@interface" || "annotation" in words -> "annotation"
            keyword == "enum" || "enum" in words -> "enum"
            keyword == "record" -> "record"
            keyword == "object" -> "object"
            "abstract" in words || "sealed" in words -> "abstract class"
            else -> "class"
        }
    }

    /** The supertypes in the header text after the type's name. */
    private fun supers(afterName: String): List<Super> {
        // Type parameters and all type arguments are removed first, so the comma in `Map<K, V>`
        // cannot split the supertype list.
        val text = generics(typeParamsCut(afterName))
        if (java) {
            fun names(regex: Regex) = regex.find(text)?.groupValues?.get(1)?.split(',').orEmpty()
                .mapNotNull { NAME.find(it.trim())?.value?.substringAfterLast('.') }
            // Java names keep only their last dotted segment. Those after `extends` are marked as
            // not implemented even for an interface, and relate() decides by the target's kind.
            return names(EXTENDS).map { Super(it, false) } + names(IMPLEMENTS).map { Super(it, true) }
        }
        // Kotlin: after the primary constructor, `: Base(args), Interface, Other by delegate`.
        val rest = text.substring(closing(text, text.indexOf('(').takeIf { it >= 0 && text.substring(0, it).isBlankOrCtor() } ?: -1) + 1)
        val list = rest.substringAfter(':', "").substringBefore(" where ")
        return top(list).mapNotNull { item ->
            NAME.find(item.trim())?.value?.substringAfterLast('.')?.let { Super(it, false) }
        }
    }

    /** A Kotlin primary constructor's val/var parameters are properties the type has; the others it uses. */
    private fun constructor(type: Type, afterName: String) {
        val text = typeParamsCut(afterName)
        // The '(' is taken as the constructor only when the text before it is blank or ends in
        // `constructor`, as in `private constructor(`.
        val open = text.indexOf('(').takeIf { it >= 0 && text.substring(0, it).isBlankOrCtor() } ?: return
        for (param in top(text.substring(open + 1, closing(text, open)))) {
            val p = PARAM.find(param.trim()) ?: continue
            val types = TYPE_NAME.findAll(p.groupValues[3]).map { it.value }.toList()
            // For `(private val repo: Repo, items: List<Item>)`, repo becomes member `- repo:
            // Repo` with field and held type Repo, while List and Item are only used. held takes
            // just the first name, so `val all: List<Item>` holds List.
            if (p.groupValues[1].isNotEmpty()) {
                type.members += Member(visibility(p.groupValues[1]), "${p.groupValues[2]}: ${squash(p.groupValues[3])}", null, false, false)
                type.fieldTypes += types
                type.held += types.take(1)
            } else {
                type.used += types
            }
        }
    }

    /** A member declared on [line], directly in [type]'s body. */
    private fun member(type: Type, line: String, i: Int): Member? {
        val words: String
        if (!java) {
            FUN.find(line)?.let { m ->
                words = m.groupValues[1]
                // Parameters spanning several lines are joined. The second part is what follows
                // ')' on its line, where the return type and any body start appear.
                val rest = signatureRest(i, line, m.range.last)
                val returns = RETURN.find(rest.second)?.groupValues?.get(1)?.trim()
                type.used += TYPE_NAME.findAll(rest.first + " " + returns.orEmpty()).map { it.value }
                // An interface function with no '{' or '=' after its parameters on that line
                // counts as abstract.
                val bodyless = rest.second.none { it == '{' || it == '=' }
                return Member(
                    visibility(words), squash("${m.groupValues[2]}(${rest.first})" + returns?.let { ": $it" }.orEmpty()),
                    returns, true, "abstract" in words.split(' ') || type.kind == "interface" && bodyless,
                )
            }
            PROPERTY.find(line)?.let { m ->
                val declared = m.groupValues[4].trim()
                // Without a declared type, the first constructor call in the initializer stands
                // in: `val cache = HashMap<String, Int>()` lists `cache: HashMap` and holds
                // HashMap, while `val x = compute()` gives no type.
                val initial = m.groupValues[5].takeIf { declared.isEmpty() }?.let { CALL.find(it)?.groupValues?.get(1) }
                type.fieldTypes += TYPE_NAME.findAll(declared).map { it.value } + listOfNotNull(initial)
                type.held += listOfNotNull(TYPE_NAME.find(declared)?.value ?: initial)
                val shown = declared.ifEmpty { initial.orEmpty() }
                return Member(visibility(m.groupValues[1]), squash(m.groupValues[3] + if (shown.isEmpty()) "" else ": $shown"), null, false, false)
            }
            return null
        }
        // Statement lines that look like calls are filtered out. `return foo(` has a keyword as
        // its type and is rejected, and a call without a return type counts as a constructor only
        // under the class's own name.
        JAVA_METHOD.find(line)?.takeIf { it.groupValues[2].trim() !in KEYWORDS }?.let { m ->
            words = m.groupValues[1]
            val name = m.groupValues[3]
            val ctor = m.groupValues[2].isEmpty()
            if (ctor && name != type.name) return null
            val rest = signatureRest(i, line, m.range.last)
            val returns = m.groupValues[2].trim().takeIf { !ctor }
            type.used += TYPE_NAME.findAll(rest.first + " " + returns.orEmpty()).map { it.value }
            // An interface method whose parameters are followed by ';' is abstract unless it is
            // default or static.
            val abstract = "abstract" in words.split(' ') ||
                type.kind == "interface" && rest.second.trimStart().startsWith(";") && "default" !in words && "static" !in words
            return Member(visibility(words), squash("$name(${rest.first})" + returns?.let { ": $it" }.orEmpty()), returns, true, abstract)
        }
        // A Java field is a type, a name, and an optional initializer or ';'. `return x;` is
        // rejected by the keyword check.
        JAVA_FIELD.find(line)?.takeIf { it.groupValues[2] !in KEYWORDS }?.let { m ->
            type.fieldTypes += TYPE_NAME.findAll(m.groupValues[2]).map { it.value }
            type.held += listOfNotNull(TYPE_NAME.find(m.groupValues[2])?.value)
            return Member(visibility(m.groupValues[1]), squash("${m.groupValues[3]}: ${m.groupValues[2]}"), null, false, false)
        }
        return null
    }

    /** The parameters inside the parenthesis at [col] of [first], line [i] (they may close lines later), and the text after them. */
    private fun signatureRest(i: Int, first: String, col: Int): Pair<String, String> {
        val text = StringBuilder()
        var depth = 0
        // Depth starts at the '(' at col. When it returns to zero, the leading '(' is dropped and
        // the rest of that line is returned. Parameters still open after 20 lines come back with
        // an empty rest.
        for (j in i until minOf(lines.size, i + 20)) {
            val line = if (j == i) first else lines[j]
            for (k in (if (j == i) col else 0) until line.length) {
                val c = line[k]
                if (c == '(') depth++
                if (c == ')' && --depth == 0) return text.substring(1) to line.substring(k + 1)
                text.append(c)
            }
            text.append(' ')
        }
        return text.toString().drop(1) to ""
    }

    /** The types a line constructs or mentions. */
    private fun mentions(type: Type, line: String) {
        // Java records `new a.b.Foo(` as a creation of Foo. Kotlin records any capitalised name
        // directly followed by '(', after optional type arguments, that is not preceded by a word
        // character, '.' or '@'; so `Foo.bar(` and annotations are not creations. Every
        // capitalised word counts as a use.
        if (java) NEW.findAll(line).forEach { type.created += it.groupValues[1].substringAfterLast('.') }
        else CALL.findAll(line).forEach { type.created += it.groupValues[1] }
        type.used += TYPE_NAME.findAll(line).map { it.value }
    }

    private fun visibility(modifiers: String): String {
        val words = modifiers.split(' ')
        // Kotlin's default visibility is public (+). Java's default is package-private (~), the
        // same mark as internal.
        return when {
            "private" in words -> "-"
            "protected" in words -> "#"
            "internal" in words -> "~"
            "public" in words || !java -> "+"
            else -> "~"
        }
    }

    /**
     * Whitespace runs become one space and the spaces just inside parentheses go. Text over 120
     * characters is cut to 119 plus an ellipsis.
     */
    private fun squash(text: String) = text.replace(SPACES, " ").replace("( ", "(").replace(" )", ")").trim()
        .let { if (it.length > 120) it.take(119) + "…" else it }

    /** The text before a Kotlin primary constructor's parenthesis: nothing, or modifiers and `constructor`. */
    private fun String.isBlankOrCtor() = isBlank() || trim().endsWith("constructor")

    /** The text after a leading `<...>` list of type parameters. */
    private fun typeParamsCut(text: String): String {
        val start = text.indexOfFirst { !it.isWhitespace() }
        // Only a list at the very start is cut: `<T : Comparable<T>>(val x: T)` gives `(val x:
        // T)`. The '>' of `->` is not a closer, and an unclosed list leaves nothing.
        if (start < 0 || text[start] != '<') return text
        var depth = 0
        for (i in start until text.length) {
            if (text[i] == '<') depth++
            if (text[i] == '>' && text[i - 1] != '-' && --depth == 0) return text.substring(i + 1)
        }
        return ""
    }

    private companion object {
        val PACKAGE = Regex("""^\s*package\s+([\w.]+)""")
        val ANNOTATION = Regex("""^(?:@[\w.]+(?:\([^)]*\))?\s+)+(?=\S)""")
        val DECL = Regex("""^((?:(?:public|private|protected|internal|abstract|sealed|data|open|final|static|inner|value|fun|strictfp|non-sealed|enum|annotation|companion|expect|actual|external)\s+)*)(class|interface|object|enum|record|@interface)\s+([A-Za-z_]\w*)""")
        val FUN = Regex("""^((?:[a-z]+\s+)*)fun\s+(?:<[^>]*>\s*)?(?:[\w<>?, ]+\.)?(\w+)\s*\(""")
        val PROPERTY = Regex("""^((?:[a-z]+\s+)*)(val|var)\s+(?:[\w<>?, ]+\.)?(\w+)\s*(?::\s*([^=]+?))?\s*(?:(?:=|\bby\b)(.*))?$""")
        val PARAM = Regex("""^((?:[a-z]+\s+)*(?:val|var)\s+)?(\w+)\s*:\s*([^=]+)""")
        val RETURN = Regex("""^\s*:\s*([^={]+)""")
        val JAVA_METHOD = Regex("""^((?:(?:public|private|protected|static|final|abstract|synchronized|native|default|strictfp)\s+)*)(?:<[^>]*>\s+)?((?:[\w.]+(?:<.*>)?(?:\[])*\s+)?)(\w+)\s*\(""")
        val JAVA_FIELD = Regex("""^((?:(?:public|private|protected|static|final|transient|volatile)\s+)*)([\w.]+(?:<.*>)?(?:\[])*)\s+(\w+)\s*(?:[=;].*)?$""")
        val EXTENDS = Regex("""\bextends\s+(.+?)(?=\bimplements\b|\bpermits\b|$)""")
        val IMPLEMENTS = Regex("""\bimplements\s+(.+?)(?=\bpermits\b|$)""")
        val NAME = Regex("""^[\w.]+""")
        val TYPE_NAME = Regex("""\b[A-Z]\w*""")
        val CALL = Regex("""(?<![\w.@])([A-Z]\w*)\s*(?:<[^>()]*>)?\(""")
        val NEW = Regex("""\bnew\s+([\w.]+)""")
        val SPACES = Regex("""\s+""")
        /**
         * Tokens that, at the start of the next line, mean a header goes on.
         */
        val CONTINUES = listOf(":", ",", "{", "extends", "implements", "where", "permits", "(", ")")
        /**
         * Words that JAVA_METHOD and JAVA_FIELD would otherwise read as a type on statement lines.
         */
        val KEYWORDS = setOf("return", "new", "throw", "else", "if", "for", "while", "switch", "catch", "case", "this", "super")

        /** Splits at the commas outside brackets. */
        fun top(text: String): List<String> {
            val out = ArrayList<String>()
            var depth = 0
            var start = 0
            // '<' counts as a bracket, but a '>' after '-' is an arrow, so `(Int) -> Unit, X`
            // splits into two items.
            text.forEachIndexed { i, c ->
                if (c == '(' || c == '<' || c == '[') depth++
                if (c == ')' || c == '>' && i > 0 && text[i - 1] != '-' || c == ']') depth--
                if (c == ',' && depth == 0) { out += text.substring(start, i); start = i + 1 }
            }
            out += text.substring(start)
            // Blank pieces, such as the one after a trailing comma, are dropped.
            return out.filter { it.isNotBlank() }
        }

        /** The index of the parenthesis closing the one at [open], or the text's end. */
        fun closing(text: String, open: Int): Int {
            // -1 in gives -1 out, so a caller adding one starts at index 0.
            if (open < 0) return -1
            var depth = 0
            for (i in open until text.length) {
                if (text[i] == '(') depth++
                if (text[i] == ')' && --depth == 0) return i
            }
            return text.length - 1
        }

        /** The text without its `<...>` type arguments. */
        fun generics(text: String): String = buildString {
            // For example, `Map<String, List<Int>>` becomes `Map`.
            var depth = 0
            text.forEachIndexed { i, c ->
                when {
                    c == '<' -> depth++
                    c == '>' && depth > 0 && (i == 0 || text[i - 1] != '-') -> depth--
                    depth == 0 -> append(c)
                }
            }
        }

        /** The lines of [text] with comments and the insides of string and char literals blanked. */
        fun clean(text: String): List<String> {
            // Line comments are dropped up to their newline, block comments and raw strings keep
            // only their newlines, and a quoted literal becomes two quote marks. Escapes are
            // skipped, so an escaped quote does not end the literal.
            val out = StringBuilder(text.length)
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    text.startsWith("//", i) -> { while (i < text.length && text[i] != '\n') i++; continue }
                    text.startsWith("/*", i) -> {
                        val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                        text.substring(i, end).forEach { if (it == '\n') out.append('\n') }
                        i = end
                        continue
                    }
                    // Triple quotes are checked before single ones, so a raw string is not read as
                    // an empty literal followed by a quote.
                    text.startsWith("\"\"\"", i) -> {
                        val end = text.indexOf("\"\"\"", i + 3).let { if (it < 0) text.length else it + 3 }
                        out.append("\"\"")
                        text.substring(i, end).forEach { if (it == '\n') out.append('\n') }
                        i = end
                        continue
                    }
                    c == '"' || c == '\'' -> {
                        var j = i + 1
                        while (j < text.length && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
                        out.append(c).append(c)
                        i = minOf(j + 1, text.length)
                        continue
                    }
                    else -> out.append(c)
                }
                i++
            }
            return out.lines()
        }
    }
}
