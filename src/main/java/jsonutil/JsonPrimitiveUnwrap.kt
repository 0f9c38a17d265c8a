/*
 * Converts a JSON primitive to the plain Kotlin value it holds.
 */
package jsonutil

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Gives null for JsonNull, the String for a string, else the first of Boolean, Int, Long and
 * Double that holds the value.
 */
fun JsonPrimitive.unwrap(): Any? = when {
    this is JsonNull -> null
    // Checked before the numeric parses, so a quoted "5" stays the String "5"; an unquoted
    // 3000000000 fails intOrNull and becomes a Long, and 2.5 falls through to Double.
    isString -> content
    else -> booleanOrNull ?: intOrNull ?: longOrNull ?: doubleOrNull
}
