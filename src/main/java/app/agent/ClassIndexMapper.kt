package app.agent

import com.altatix.client.response.CodeLocation

/** Turns a class of the index into what the context says of it: its shape, members by signature. */
object ClassIndexMapper {
    fun toSymbolInfo(detail: ClassDetail): SymbolInfo {
        val symbol = detail.symbol
        val text = buildString {
            append("${symbol.signature.trim()} · ${symbol.file}:${symbol.startLine}-${symbol.endLine}")
            if (detail.supertypes.isNotEmpty()) append("\nExtends or implements: ${detail.supertypes.joinToString()}")
            if (detail.members.isEmpty()) append("\nNo members found.")
            detail.members.forEach {
                append("\n- ${it.signature.trim()} · lines ${it.startLine}-${it.endLine} · symbol_id=${it.id}")
            }
        }
        return SymbolInfo(text, listOf(CodeLocation(symbol.file, symbol.startLine, symbol.endLine, symbol.name)))
    }
}
