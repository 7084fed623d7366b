/*
 * Finds the changed .graphqls files in the current git branch and compares each one against its
 * copy in the default branch. It reads the new version from the working tree, checks out the
 * default branch to read the old version, runs GraphQLBackwardCompatibility.check on the pair,
 * then checks out the starting branch or commit again. The per-file results are reduced to a
 * "success" or "failed" string, which call turns into a FAIL or PASS verdict.
 */
package io.ralraro.graphql.application.command

import io.ralraro.core.git.GitCommand
import io.ralraro.core.git.SystemGit
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.graphql.application.GraphQLBackwardCompatibility
import io.ralraro.graphql.specification.GraphQLSpecification
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    aliases = ["backward-compatibility-check"],
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of a directory across the current HEAD and the main branch"]
)
class BackwardCompatibilityCheckCommand: Callable<Unit> {
    private val git: GitCommand = SystemGit()

    companion object {
        private val lineSeparator = System.lineSeparator()
    }

    override fun call() {
        val graphQLFilesChanged = getGraphQLFilesChanged()

        if(graphQLFilesChanged.isEmpty()) {
            exitWithMessage(lineSeparator + "No GraphQL specification files were changed.")
        }

        printFilesBeingChecked(graphQLFilesChanged)

        val resultStatus = checkAgainstDefaultBranch(graphQLFilesChanged)
        if(resultStatus == "failed")
            exitWithMessage("${lineSeparator} Verdict: FAIL, backward incompatible changes were found.")

        else
            println("${lineSeparator} Verdict: PASS, all changes were backward compatible")
    }

    /**
     * Keeps only paths that still exist on disk with the graphqls extension, so deleted files are
     * left out, and toSet drops duplicate paths.
     */
    private fun getGraphQLFilesChanged() =
        git.getFilesChangeInCurrentBranch().filter {
            val file = File(it)
            file.exists() && file.extension == "graphqls"
        }.toSet()

    private fun printFilesBeingChecked(graphQLFilesChanged: Set<String>) {
        println("Checking backward compatibility of the following files:$lineSeparator")
        graphQLFilesChanged.forEach { println(it) }
        println()
        println("-".repeat(20))
        println()
    }

    private fun checkAgainstDefaultBranch(graphQLFilesChanged: Set<String>): String {
        val branch: String = git.currentBranch()
        // In detached-HEAD state currentBranch returns "HEAD", so the commit from detachedHEAD
        // becomes the point to return to.
        val hash = if(branch == "HEAD") git.detachedHEAD() else branch

        try {
            val results = graphQLFilesChanged.mapIndexed { index, file ->
                try {
                    println("${index + 1}. Running the check for ${file.trim()}:")

                    // The new version must be parsed here, before checkout switches the working
                    // tree to the default branch.
                    val newFeature = GraphQLSpecification.fromFile(file).toFeature()
                    val fileInTheDefaultBranch: File? = git.getFileInTheDefaultBranch(file, hash)

                    if(fileInTheDefaultBranch === null) {
                        println("$file is a new file.$lineSeparator")
                        // A null result marks a file with no copy in the default branch, and
                        // filterNotNull later drops it.
                        return@mapIndexed null
                    }

                    git.checkout(git.defaultBranch())

                    val oldFeature = GraphQLSpecification.fromFile(fileInTheDefaultBranch.path).toFeature()

                    GraphQLBackwardCompatibility.check(
                        oldFeature,
                        newFeature,
                        "Changes to $file are not backward compatible"
                    )
                } finally {
                    // Restores the starting branch or commit after each file, so the next file's
                    // new version is read from it.
                    git.checkout(hash)
                }
            }

            // A result counts as failed when its exitCode is non-zero.
            val failedResults = results.filterNotNull().filter { it.exitCode != 0 }

            failedResults.forEach {
                logger.log(it.message)
                logger.newLine()
            }

            return if (failedResults.isEmpty()) "success" else "failed"
        } finally {
                git.checkout(hash)
        }
    }
}
