/*
 * Checks the V8-to-JSON converters on a bare V8 runtime: reading a V8 array or object drops null,
 * undefined and function values at every depth, while writing JSON to V8 keeps JsonNull as a
 * JavaScript null and sends longs as doubles.
 */
package app.jsbridge

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Value
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class V8JsonConverterTest {
    private lateinit var v8: V8

    @BeforeEach
    fun start() {
        assumeV8()
        v8 = V8.createV8Runtime()
    }

    @AfterEach
    fun stop() {
        // The scripted arrays and objects are never released, so leak reporting is turned off;
        // with it on, releasing the runtime would throw.
        if (::v8.isInitialized) v8.release(false)
    }

    @Test
    fun readingDropsNullAndUndefined() {
        val array = v8.executeArrayScript("[1, null, undefined, 'a', {k: null, u: undefined, n: 2.5, f: function () {}}]")
        // From [1, null, undefined, 'a', {...}] only 1, 'a' and the nested n survive.
        assertEquals("""[1,"a",{"n":2.5}]""", arrayToJson(array).toString())
        val obj = v8.executeObjectScript("({x: null, y: [null, true]})")
        assertEquals("""{"y":[true]}""", objectToJson(obj).toString())
    }

    @Test
    fun writingKeepsJsonNullAndPushesLongsAsDoubles() {
        // 2^53 + 1 = 9007199254740993 has no exact double, so it becomes 9007199254740992, and the
        // test expects exactly that rounding.
        val big = (1L shl 53) + 1
        val array = v8.jsonArrayToV8(JsonArray(listOf(JsonNull, JsonPrimitive(big))))
        // Unlike reading, writing does not drop null.
        assertEquals(V8Value.NULL, array.getType(0))
        assertEquals(big.toDouble(), array.getDouble(1))
        val obj = v8.jsonObjectToV8(JsonObject(mapOf("k" to JsonNull, "n" to JsonPrimitive(big))))
        assertEquals(V8Value.NULL, obj.getType("k"))
        assertEquals(big.toDouble(), obj.getDouble("n"))
    }
}
