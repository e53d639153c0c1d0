package agent

import com.altatix.gitleaks.ScanOptions

/** Finds text that looks like a secret: keys, tokens, private keys, and optionally generic assignments. */
class SecretScanner private constructor(private val rules: List<Rule>, private val maxFindings: Int) {
    class Rule(val id: String, val pattern: Regex)

    /** A match of [rule] on [line] (1-based) of [source]. */
    data class Finding(val rule: String, val source: String, val line: Int)

    /** The findings in [text], at most maxFindings. */
    fun scan(text: String, source: String): List<Finding> {
        val findings = ArrayList<Finding>()
        for (rule in rules) {
            for (match in rule.pattern.findAll(text)) {
                if (findings.size >= maxFindings) return findings
                val line = text.substring(0, match.range.first).count { it == '\n' } + 1
                findings += Finding(rule.id, source, line)
            }
        }
        return findings
    }

    companion object {
        private val COMMON = listOf(
            Rule("private-key", Regex("-----BEGIN[A-Z ]* PRIVATE KEY( BLOCK)?-----")),
            Rule("aws-access-key", Regex("\\b(AKIA|ASIA)[0-9A-Z]{16}\\b")),
            Rule("github-token", Regex("\\b(gh[pousr]_[A-Za-z0-9]{36,}|github_pat_[A-Za-z0-9_]{22,})\\b")),
            Rule("gitlab-token", Regex("\\bglpat-[A-Za-z0-9_-]{20,}\\b")),
            Rule("slack-token", Regex("\\bxox[abprs]-[A-Za-z0-9-]{10,}\\b")),
            Rule("google-api-key", Regex("\\bAIza[0-9A-Za-z_-]{35}\\b")),
            Rule("sk-api-key", Regex("\\bsk-[A-Za-z0-9_-]{20,}\\b")),
            Rule("stripe-key", Regex("\\b[rs]k_live_[0-9A-Za-z]{20,}\\b")),
        )

        // A key, secret, token or password assigned a value of letters and digits both.
        private val GENERIC = Rule(
            "generic-secret",
            Regex(
                "(?i)\\b[\\w.-]*(api[_-]?key|secret|token|passw(or)?d|credential)s?[\\w.-]*\\s*[:=]\\s*[\"']?" +
                    "(?=[A-Za-z0-9/+_.=-]*[0-9])(?=[A-Za-z0-9/+_.=-]*[A-Za-z])[A-Za-z0-9/+_.=-]{16,}",
            ),
        )

        fun create(options: ScanOptions): SecretScanner =
            SecretScanner(if (options.includeGeneric) COMMON + GENERIC else COMMON, options.maxFindings)
    }
}
