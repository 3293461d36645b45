package com.c0x12c.browser

import java.net.URI

/** A tab the browser opened: its DevTools target id and the WebSocket URL to debug it. */
data class BrowserTab(val id: String, val webSocketDebuggerUrl: URI)
