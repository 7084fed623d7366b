/*
 * Process exit codes shared by the CLI commands: 0 for success, 1 for failure.
 */
package io.ralraro.graphql.cli.version

object ExitCodes {
  const val SUCCESS_CODE = 0;
  const val FAILURE_CODE = 1;
}
