/*
 * Converts between JsValue lists and J2V8 values, and renders V8 values as text for console
 * output. invokeFunction uses toV8Array to build argument arrays and closeArray to release them
 * afterwards. Every handle created or read here is closed once used. The functions touch the
 * runtime's V8 instance and run on its executor thread when called from JsRuntime.
 */
package app.jsbridge

import com.eclipsesource.v8.Releasable
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import script.value.JsValue

object V8Utils {
    fun toV8Array(runtime: JsRuntime, args: List<JsValue>): V8Array {
        return buildV8Array(runtime, args)
    }

    /**
     * Values are pushed in list order. Functions, arrays and objects are created as temporary
     * handles, pushed, then closed at once, since the array keeps its own reference. A JsArray or
     * JsObject whose json is null, and any kind not listed, pushes nothing. Later arguments then
     * sit one position earlier.
     */
    private fun buildV8Array(runtime: JsRuntime, args: List<JsValue>): V8Array {
        val arrayValue = V8Array(runtime.underlying)
        for (arg in args) {
            when (arg) {
                is JsValue.JsString -> {
                    arrayValue.push(arg.content)
                }

                is JsValue.JsBool -> {
                    arrayValue.push(arg.content)
                }

                is JsValue.JsInt -> {
                    arrayValue.push(arg.content)
                }

                is JsValue.JsDouble -> {
                    arrayValue.push(arg.content)
                }

                is JsValue.JsFunction -> {
                    // Calls from JavaScript to this function run arg.callback with the receiver
                    // and the arguments array.
                    val fn = V8Function(runtime.underlying, arg.callback)
                    arrayValue.push(fn)
                    fn.close()
                }

                is JsValue.JsArray -> {
                    val json = arg.json
                    if (json != null) {
                        val v8Arr = runtime.underlying.jsonArrayToV8(json)
                        arrayValue.push(v8Arr)
                        v8Arr.close()
                    }
                }

                is JsValue.JsObject -> {
                    val json = arg.json
                    if (json != null) {
                        val v8Obj = runtime.underlying.jsonObjectToV8(json)
                        arrayValue.push(v8Obj)
                        v8Obj.close()
                    }
                }

                is JsValue.JsUndefined -> {
                    arrayValue.pushUndefined()
                }

                else -> {
                    /*do nothing*/
                }
            }
        }
        return arrayValue
    }

    fun toJsString(value: Any?): String {
        return stringify(value)
    }

    /**
     * Primitives use toString and strings are unquoted. Arrays render as "[a, b]" and objects as
     * "{key:value, ...}" with unquoted keys, recursing into nested values. For example, [1, "x",
     * {k:true}] becomes "[1, x, {k:true}]".
     */
    private fun stringify(value: Any?): String {
        return when (value) {
            is Boolean -> value.toString()
            is Int -> value.toString()
            is Double -> value.toString()
            is String -> value
            is V8Array -> {
                val builder = StringBuilder().append("[")
                var i = 0
                val length = value.length()
                while (i < length) {
                    val item = value[i]
                    builder.append(stringify(item))
                    // Each element read is a fresh handle, so it is closed after use. The
                    // container passed in is left for the caller to close.
                    if (item is Releasable) item.close()
                    if (i != length - 1) {
                        builder.append(", ")
                    }
                    i++
                }
                builder.append("]").toString()
            }

            is V8Object -> {
                val builder = StringBuilder().append("{")
                val iterator = value.keys.iterator()
                while (iterator.hasNext()) {
                    val k = iterator.next()
                    builder.append(k)
                    builder.append(":")
                    val item = value[k]
                    builder.append(stringify(item))
                    if (item is Releasable) item.close()
                    if (iterator.hasNext()) {
                        builder.append(", ")
                    }
                }
                builder.append("}").toString()
            }

            else -> {
                // null gives "null". Any other unlisted value, including V8's undefined object,
                // gives "undefined".
                return if (value == null) "null" else "undefined"
            }
        }
    }

    fun closeArray(arrayValue: V8Array) {
        closeAll(arrayValue)
    }

    /**
     * Closes each V8 handle read back from the array, then the array itself. The array must not be
     * used afterwards.
     */
    private fun closeAll(arrayValue: V8Array) {
        // Releasing the handles returned by these reads does not free the values stored in the
        // array. Those go when the array itself is closed below.
        for (i in 0 until arrayValue.length()) {
            val value = arrayValue[i]
            if (value is Releasable) {
                value.close()
            }
        }
        arrayValue.close()
    }

}
