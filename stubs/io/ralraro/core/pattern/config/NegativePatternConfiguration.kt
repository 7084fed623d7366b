// Stand-in for the outside library's settings for negative pattern generation.
package io.ralraro.core.pattern.config

data class NegativePatternConfiguration(val withDataTypeNegatives: Boolean = true)
