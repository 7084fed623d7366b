// Stand-in for the outside library's git-based backward compatibility command base.
package application.backwardCompatibility

import io.ralraro.core.IFeature
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

abstract class BackwardCompatibilityCheckBaseCommand : Callable<Int> {
    @CommandLine.Option(names = ["--base-branch"], description = ["Base branch to compare with"])
    var baseBranch: String? = null

    private var repoRoot = File(".")

    abstract fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): Results

    abstract fun getFeatureFromSpecPath(path: String): IFeature

    abstract fun File.isValidSpec(): Boolean

    abstract fun File.isValidFileFormat(): Boolean

    abstract fun regexForMatchingReferred(schemaFileName: String): String

    abstract fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String>

    override fun call(): Int {
        // Every later git call runs at the top of the work tree, so all paths are relative to it.
        repoRoot = File(git("rev-parse", "--show-toplevel")?.trim() ?: error("Not inside a git work tree"))
        val base = baseBranch ?: defaultBaseBranch()

        val changedFiles = filesChangedSince(base)
        val specs = specsToCheck(changedFiles)
        if (specs.isEmpty()) {
            logger.log("No specs were changed, skipping the check.")
            return 0
        }

        logger.log("Checking backward compatibility of ${specs.size} spec(s) against $base")
        val outcomes = specs.mapNotNull { spec -> checkSpec(spec, base) }
        val failed = outcomes.count { !it }

        logger.log("")
        logger.log("Specs checked: ${outcomes.size}, compatible: ${outcomes.size - failed}, incompatible: $failed")
        return if (failed == 0) 0 else 1
    }

    private fun defaultBaseBranch(): String {
        git("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}")?.trim()?.let { return it }
        git("symbolic-ref", "refs/remotes/origin/HEAD")?.trim()?.let { return it.removePrefix("refs/remotes/") }
        return if (git("rev-parse", "--verify", "--quiet", "main") != null) "main" else "master"
    }

    private fun filesChangedSince(base: String): Set<String> {
        val committed = lines(git("diff", "--name-only", "$base...HEAD") ?: error("Could not diff against $base"))
        val uncommitted = lines(git("diff", "--name-only", "HEAD").orEmpty())
        val untracked = lines(git("ls-files", "--others", "--exclude-standard").orEmpty())
        return committed + uncommitted + untracked
    }

    private fun specsToCheck(changedFiles: Set<String>): List<String> {
        val changedSpecs = changedFiles.filter { path ->
            val file = repoRoot.resolve(path)
            file.exists() && file.isValidSpec()
        }

        // A schema that refers to a changed file must be checked too, since its meaning may have changed.
        val referencePatterns = changedFiles.map { Regex(regexForMatchingReferred(File(it).name)) }
        val referringSpecs = lines(git("ls-files").orEmpty()).filter { path ->
            val file = repoRoot.resolve(path)
            path !in changedFiles && file.exists() && file.isValidSpec() &&
                file.readText().let { text -> referencePatterns.any { it.containsMatchIn(text) } }
        }

        return (changedSpecs + getSpecsOfChangedExternalisedExamples(changedFiles) + referringSpecs).distinct().sorted()
    }

    /** Returns null for a spec that is new on this branch, otherwise whether it is compatible. */
    private fun checkSpec(spec: String, base: String): Boolean? {
        logger.log("")
        logger.log("=> Checking $spec")
        if (git("cat-file", "-e", "$base:$spec") == null) {
            logger.log("$spec is a new spec, it does not exist on $base; skipping the check.")
            return null
        }

        val baseCopy = File.createTempFile("base-", ".${File(spec).extension}")
        try {
            baseCopy.writeText(git("show", "$base:$spec") ?: error("Could not read $spec from $base"))
            val oldFeature = getFeatureFromSpecPath(baseCopy.path)
            val newFeature = getFeatureFromSpecPath(repoRoot.resolve(spec).path)
            val results = checkBackwardCompatibility(oldFeature, newFeature)
            if (results.success()) {
                logger.log("(COMPATIBLE) The spec is backward compatible with the corresponding spec from $base")
                return true
            }
            logger.log("(INCOMPATIBLE) The changes to the spec are NOT backward compatible with the corresponding spec from $base")
            logger.log(results.report())
            return false
        } catch (e: Exception) {
            logger.log("(INCOMPATIBLE) Could not check $spec: ${e.message}")
            return false
        } finally {
            baseCopy.delete()
        }
    }

    private fun lines(output: String): Set<String> = output.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** Runs git in the repository root and returns its output, or null when git fails. */
    private fun git(vararg args: String): String? {
        val process = ProcessBuilder(listOf("git") + args)
            .directory(repoRoot)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        return if (process.waitFor() == 0) output else null
    }
}
