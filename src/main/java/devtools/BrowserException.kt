/*
 * Exception type for browser launch and tab failures, carrying a message.
 */
package devtools

class BrowserException(override val message: String) : RuntimeException(message)
