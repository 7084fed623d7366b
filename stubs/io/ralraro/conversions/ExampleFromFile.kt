// Stand-in for the outside library's example file reader: turns an example (in the JSON shape that
// GraphQLExample.toJSON writes) into a scenario's example row.
package io.ralraro.conversions

import io.ralraro.core.pattern.JSONExample
import io.ralraro.core.pattern.Row
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.mock.mockFromJSON
import java.io.File

class ExampleFromFile(val json: JSONObjectValue, val file: File) {
    /** Columns are the request headers and "(REQUEST-BODY)"; the row also keeps the request body and response body. */
    fun toRow(): Row {
        val stub = mockFromJSON(json.jsonObject)
        val columns = stub.request.headers + ("(REQUEST-BODY)" to stub.request.body.toStringLiteral())
        val row = Row(columns.keys.toList(), columns.values.toList(), name = file.name, responseExample = stub.response.body)
        return row.copy(requestBodyJSONExample = JSONExample(stub.request.body, row))
    }
}
