// Stand-in for the outside library's small string helpers.
package io.ralraro.core.utilities

fun capitalizeFirstChar(text: String): String = text.replaceFirstChar { it.uppercaseChar() }

fun exceptionCauseMessage(e: Throwable): String {
    val messages = generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }.mapNotNull { it.message ?: it.javaClass.simpleName }.toList()
    return messages.distinct().joinToString(System.lineSeparator()).ifBlank { e.javaClass.name }
}
