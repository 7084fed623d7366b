// Stand-in for the outside library's mismatch wording when validating example files.
package io.ralraro.core.examples.server

import io.ralraro.core.MismatchMessages

object InteractiveExamplesMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String = "Specification expected $expected but example contained $actual"
    override fun unexpectedKey(keyLabel: String, keyName: String): String = "${keyLabel.replaceFirstChar(Char::uppercase)} $keyName in the example is not in the specification"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String = "${keyLabel.replaceFirstChar(Char::uppercase)} $keyName in the specification is missing from the example"
}
