// Stand-in for the outside library's process exit helpers.
package io.ralraro.core.utilities

import io.ralraro.core.log.logger
import kotlin.system.exitProcess

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

fun exitWithMessage(message: String): Nothing {
    logger.log(message)
    SystemExit.exitWith(1)
}

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        System.err.println(exceptionCauseMessage(e))
        SystemExit.exitWith(1)
    }
}
