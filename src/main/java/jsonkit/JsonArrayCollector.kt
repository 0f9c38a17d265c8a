/*
 * Accumulates JSON elements in a list and builds a JsonArray from a copy, so later adds leave
 * arrays already built unchanged.
 */
package jsonkit

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Collects elements in the order they are added.
 */
class JsonArrayCollector {
    private val elements = mutableListOf<JsonElement>()

    fun add(element: JsonElement) {
        elements.add(element)
    }

    fun build(): JsonArray = JsonArray(elements.toList())
}
