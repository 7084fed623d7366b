/*
 * Names the process exit statuses: zero for success, one for failure.
 */
package io.ralraro.graphql.cli2

object ExitCodes {
    const val SUCCESS = 0
    const val FAILURE = 1
}
