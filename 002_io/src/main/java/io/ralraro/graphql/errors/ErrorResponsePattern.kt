/*
 * Defines, as a ListPattern of JSON objects, the expected shape of a GraphQL errors array: each
 * entry has a string message plus locations, path and extensions keys, which are written with a
 * trailing question mark.
 */
package io.ralraro.graphql.errors

import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.StringPattern

/**
 * Extensions declares no keys of its own but is FreeForm, so any properties inside it fit.
 */
val errorPattern = ListPattern(
    JSONObjectPattern(
        mapOf(
            "message" to StringPattern(),
            "locations?" to ListPattern(
                JSONObjectPattern(mapOf("line" to NumberPattern(), "column" to NumberPattern())),
            ),
            // A path names fields by string and list elements by their integer index.
            "path?" to ListPattern(AnyPattern(listOf(StringPattern(), NumberPattern()))),
            "extensions?" to JSONObjectPattern(emptyMap(), additionalProperties = AdditionalProperties.FreeForm)
        )
    ),
)
