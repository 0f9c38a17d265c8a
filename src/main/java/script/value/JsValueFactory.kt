/*
 * Extension shortcuts that wrap a String or JsonObject as a JsValue.
 */
package script.value

import kotlinx.serialization.json.JsonObject

fun String.toJsString(): JsValue.JsString = JsValue.JsString(this)
fun JsonObject.toJsObject(): JsValue.JsObject = JsValue.JsObject(this)
