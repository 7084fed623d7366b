/*
 * A marker throwable, attached as the cause when an example's operation is missing.
 */
package io.ralraro.graphql.expectations

internal class OperationNotFoundException : Throwable()
