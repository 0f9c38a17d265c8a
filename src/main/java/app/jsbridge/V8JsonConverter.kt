/*
 * Converts between J2V8 values and kotlinx.serialization JSON trees in both directions. Reading
 * walks a V8 array or object, asks V8 for each entry's type code, recurses through valueToJson,
 * and releases each fetched entry afterwards. Writing builds new V8 containers from JSON lists and
 * maps, recursing through pushJsonElement and addJsonElement, and closes each nested container
 * once it is attached.
 */
package app.jsbridge

import jsonkit.JsonArrayCollector
import jsonkit.JsonObjectCollector
import jsonutil.unwrap
import com.eclipsesource.v8.Releasable
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun arrayToJson(array: V8Array?): JsonArray? {
    // A null or undefined input gives null, not an empty array. Elements that convert to JsonNull
    // or null are dropped, so indices shift: [1, undefined, 2] becomes [1, 2].
    if (array != null && !array.isUndefined) {
        val builder = JsonArrayCollector()
        for (i in 0 until array.length()) {
            val item: Any? = array[i]
            try {
                val jsonElement = valueToJson(item, array.getType(i))
                if (jsonElement != null && jsonElement != JsonNull) builder.add(jsonElement)
            } finally {
                // The release happens in finally, so a fetched nested handle is freed even when
                // conversion throws. Primitives are not Releasable and are left alone.
                if (item is Releasable) item.release()
            }
        }
        return builder.build()
    }
    return null
}

fun objectToJson(source: V8Object?): JsonObject? {
    if (source != null && !source.isUndefined) {
        val builder = JsonObjectCollector()
        // Properties whose values are null, undefined, functions or binary buffers are left out
        // rather than written as null.
        for (key in source.keys) {
            val item: Any? = source[key]
            try {
                val jsonElement = valueToJson(item, source.getType(key))
                if (jsonElement != null && jsonElement != JsonNull) builder.put(key, jsonElement)
            } finally {
                if (item is Releasable) item.release()
            }
        }
        return builder.build()
    }
    return null
}

// type is the V8 type code of the value
private fun valueToJson(v: Any?, type: Int): JsonElement? {
    // Type codes with no JSON form map to JsonNull, which both callers drop. Unlisted codes give
    // null and are dropped the same way.
    return when (type) {
        V8Value.NULL, V8Value.V8_FUNCTION, V8Value.V8_TYPED_ARRAY, V8Value.V8_ARRAY_BUFFER,
        V8Value.UNDEFINED -> JsonNull

        V8Value.INTEGER, V8Value.DOUBLE -> JsonPrimitive(v as Number)

        V8Value.BOOLEAN -> JsonPrimitive(v as Boolean)
        V8Value.STRING -> JsonPrimitive(v as String)
        V8Value.V8_ARRAY -> arrayToJson(v as V8Array?)
        V8Value.V8_OBJECT -> objectToJson(v as V8Object?)
        else -> null
    }
}

private fun pushJsonElement(v8: V8, array: V8Array, value: JsonElement?) {
    when (value) {
        null -> return
        JsonNull -> array.pushNull()
        is JsonArray -> {
            val nested = v8.jsonArrayToV8(value)
            array.push(nested)
            // Closing frees only this Java-side handle, after the nested array has been stored in
            // the parent.
            nested.close()
        }

        is JsonObject -> {
            val nested = v8.jsonObjectToV8(value)
            array.push(nested)
            nested.close()
        }

        is JsonPrimitive -> when (val unwrapped = value.unwrap()) {
            // An unwrapped null pushes nothing, and neither does any type not listed below. A Long
            // is pushed as a Double, so it loses precision beyond 2^53.
            null -> return
            is Boolean -> array.push(unwrapped)
            is Int -> array.push(unwrapped)
            is Long -> array.push(unwrapped.toDouble())
            is Double -> array.push(unwrapped)
            is String -> array.push(unwrapped)
        }
    }
}

private fun addJsonElement(v8: V8, target: V8Object, key: String, value: JsonElement?) {
    when {
        // A Kotlin null becomes an undefined property, while JsonNull becomes an explicit null.
        // This differs from pushJsonElement, which skips a null.
        value == null -> target.addUndefined(key)
        value == JsonNull -> target.addNull(key)
        else -> when (value) {
            is JsonArray -> {
                val nested = v8.jsonArrayToV8(value)
                target.add(key, nested)
                nested.close()
            }

            is JsonObject -> {
                val nested = v8.jsonObjectToV8(value)
                target.add(key, nested)
                nested.close()
            }

            is JsonPrimitive -> when (val unwrapped = value.unwrap()) {
                // A primitive that unwraps to null adds no key at all. Long values are stored as
                // Double.
                null -> return
                is Boolean -> target.add(key, unwrapped)
                is Int -> target.add(key, unwrapped)
                is Long -> target.add(key, unwrapped.toDouble())
                is Double -> target.add(key, unwrapped)
                is String -> target.add(key, unwrapped)
            }
        }
    }
}

fun V8.jsonArrayToV8(list: List<JsonElement>): V8Array {
    val v8Array = V8Array(this)
    try {
        list.forEach { value -> pushJsonElement(this, v8Array, value) }
        return v8Array
    } catch (error: IllegalStateException) {
        v8Array.close()
        throw error
    }
}

fun V8.jsonObjectToV8(map: Map<String, JsonElement>): V8Object {
    val v8Obj = V8Object(this)
    try {
        map.forEach { (key, value) -> addJsonElement(this, v8Obj, key, value) }
        return v8Obj
    } catch (error: IllegalStateException) {
        // Same cleanup as jsonArrayToV8, and the returned object likewise belongs to the caller.
        v8Obj.close()
        throw error
    }
}
