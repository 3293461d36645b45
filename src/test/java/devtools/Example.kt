/*
 * Runs the launcher from the command line: starts a browser, opens one tab at the given url,
 * prints it, then closes it.
 */
package devtools

import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Usage: <profile folder> <browser> <url>. Starts the browser, opens a tab, prints both, then closes them. */
fun main(args: Array<String>) = runBlocking {
    // Destructuring throws unless at least three arguments are given.
    val (profile, browser, url) = args
    BrowserLauncher(Path.of(profile), candidates = listOf(Path.of(browser))).use { launcher ->
        val port = launcher.startBrowser()
        val tab = launcher.openTab(port, url)
        println("port $port, tab $tab")
        launcher.closeTab(port, tab.id)
    }
}
