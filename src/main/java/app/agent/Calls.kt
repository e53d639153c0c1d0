package app.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Runs a blocking call on the IO threads; cancelling the caller interrupts it. */
suspend fun <T> suspendCall(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

/** Runs one call to the model off the caller's thread. */
suspend fun <T> runModelCall(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

/** Runs one task after an answer (title, summary) off the caller's thread. */
suspend fun <T> runTask(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
