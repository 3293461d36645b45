/*
 * Wraps a started Process so callers can read its output as a Flow, check whether it runs, and end
 * it.
 */
package devtools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOn

/** A started process: its output, whether it still runs, and a way to kill it. */
class RunningProcess(private val process: Process) {
    /** The output a line at a time, read on the IO dispatcher. */
    fun output(): Flow<String> = process.inputStream.bufferedReader().lineSequence().asFlow().flowOn(Dispatchers.IO)

    fun isAlive(): Boolean = process.isAlive

    fun kill() {
        // This kill is forcible, unlike the scope cancellation in LaunchOptions, which only asks
        // the process to end.
        process.toHandle().destroyForcibly()
    }
}
