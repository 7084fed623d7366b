package io.ralraro.graphql.config

import java.nio.file.Paths

/**
 * Normalizes a file path and converts backslashes to forward slashes.
 * This ensures consistent path representation across different operating systems.
 */
fun normalizePath(path: String): String {
    // For example, "a/./b/../c" becomes "a/c", and on Windows "a\\b" becomes "a/b".
    return Paths.get(path).normalize().toString().replace("\\", "/")
}
