package jsonkit

import kotlinx.serialization.json.JsonPrimitive

object JsonPrimitiveFactory {
    fun fromNumber(value: Number): JsonPrimitive = JsonPrimitive(value)

    fun fromBoolean(value: Boolean): JsonPrimitive = JsonPrimitive(value)

    fun fromString(value: String): JsonPrimitive = JsonPrimitive(value)
}
