package devtools

/** Thrown when a process cannot be started. */
class ProcessException(message: String, cause: Throwable) : RuntimeException(message, cause)
