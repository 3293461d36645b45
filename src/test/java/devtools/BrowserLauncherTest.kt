package devtools

import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper

class BrowserLauncherTest {
    /** Kept, as a browser may still be writing its profile when a test ends. */
    @TempDir(cleanup = CleanupMode.NEVER) lateinit var dir: Path

    /**
     * Every test except the candidate search needs Chromium installed at this path.
     */
    private val chromium = Path.of("/usr/bin/chromium")
    private val profile get() = dir.resolve("profile")

    /**
     * All launchers in a test share one profile folder, which lets a second launcher find the
     * browser the first one started.
     */
    private fun launcher(vararg candidates: Path) = BrowserLauncher(profile, true, candidates.toList())

    private fun get(port: Int, path: String) = URI("http://127.0.0.1:$port$path").toURL().readText()

    /**
     * Maps each tab's id to its url from the /json/list array.
     */
    private fun tabs(port: Int) = JsonMapper.builder().build().readTree(get(port, "/json/list"))
        .associate { it["id"].asString() to it["url"].asString() }

    /**
     * Each call overwrites the same browser.sh and marks it executable.
     */
    private fun script(body: String): Path =
        Files.writeString(dir.resolve("browser.sh"), "#!/bin/sh\n$body\n").also { it.toFile().setExecutable(true) }

    private fun failure(vararg candidates: Path) =
        assertThrows(BrowserException::class.java) { runBlocking { launcher(*candidates).startBrowser() } }.message

    @Test
    fun `finds the first executable candidate`() {
        val plain = Files.createFile(dir.resolve("plain"))
        // The plain file is not executable, so chromium, the first executable entry, is picked
        // ahead of the later script.
        assertEquals(chromium, launcher(plain, chromium, script("")).findBrowser())
        assertNull(launcher(plain).findBrowser())
    }

    @Test
    fun `starts the browser, then reuses it on the same profile`() = launcher(chromium).use {
        val port = runBlocking { it.startBrowser() }
        assertTrue(get(port, "/json/version").contains("Browser"))
        // With no candidates, this launcher can only return the same port by reusing the browser
        // already running on the profile.
        assertEquals(port, runBlocking { launcher().startBrowser() })
    }

    @Test
    fun `a port file nobody answers counts as absent`() {
        // Binding port 0 and closing the socket at once yields a port that nothing listens on.
        val port = ServerSocket(0).use { it.localPort }
        Files.createDirectories(profile)
        Files.writeString(profile.resolve("DevToolsActivePort"), "$port\n/devtools/browser/x\n")
        assertEquals("This needs Chrome, Edge, Brave or Chromium.", failure())
    }

    @Test
    fun `a browser that cannot start, exits or never opens its port fails`() {
        assertEquals("The browser could not be started.", failure(Files.createDirectory(dir.resolve("folder"))))
        assertEquals("The browser closed as it started.", failure(script("exit 0")))
        val pidFile = dir.resolve("pid")
        assertEquals(
            "The browser did not open its debugging port within 20 seconds.",
            failure(script("echo $$ > $pidFile; exec sleep 60")),
        )
        // Fails unless the timed-out process exits within five seconds; ifPresent skips the wait
        // if it is already gone.
        ProcessHandle.of(Files.readString(pidFile).trim().toLong())
            .ifPresent { it.onExit().get(5, TimeUnit.SECONDS) }
    }

    @Test
    fun `opens a tab and closes it`() = launcher(chromium).use {
        val port = runBlocking { it.startBrowser() }
        val tab = it.openTab(port, "data:text/html,hello")
        assertEquals(URI("ws://127.0.0.1:$port/devtools/page/${tab.id}"), tab.webSocketDebuggerUrl)
        assertEquals("data:text/html,hello", tabs(port)[tab.id])
        it.closeTab(port, tab.id)
        // Closing an id that no tab has must not throw.
        it.closeTab(port, "unknown")
        // Gives the browser time to drop the tab before the list is read again.
        Thread.sleep(500)
        assertFalse(tabs(port).containsKey(tab.id))
        val nobody = ServerSocket(0).use { socket -> socket.localPort }
        assertEquals("The browser did not open a tab.", assertThrows(BrowserException::class.java) { it.openTab(nobody) }.message)
    }

    @Test
    fun `closing the launcher ends the browser it started`() {
        val launcher = launcher(chromium)
        val port = runBlocking { launcher.startBrowser() }
        launcher.close()
        // Gives the browser time to exit, after which its endpoint must refuse requests.
        Thread.sleep(2000)
        assertTrue(runCatching { get(port, "/json/version") }.isFailure)
    }
}
