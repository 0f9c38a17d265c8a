/*
 * Accumulates keyed JSON elements and builds a JsonObject from a copied map; putting an existing
 * key again replaces its value but keeps its first position.
 */
package jsonkit

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Collects entries, keeping their keys in the order they are put.
 */
class JsonObjectCollector {
    private val entries = linkedMapOf<String, JsonElement>()

    fun put(key: String, element: JsonElement) {
        entries[key] = element
    }

    fun build(): JsonObject = JsonObject(LinkedHashMap(entries))
}
