/*
 * Exercises JsRuntime on a real V8 runtime: value conversion in both directions, function calls,
 * failure reporting through resultListener, bundle loading, exposed Kotlin objects and the
 * console. Each test gets a fresh runtime whose executor is shut down afterwards. Several tests
 * compare the runtime's handle count before and after a step, so that a conversion that leaves V8
 * objects unreleased fails the test.
 */
package app.jsbridge

import com.eclipsesource.v8.JavaCallback
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import script.value.JsValue
import script.value.ScriptFailure
import script.value.toJsObject
import script.value.toJsString
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintStream

/**
 * Holds a mutable running total, so one call through a script shows both that the method ran on
 * the Kotlin object and that its Int result came back.
 */
class Counter(private var count: Int) {
    fun add(n: Int): Int {
        count += n
        return count
    }
}

/** Runs only where J2V8 4.8.0 loads. */
fun assumeV8() = assumeTrue(System.getProperty("os.arch") in setOf("amd64", "x86_64"), "J2V8 4.8.0 loads on x86_64 only")

class JsRuntimeTest {
    private lateinit var runtime: JsRuntime
    // Everything the runtime reports through resultListener lands here; tests check its size and
    // failure kinds.
    private val failures = mutableListOf<ScriptFailure>()

    @BeforeEach
    fun start() {
        // Skips the test rather than failing it where the native library cannot load.
        assumeV8()
        // timeoutGivesMessageFailure lowers this argument to 1 so that an endless loop times out.
        runtime = JsRuntime(5)
        runtime.resultListener = { failures.add(it) }
    }

    @AfterEach
    fun stop() {
        // assumeV8 can abort before runtime is assigned, so the guard avoids touching an
        // uninitialized lateinit.
        if (::runtime.isInitialized) runtime.executor.shutdownNow()
    }

    private fun eval(script: String) = runtime.evaluateScript(script)

    // Counts the live handles of the V8 runtime; an unchanged count across a step means it
    // released every V8 object it made.
    private fun handles() = runtime.underlying.objectReferenceCount

    @Test
    fun startsWithConsoleAndEmptyDataBridge() {
        // DataBridge exists from the start but has no own keys.
        val kinds = eval("[typeof console.log, typeof console.err, typeof DataBridge, Object.keys(DataBridge).length].join()")
        assertEquals("function,function,object,0", (kinds as JsValue.JsString).content)
    }

    @Test
    fun evaluateScriptGivesEachKind() {
        val before = handles()
        assertEquals(7, (eval("3 + 4") as JsValue.JsInt).content)
        assertEquals(2.5, (eval("5 / 2") as JsValue.JsDouble).content)
        assertEquals(true, (eval("1 < 2") as JsValue.JsBool).content)
        assertEquals("ab", (eval("'a' + 'b'") as JsValue.JsString).content)
        assertEquals(JsValue.JsNull, eval("null"))
        // J2V8 gives undefined as an undefined V8Object, which JsObject holds with no JSON.
        assertEquals(null, (eval("undefined") as JsValue.JsObject).json)
        assertEquals("""{"a":"x","b":[1,2]}""", (eval("({a: 'x', b: [1, 2]})") as JsValue.JsObject).json.toString())
        assertEquals("""[1,"y"]""", (eval("[1, 'y']") as JsValue.JsArray).json.toString())
        // Checked before the function case, so a handle that the JsFunction result may keep is not
        // counted.
        assertEquals(before, handles())
        assertTrue(eval("(function () {})") is JsValue.JsFunction)
        assertTrue(failures.isEmpty())
    }

    @Test
    fun invokeFunctionPassesEveryKindAndSkipsNull() {
        // Reports each argument as its typeof plus its JSON, or calls a function argument with 5,
        // which makes the order and the type of every converted parameter visible in one string.
        eval(
            """function describe() {
                var out = [];
                for (var i = 0; i < arguments.length; i++) {
                    var a = arguments[i];
                    out.push(typeof a === 'function' ? 'fn:' + a(5) : typeof a + ':' + JSON.stringify(a));
                }
                return out.join(' ');
            }"""
        )
        val array = eval("[1, 2]")
        // Nine parameters but eight results are expected: JsNull is not passed at all, JsUndefined
        // arrives as undefined, the callback gives 5 * 2 = 10, and the null inside the JSON object
        // is kept.
        val params = listOf(
            JsValue.JsInt(1), JsValue.JsDouble(1.5), JsValue.JsBool(true), "s".toJsString(),
            Json.parseToJsonElement("""{"k":[1,null]}""").jsonObject.toJsObject(), JsValue.JsNull,
            JsValue.JsUndefined, JsValue.JsFunction(JavaCallback { _, args -> args.getInteger(0) * 2 }), array
        )
        val before = handles()
        val described = runtime.invokeFunction("describe", params)
        // Calling a function the script never defined gives JsUndefined instead of throwing.
        assertEquals(JsValue.JsUndefined, runtime.invokeFunction("missing", params))
        // Covers both calls, including the one that found no function.
        assertEquals(before, handles())
        assertEquals(
            """number:1 number:1.5 boolean:true string:"s" object:{"k":[1,null]} undefined:undefined fn:10 object:[1,2]""",
            (described as JsValue.JsString).content
        )
    }

