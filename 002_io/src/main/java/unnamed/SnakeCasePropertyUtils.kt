/*
 * Lets SnakeYAML match hyphen-separated YAML keys to camel-case bean properties, and falls back to
 * the key as written when that lookup throws IntrospectionException.
 */
package unnamed

import java.beans.IntrospectionException
import org.yaml.snakeyaml.introspector.Property
import org.yaml.snakeyaml.introspector.PropertyUtils

class SnakeCasePropertyUtils : PropertyUtils() {

    override fun getProperty(type: Class<out Any>, name: String): Property {
        val camelCaseName = name.toCamelCase()
        return try {
            super.getProperty(type, camelCaseName)
        } catch (e: IntrospectionException) {
            super.getProperty(type, name)
        }
    }

    /**
     * Folds over the characters with a flag, dropping each hyphen and upper-casing the next
     * character, so "max-size" becomes "maxSize".
     */
    private fun String.toCamelCase(): String = this.fold("" to false) { (newString, capitalized), ch ->
        when {
            ch == '-' -> newString to true
            capitalized -> newString + ch.uppercaseChar() to false
            else -> newString + ch to false
        }
    }.first
}
