// Stand-in for the outside library's rule for the example folder beside a specification:
// for `dir/name.ext` it is `dir/name_examples`.
package io.ralraro.stub

import java.io.File

fun implicitDirsForSpecifications(specification: File): List<File> =
    listOf(specification.absoluteFile.parentFile.resolve("${specification.nameWithoutExtension}_examples"))

object API {
    fun implicitContractDataDirs(contractPaths: List<String>): List<String> =
        contractPaths.flatMap { path -> implicitDirsForSpecifications(File(path)).map { it.path } }
}
