// Stand-in for the outside licence library's command category annotation.
package io.ralraro.license.core.cli

@Target(AnnotationTarget.CLASS)
annotation class Category(val value: String)
