/*
 * Wraps one J2V8 runtime that lives on its own thread. The constructor submits setup to a
 * single-thread executor: it creates V8, installs a console object and builds a DataBridge. Each
 * later public call (evaluateScript, invokeFunction, registerClass, setGlobal, loadBundle) is
 * submitted to that same executor, and the caller waits for it for at most timeoutSeconds.
 * Failures are not thrown. toErrorResult turns them into ScriptFailure values, passes them to
 * resultListener and yields JsUndefined instead. Script results come back as JsValue through
 * convertToResult.
 */
package app.jsbridge

import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.Releasable
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8ScriptCompilationException
import com.eclipsesource.v8.V8ScriptExecutionException
import binding.GlobalBinder
import script.value.JsValue
import script.value.ScriptFailure
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.reflect.KClass

class JsRuntime(
    private val timeoutSeconds: Long = 120
) {
    /**
     * A single worker thread means the V8 runtime is created and then used on one thread only, and
     * the tasks run one at a time in the order they were submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * This is assigned on the executor thread inside initRuntime. Reading it before that task has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var underlying: V8
    lateinit var bridge: DataBridge
    /**
     * It is still null while the constructor runs, so a failure or timeout during initialization
     * reaches no listener.
     */
    var resultListener: ((ScriptFailure) -> Unit)? = null

    init {
        // The returned value is ignored. If setup fails, the error only goes through
        // toErrorResult.
        submitWithTimeout(executor) { initRuntime() }
    }

    private fun initRuntime() {
        underlying = V8.createV8Runtime()
        registerConsole()
        installBridge()
    }

    private fun registerConsole() {
        val console = V8Object(underlying)
        // In scripts these become console.log and console.err. log prints only its first argument,
        // while err prints the whole argument list.
        console.registerJavaMethod(JavaVoidCallback { obj, args -> consoleLog(obj, args) }, "log")
        console.registerJavaMethod(JavaVoidCallback { obj, args -> consoleError(obj, args) }, "err")
        underlying.add("console", console)

    }

    private fun consoleLog(obj: V8Object, args: V8Array) {
        // Values read from a V8Array are new handles. That is why a releasable first argument is
        // closed once it has been turned into text.
        val first = args[0]
        val msg = V8Utils.toJsString(first)
        if (first is Releasable) first.close()
        println("[JSConsole.I] - $msg")
    }

    private fun consoleError(obj: V8Object, args: V8Array) {
        // The whole arguments array is stringified, so two arguments print as "[a, b]".
        val msg = V8Utils.toJsString(args)
        println("[JSConsole.E] - $msg")
    }

    private fun installBridge() {
        bridge = DataBridge(this)
    }

    private fun bindGlobal(name: String, target: Any) {
        GlobalBinder.setGlobal(name, target, underlying)
    }

    private fun bindClass(name: String, target: KClass<*>) {
        GlobalBinder.registerClass(name, target.java, underlying)
    }

    private fun runBundleScript(script: String) {
        underlying.executeScript(script)
    }

    /**
     * Returns the task's own result, or, on any exception including a timeout, the JsUndefined
     * from toErrorResult. A timeout only stops the wait: the task keeps the single thread busy,
     * and later tasks queue behind it.
     */
    private fun <T> submitWithTimeout(
        service: ExecutorService,
        task: Callable<T>
    ): Any? {
        return try {
            val future = service.submit(task)
            future.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (ex: Exception) {
            toErrorResult(ex)
        }
    }

    /**
     * Same as submitWithTimeout, but for tasks with no result; the error value is discarded once
     * it has been reported.
     */
    private fun runWithTimeout(
        service: ExecutorService,
        task: Runnable
    ) {
        try {
            val future = service.submit(task)
            future.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (ex: Exception) {
            toErrorResult(ex)
        }
    }

    /**
     * An ExecutionException is unwrapped to its cause. A script runtime error reports the JS
     * message and stack. A compile error reports only the text before the first colon.
     * ReferenceError compile errors are dropped silently. A timeout reports its message, or an
     * empty string. Every branch returns JsUndefined.
     */
    private fun toErrorResult(exception: Exception): JsValue {
        when (exception) {
            is ExecutionException -> {
                val cause = exception.cause
                when (cause) {
                    is V8ScriptExecutionException -> {
                        dispatchResult(
                            ScriptFailure.ErrorReport(
                                cause.jsMessage,
                                cause.jsStackTrace,
                                cause.toString()
                            )
                        )
                        return JsValue.JsUndefined
                    }

                    is V8ScriptCompilationException -> {
                        // For example, "SyntaxError: Unexpected token" becomes "SyntaxError", and
                        // a message without a colon is kept whole.
                        val errorType = cause.jsMessage.substringBefore(":")
                        when (errorType) {
                            // Compilation reference errors are not reported
                            "ReferenceError" -> {
                                return JsValue.JsUndefined
                            }

                            else -> {
                                dispatchResult(
                                    ScriptFailure.ErrorReport(
                                        errorType,
                                        cause.jsStackTrace,
                                        cause.toString()
                                    )
                                )
                                return JsValue.JsUndefined
                            }
                        }
                    }

                    else -> {
                        // This wraps the outer ExecutionException, not its cause.
                        dispatchResult(ScriptFailure.WrappedFailure(exception))
                        return JsValue.JsUndefined
                    }
                }
            }

            is TimeoutException -> {
                dispatchResult(ScriptFailure.MessageFailure(exception.message ?: ""))
                return JsValue.JsUndefined
            }

            else -> {
                dispatchResult(ScriptFailure.WrappedFailure(exception))
                return JsValue.JsUndefined
            }
        }
    }

    private fun dispatchResult(result: ScriptFailure) {
        resultListener?.invoke(result)
    }

    /**
     * Integers from V8 arrive as Int and other numbers as Double, hence the separate cases. A
     * function's handle is kept open, because the returned callback calls it later.
     */
    fun convertToResult(value: Any?): JsValue {
        if (value == null) return JsValue.JsNull
        // V8Function and V8Array are subclasses of V8Object, so they must be matched before it.
        // Any other non-null type becomes JsUndefined. An array or object is copied into JSON, so
        // its handle is released.
        return when (value) {
            is Boolean -> JsValue.JsBool(value)
            is Int -> JsValue.JsInt(value)
            is Double -> JsValue.JsDouble(value)
            is String -> JsValue.JsString(value)
            is V8Function -> JsValue.JsFunction { obj, args ->
                value.call(obj, args)
            }

            is V8Array -> JsValue.JsArray(value).also { value.close() }
            is V8Object -> JsValue.JsObject(value).also { value.close() }
            else -> JsValue.JsUndefined
        }
    }

    /**
     * The argument array is built on the executor thread. The global function is called by name,
     * and the finally block releases the array and the handles read from it even when the call
     * throws. The cast holds because both outcomes of submitWithTimeout are JsValue.
     */
    fun invokeFunction(function: String, params: List<JsValue>): JsValue {
        return submitWithTimeout(executor) {
            val arrayValue = V8Utils.toV8Array(this, params)
            try {
                val outcome = underlying.executeFunction(function, arrayValue)
                convertToResult(outcome)
            } finally {
                V8Utils.closeArray(arrayValue)
            }
        } as JsValue
    }

    /**
     * The script's last expression value is converted to a JsValue. An error gives JsUndefined
     * after being reported to resultListener.
     */
    fun evaluateScript(script: String): JsValue {
        return submitWithTimeout(executor) {
            val result = underlying.executeScript(script)
            convertToResult(result)
        } as JsValue
    }

    fun registerClass(clazz: KClass<*>, className: String) {
        runWithTimeout(executor) { bindClass(className, clazz) }
    }

    fun setGlobal(key: String, value: Any) {
        runWithTimeout(executor) { bindGlobal(key, value) }
    }

    /**
     * Reads the whole stream as UTF-8 on the caller's thread, then runs it on the executor. use
     * closes the reader and stream. An IOException skips execution and hands Terminated to
     * completion. Script errors go only to resultListener, so completion then receives null.
     */
    fun loadBundle(bundleStream: InputStream, completion: (ScriptFailure.Terminated?) -> Unit) {
        var error: ScriptFailure.Terminated? = null
        var source: String? = null
        BufferedReader(InputStreamReader(bundleStream, Charsets.UTF_8)).use { reader ->
            try {
                source = reader.readText()
            } catch (e: IOException) {
                error = ScriptFailure.Terminated
            }
        }
        val script = source
        if (script != null) {
            runWithTimeout(executor) { runBundleScript(script) }
        }
        completion(error)
    }

    companion object {
        /**
         * Builds one JsRuntime the first time the lazy value is read; Kotlin's default lazy
         * synchronizes that first creation.
         */
        private val runtimeLazy = lazy { JsRuntime() }
    }
}