    @Test
    fun failuresReachResultListenerAndGiveUndefined() {
        assertEquals(JsValue.JsUndefined, eval("throw new Error('boom')"))
        // A syntax error is reported as an ErrorReport just as a thrown Error is.
        assertEquals(JsValue.JsUndefined, eval("var = ;"))
        assertEquals(2, failures.size)
        assertTrue(failures.all { it is ScriptFailure.ErrorReport })
        // This failure gives JsUndefined without reaching the listener, so the count stays at 2.
        assertEquals(JsValue.JsUndefined, eval("1 = 2"))
        assertEquals(2, failures.size)
        // With the executor stopped the evaluation cannot run, and the rejection is reported as a
        // WrappedFailure.
        runtime.executor.shutdown()
        assertEquals(JsValue.JsUndefined, eval("1"))
        assertTrue(failures.last() is ScriptFailure.WrappedFailure)
    }

    @Test
    fun timeoutGivesMessageFailure() {
        // A separate runtime with limit 1, reporting into the same failures list.
        val slow = JsRuntime(1)
        slow.resultListener = { failures.add(it) }
        assertEquals(JsValue.JsUndefined, slow.evaluateScript("while (true) {}"))
        // Stops the endless loop so that the executor's thread can finish once it is shut down.
        slow.underlying.terminateExecution()
        slow.executor.shutdown()
        assertTrue(failures.single() is ScriptFailure.MessageFailure)
    }

    @Test
    fun loadBundleRunsTheScriptOrReportsAReadFailure() {
        // The callback receives null when the bundle ran and Terminated when it could not be read.
        val outcomes = mutableListOf<ScriptFailure.Terminated?>()
        runtime.loadBundle("function twice(x) { return 2 * x; }".byteInputStream()) { outcomes.add(it) }
        assertEquals(8, (runtime.invokeFunction("twice", listOf(JsValue.JsInt(4))) as JsValue.JsInt).content)
        // A stream that fails on the first read.
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("unreadable")
        }
        runtime.loadBundle(broken) { outcomes.add(it) }
        assertEquals(listOf(null, ScriptFailure.Terminated), outcomes)
        // A read failure goes only to the loadBundle callback, not to resultListener.
        assertTrue(failures.isEmpty())
    }

    @Test
    fun scriptsReachGlobalsAndRegisteredClasses() {
        runtime.setGlobal("counter", Counter(1))
        runtime.setGlobal("greeting", "hi")
        // The class name comes second here, the reverse of setGlobal.
        runtime.registerClass(Counter::class, "Counter")
        assertEquals(3, (eval("counter.add(2)") as JsValue.JsInt).content)
        assertEquals("hi", (eval("greeting") as JsValue.JsString).content)
        // The new instance starts at 2, so add(3) gives 5, separate from the global counter that
        // add(2) moved from 1 to 3.
        assertEquals(5, (eval("new Counter(2).add(3)") as JsValue.JsInt).content)
        assertTrue(failures.isEmpty())
    }

    @Test
    fun consolePrintsFirstArgumentOrAll() {
        val before = handles()
        val out = ByteArrayOutputStream()
        val original = System.out
        // Console output goes to System.out, so it is captured in a buffer and the original stream
        // is restored in finally even when evaluation throws.
        System.setOut(PrintStream(out, true))
        try {
            eval("console.log({a: 'x', b: [1, 2]}, 'dropped'); console.err('a', 1)")
        } finally {
            System.setOut(original)
        }
        assertEquals(before, handles())
        // log prints only its first argument, as a map {a:x, b:[1, 2]}, while err prints every
        // argument as a list; dropLast(1) removes the empty string after the final newline.
        assertEquals(listOf("[JSConsole.I] - {a:x, b:[1, 2]}", "[JSConsole.E] - [a, 1]"), out.toString().lines().dropLast(1))
    }
}
