package app.agent

import java.time.Instant

/** The time the usage ledger stamps its calls with. */
fun interface Clock {
    fun now(): Instant

    companion object {
        fun default(): Clock = Clock { Instant.now() }
    }
}
