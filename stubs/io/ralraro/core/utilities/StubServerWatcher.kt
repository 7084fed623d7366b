// Stand-in for the outside library's file watcher: polls the given files and folders and calls back on a change.
package io.ralraro.core.utilities

import java.io.File

class StubServerWatcher(private val paths: List<String>, private val pollMillis: Long = 1000) {
    private fun snapshot(): Map<String, Long> = paths.flatMap { File(it).walk().toList() }.associate { it.path to it.lastModified() }

    /** Blocks, calling onChange each time a watched file is added, removed or modified. */
    fun watchForChanges(onChange: () -> Unit) {
        var last = snapshot()
        while (!Thread.currentThread().isInterrupted) {
            Thread.sleep(pollMillis)
            val current = snapshot()
            if (current != last) {
                last = current
                onChange()
            }
        }
    }
}
