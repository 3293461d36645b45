/*
 * Starts a ProcessSpec's command as an OS process owned by a coroutine scope. A start failure
 * becomes a ProcessException, and cancelling the scope asks the process to end while
 * RunningProcess can still read its output.
 */
package devtools

import com.c0x12c.process.ProcessSpec
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job

/** Starts the process with ProcessBuilder and ends it when its scope is cancelled. */
class LaunchOptions : ProcessLauncher {
    override fun launch(spec: ProcessSpec, scope: CoroutineScope): RunningProcess {
        val process = try {
            ProcessBuilder(spec.command).redirectErrorStream(spec.redirectErrorStream).start()
        } catch (e: IOException) {
            // Only the program, the command's first element, is named; the IOException is kept as
            // the cause.
            throw ProcessException("${spec.command.first()} could not be started.", e)
        }
        // A bare child job completes as soon as the scope is cancelled, so the process ends then.
        // Signalling through its handle leaves the output open for the collector to read to its end.
        Job(scope.coroutineContext.job).invokeOnCompletion { process.toHandle().destroy() }
        return RunningProcess(process)
    }
}
