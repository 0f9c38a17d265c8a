/*
 * Constructing this host adds an empty V8 object under the global name DataBridge.
 */
package app.jsbridge

import com.eclipsesource.v8.V8Object
import script.value.ScriptHost

class DataBridge(private val engine: JsRuntime) : ScriptHost {
    init {
        val v8 = engine.underlying
        v8.add("DataBridge", V8Object(v8))
    }

    companion object
}
