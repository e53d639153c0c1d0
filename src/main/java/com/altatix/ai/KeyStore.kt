package com.altatix.ai

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path

/** The saved AI settings and one key per provider, in [file] (`credentials.json`); no file holds none. */
class KeyStore(private val file: Path) {
    /** What the file holds. */
    data class Saved(val settings: AiSettings? = null, val keys: Map<String, String> = emptyMap())

    fun read(): Saved =
        if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readAllBytes(file), Saved::class.java) else Saved()

    fun write(saved: Saved) {
        Files.createDirectories(file.toAbsolutePath().parent)
        Files.write(file, Json.mapper.writeValueAsBytes(saved))
    }
}
