/*
 * Launches a Chromium-family browser on its own profile and opens and closes tabs through its
 * DevTools HTTP endpoints on 127.0.0.1. startBrowser runs under a mutex. It reuses the port in the
 * profile's DevToolsActivePort file if DevTools answers there. Otherwise it deletes that file,
 * starts the browser and polls the file until a live port appears. openTab and closeTab take that
 * port, and readPortFile checks a port through the same sendRequest helper. close cancels the
 * scope that drains the browser's output.
 */
package devtools

import com.c0x12c.browser.BrowserTab
import com.c0x12c.process.ProcessSpec
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readLines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.databind.json.JsonMapper

/**
 * Finds a Chromium-based browser, launches it on its own profile, and opens and closes tabs over DevTools.
 * Headless by default when the WTFCODE_BROWSER_HEADLESS environment variable is 1.
 */
class BrowserLauncher(
    private val profileDir: Path,
    private val headless: Boolean = System.getenv("WTFCODE_BROWSER_HEADLESS") == "1",
    private val candidates: List<Path> = defaultBrowserPaths,
    private val launcher: ProcessLauncher = LaunchOptions(),
) : AutoCloseable {

    /**
     * The supervisor job keeps a failing child coroutine, such as the output drain, from
     * cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A suspending mutex is used because the locked section suspends, and it stops two callers
     * from each launching a browser on the same profile.
     */
    private val lock = Mutex()
    @Volatile private var runningProcess: RunningProcess? = null

    /** The first executable browser among the candidates, or null. */
    fun findBrowser(): Path? = candidates.firstOrNull { Files.isExecutable(it) }

    /**
     * Starts the browser if it is not already running and returns its DevTools port once it reports one.
     */
    suspend fun startBrowser(): Int = lock.withLock {
        val portFile = profileDir.resolve("DevToolsActivePort")
        // A live port in the file means a browser is already running on this profile, so that
        // browser is reused instead of starting a second one.
        val existing = runInterruptible(Dispatchers.IO) { readPortFile(portFile) }
        if (existing != null) return@withLock existing

        val browser = findBrowser()
            ?: throw BrowserException("This needs Chrome, Edge, Brave or Chromium.")
        runInterruptible(Dispatchers.IO) {
            profileDir.createDirectories()
            // Removing any stale file means the polling below only sees a port written by the
            // newly started process.
            portFile.deleteIfExists()
        }
        val command = buildList {
            add(browser.toString())
            // Port 0 lets the browser choose a free port, which it reports in DevToolsActivePort
            // inside the user data dir.
            add("--remote-debugging-port=0")
            add("--user-data-dir=$profileDir")
            add("--no-first-run")
            add("--no-default-browser-check")
            if (headless) add("--headless=new")
            add("about:blank")
        }
        val process = try {
            launcher.launch(ProcessSpec(command = command, redirectErrorStream = true), scope)
        } catch (e: ProcessException) {
            throw BrowserException("The browser could not be started.")
        }
        runningProcess = process
        // Collects and discards the browser's output.
        scope.launch { process.output().collect { } }
        repeat(200) {  // polls every 100 ms for up to 20 seconds
            runInterruptible(Dispatchers.IO) { readPortFile(portFile) }?.let { return@withLock it }
            // A process that has exited will never write the port, so this fails at once instead
            // of waiting the full 20 seconds.
            if (!process.isAlive()) throw BrowserException("The browser closed as it started.")
            delay(100)
        }
        // On timeout the process is killed so it is not left running with no known port.
        process.kill()
        throw BrowserException("The browser did not open its debugging port within 20 seconds.")
    }

    fun openTab(port: Int, query: String = "about:blank"): BrowserTab {
        val node = try {
            // The query is appended as is, with no encoding here.
            jsonMapper.readTree(sendRequest(port, "/json/new?$query", "PUT"))
        } catch (e: IOException) {
            throw BrowserException("The browser did not open a tab.")
        }
        // A missing id or debugger URL means the tab cannot be used, so either one raises.
        val id = node["id"]?.asString()
            ?: throw BrowserException("The browser did not open a tab.")
        val url = node["webSocketDebuggerUrl"]?.asString()
            ?: throw BrowserException("The browser opened a tab but did not offer it for debugging.")
        return BrowserTab(id, URI(url))
    }

    /** Closes a tab, ignoring any failure. */
    fun closeTab(port: Int, id: String) {
        // This is sent as a GET, and a connection error or non-200 answer is swallowed.
        runCatching { sendRequest(port, "/json/close/$id") }
    }

    override fun close() {
        scope.cancel()
    }

    /**
     * Reads the port from a DevToolsActivePort file and returns it only if DevTools answers on it.
     */
    private fun readPortFile(path: Path): Int? {
        // Any missing file, empty file or non-numeric first line gives null; for example, a first
        // line of " 9222 " gives 9222.
        val port = runCatching { path.readLines().firstOrNull()?.trim()?.toInt() }.getOrNull() ?: return null
        // The file can outlive a browser that exited, so the port counts only if /json/version
        // answers 200.
        return if (runCatching { sendRequest(port, "/json/version") }.isSuccess) port else null
    }

    private fun sendRequest(port: Int, path: String, method: String = "GET"): String {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .timeout(Duration.ofSeconds(5))
            .method(method, HttpRequest.BodyPublishers.noBody())
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 becomes an IOException, which openTab turns into a
        // BrowserException.
        if (response.statusCode() != 200) {
            throw IOException("DevTools answered ${response.statusCode()}")
        }
        return response.body()
    }

    companion object {
        /**
         * One client is shared by all instances, with HTTP/1.1 and a 2-second connect timeout.
         */
        private val httpClient: HttpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(2))
            .build()
        private val jsonMapper = JsonMapper.builder().build()
        private val userHome = System.getProperty("user.home")
        /**
         * Each macOS app bundle is tried under /Applications and then ~/Applications, giving eight
         * candidates checked in order.
         */
        private val defaultBrowserPaths: List<Path> = listOf(
            "Google Chrome.app/Contents/MacOS/Google Chrome",
            "Chromium.app/Contents/MacOS/Chromium",
            "Microsoft Edge.app/Contents/MacOS/Microsoft Edge",
            "Brave Browser.app/Contents/MacOS/Brave Browser",
        ).flatMap { app ->
            listOf(
                Path.of("/Applications", app),
                Path.of(userHome, "Applications", app),
            )
        }
    }
}
