package unnamed

import java.beans.IntrospectionException
import org.yaml.snakeyaml.introspector.Property
import org.yaml.snakeyaml.introspector.PropertyUtils

class SnakeCasePropertyUtils : PropertyUtils() {
    // Looks up the dash-separated key as a camelCase property first, then falls back to the key as written.
    override fun getProperty(type: Class<out Any>, name: String): Property =
        try {
            super.getProperty(type, name.toCamelCase())
        } catch (e: IntrospectionException) {
            // If neither name matches, this call's IntrospectionException reaches the caller.
            super.getProperty(type, name)
        }

    // Drops each '-' and upper-cases the character that follows it.
    private fun String.toCamelCase(): String = fold("" to false) { (value, turnToUpper), char ->
        when {
            // Repeated dashes keep the flag set, so "a--b" gives "aB"; a trailing dash is dropped.
            char == '-' -> value to true
            // For example, "max-size" becomes "maxSize".
            turnToUpper -> (value + char.uppercaseChar()) to false
            else -> (value + char) to false
        }
    }.first
}
