/*
 * Starts a process whose lifetime belongs to the given coroutine scope.
 */
package devtools

import com.c0x12c.process.ProcessSpec
import kotlinx.coroutines.CoroutineScope

/** Starts a process that belongs to the scope it is launched in. */
interface ProcessLauncher {
    fun launch(spec: ProcessSpec, scope: CoroutineScope): RunningProcess
}
