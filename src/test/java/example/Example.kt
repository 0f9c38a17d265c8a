/*
 * Runs a script bundle from the command line: args[0] is the bundle file, args[1] the function to
 * call, and every later argument becomes one parameter. Failures are printed as they are reported,
 * the result is printed as text, and the runtime's executor is shut down even when a step throws.
 */
package example

import app.jsbridge.JsRuntime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import script.value.JsValue
import script.value.toJsObject
import script.value.toJsString
import java.io.File

/**
 * Loads a bundle, calls one of its functions and prints the result:
 * `Example BUNDLE FUNCTION [ARGUMENT...]`.
 */
fun main(args: Array<String>) {
    val bundle = File(args[0]).inputStream()
    val runtime = JsRuntime(10)
    try {
        runtime.resultListener = { failure -> println("failure: ${failure::class.simpleName}") }
        runtime.loadBundle(bundle) { failure ->
            if (failure != null) println("bundle not read: $failure")
        }
        // Guesses types in order: "7" becomes JsInt, "7.5" and "1e3" become JsDouble, "true"
        // becomes JsBool, text starting with "{" is parsed as a JSON object, and anything else,
        // such as "[1]" or "null", stays a string.
        val params = args.drop(2).map { arg ->
            when {
                arg.toIntOrNull() != null -> JsValue.JsInt(arg.toInt())
                arg.toDoubleOrNull() != null -> JsValue.JsDouble(arg.toDouble())
                arg == "true" || arg == "false" -> JsValue.JsBool(arg.toBoolean())
                // Text that starts with "{" but is not a valid JSON object makes parsing throw.
                arg.startsWith("{") -> Json.parseToJsonElement(arg).jsonObject.toJsObject()
                else -> arg.toJsString()
            }
        }
        // JsNull, JsUndefined and JsFunction have no printable content, so only their class name
        // is printed.
        val result = when (val value = runtime.invokeFunction(args[1], params)) {
            is JsValue.JsObject -> value.json.toString()
            is JsValue.JsArray -> value.json.toString()
            is JsValue.JsString -> value.content
            is JsValue.JsInt -> value.content.toString()
            is JsValue.JsDouble -> value.content.toString()
            is JsValue.JsBool -> value.content.toString()
            else -> value::class.simpleName
        }
        println("result: $result")
    } finally {
        runtime.executor.shutdown()
    }
}
