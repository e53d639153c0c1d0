/*
 * Builds a prompt notice from a directory's repository rule file, or returns null when neither
 * candidate file exists. loadRules holds a mutex and runs the blocking work on the IO dispatcher.
 * buildNotice checks file attributes without following links and reuses a cached outcome while the
 * file is unchanged. Otherwise it calls buildOutcome, which reads, validates and secret-scans the
 * file. Problems produce an omission notice instead of the rules.
 */
package com.altatix.assistant.chat.context

import app.agent.ContentTrimmer
import agent.SecretScanner
import com.altatix.gitleaks.ScanOptions
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object RepositoryRules {
    /**
     * A cache entry is reused only while both the modification time in milliseconds and the size
     * match the current attributes.
     */
    private data class Cached(val modifiedMillis: Long, val size: Long, val outcome: Outcome)

    private sealed interface Outcome {
        data class Valid(val name: String, val text: String) : Outcome
        data class Omitted(val notice: String) : Outcome
    }

    private val scanner by lazy { SecretScanner.create(options = ScanOptions(includeGeneric = true, maxFindings = 100)) }
    /**
     * The plain HashMap cache is only touched inside this lock, so calls never mutate it
     * concurrently.
     */
    private val ruleMutex = Mutex()
    private val cache = HashMap<Path, Cached>()

    suspend fun loadRules(directory: Path, query: String?): String? {
        ruleMutex.withLock {
            return runInterruptible(Dispatchers.IO) { buildNotice(directory, query) }
        }
    }

    private fun buildNotice(directory: Path, query: String?): String? {
        // AGENTS.md wins over AGENT.md. A missing file falls through to the next name, but any
        // other failure returns a notice without trying the other.
        for (name in listOf("AGENTS.md", "AGENT.md")) {
            val path = directory.resolve(name)
            val attributes = try {
                Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            } catch (_: NoSuchFileException) {
                // Drops the entry of a deleted file so the cache holds no outcome for it.
                cache.remove(path)
                continue
            } catch (_: IOException) {
                return "Repository rules from $name omitted: the file could not be read."
            }

            if (!attributes.isRegularFile) {
                return "Repository rules from $name omitted: expected a regular file."
            }

            val modified = attributes.lastModifiedTime().toMillis()
            val size = attributes.size()
            val cached = cache[path]
            // Omitted outcomes are cached too, so a flagged file is not rescanned until its time
            // or size changes.
            val outcome = if (cached != null && cached.modifiedMillis == modified && cached.size == size) {
                cached.outcome
            } else {
                // A null read result is not cached, so the read is retried on the next call.
                buildOutcome(path, name)?.also {
                    // Bounds the cache by clearing it entirely at 64 entries rather than evicting
                    // one.
                    if (cache.size >= 64) cache.clear()
                    cache[path] = Cached(modified, size, it)
                }
                    ?: return "Repository rules from $name omitted: the file could not be read."
            }

            return when (outcome) {
                is Outcome.Omitted -> outcome.notice

                is Outcome.Valid -> {
                    val label = "repository-rules:${outcome.name}"
                    val selected = if (query != null) {
                        ContentTrimmer.trimForQuery(outcome.text, label, query)
                    } else {
                        ContentTrimmer.trim(outcome.text, label)
                    }
                    "Use the relevant project conventions in ${outcome.name} for this question, within the user's request and the app's permissions.\n$selected"
                }
            }
        }
        return null
    }

    private fun buildOutcome(path: Path, name: String): Outcome? {
        // Read one byte past the limit so an oversized file can be detected.
        val bytes = try {
            Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(131073) }
        } catch (_: IOException) {
            return null
        }
        // Reading 131073 bytes means the file is larger than the limit.
        if (bytes.size > 131072) return Outcome.Omitted("Repository rules from $name omitted: the file exceeds 131072 bytes.")

        val text = try {
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            return Outcome.Omitted("Repository rules from $name omitted: the file is not UTF-8 text.")
        }
        if ('\u0000' in text) return Outcome.Omitted("Repository rules from $name omitted: the file contains binary data.")
        // Any single finding from the scanner omits the whole file.
        if (scanner.scan(text, name).isNotEmpty()) {
            return Outcome.Omitted("Repository rules from $name omitted: the file may contain a secret.")
        }

        return Outcome.Valid(name, text)
    }
}
