package com.c0x12c.process

/** What to start: the command and its arguments, and whether errors go to the output. */
data class ProcessSpec(val command: List<String>, val redirectErrorStream: Boolean)
