// Stand-in for the outside library's console logging.
package io.ralraro.core.log

import io.ralraro.core.utilities.exceptionCauseMessage

interface LogMessage {
    fun toLogString(): String
}

data class StringLog(val msg: String) : LogMessage {
    override fun toLogString(): String = msg
}

object NewLineLogMessage : LogMessage {
    override fun toLogString(): String = ""
}

class Logger {
    private var infoEnabled = true
    var debugEnabled = false

    fun log(msg: String) {
        if (infoEnabled) println(msg)
    }

    fun log(e: Throwable, msg: String? = null) {
        log(listOfNotNull(msg, exceptionCauseMessage(e)).joinToString(": "))
    }

    fun debug(msg: String) {
        if (debugEnabled) println(msg)
    }

    fun newLine() = log("")

    fun boundary() = log("- ".repeat(20))

    fun disableInfoLogging() {
        infoEnabled = false
    }

    fun enableInfoLogging() {
        infoEnabled = true
    }
}

val logger = Logger()

fun consoleLog(msg: LogMessage) = println(msg.toLogString())

fun consoleLog(msg: String) = println(msg)

fun consoleLog(e: Throwable, msg: String? = null) = println(listOfNotNull(msg, exceptionCauseMessage(e)).joinToString(": "))

/** Keeps the last lines written through consoleLog's caller for later display; here a snapshot time only. */
object LogTail {
    var snapshotTime: Long = 0

    fun storeSnapshot() {
        snapshotTime = System.currentTimeMillis()
    }
}
