/*
 * A closed set of wrappers for values passed between Kotlin and scripts. Primitives are inline
 * value classes. Objects and arrays are turned into JSON snapshots when constructed, null and
 * undefined are singletons, and functions keep their JavaCallback.
 */
package script.value

import app.jsbridge.arrayToJson
import app.jsbridge.objectToJson
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

sealed interface JsValue {
    @JvmInline
    value class JsString(val content: String) : JsValue

    @JvmInline
    value class JsBool(val content: Boolean) : JsValue

    @JvmInline
    value class JsInt(val content: Int) : JsValue

    @JvmInline
    value class JsDouble(val content: Double) : JsValue

    class JsObject : JsValue {
        val json: JsonObject?

        constructor(obj: V8Object) {
            json = objectToJson(obj)
        }

        constructor(obj: JsonObject) {
            json = obj
        }
    }

    class JsArray(array: V8Array) : JsValue {
        val json: JsonArray? = arrayToJson(array)
    }

    object JsNull : JsValue
    object JsUndefined : JsValue
    class JsFunction(fn: JavaCallback) : JsValue {
        val callback: JavaCallback = fn
    }
}
