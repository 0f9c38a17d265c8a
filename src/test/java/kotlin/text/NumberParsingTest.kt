/*
 * Tests the unsigned parsers of kotlin.text on ranges, signs and radixes. The tests sit in the
 * kotlin.text package, the package of the internal parsing helpers. Each case checks both a value
 * that must parse and the nearest one that must fail.
 */
package kotlin.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NumberParsingTest {
    @Test
    fun eachTypeTakesItsMaximumAndRejectsOnePast() {
        // Each maximum parses, and one more gives null instead of wrapping around.
        assertEquals(UByte.MAX_VALUE, "255".toUByteOrNull())
        assertNull("256".toUByteOrNull())
        assertEquals(UShort.MAX_VALUE, "65535".toUShortOrNull())
        assertNull("65536".toUShortOrNull())
        assertEquals(UInt.MAX_VALUE, "4294967295".toUIntOrNull())
        assertNull("4294967296".toUIntOrNull())
        assertEquals(ULong.MAX_VALUE, "18446744073709551615".toULongOrNull())
        assertNull("18446744073709551616".toULongOrNull())
    }

    @Test
    fun onlyAPlusSignIsAccepted() {
        // A leading plus sign is accepted.
        assertEquals(7u, "+7".toUIntOrNull())
        assertEquals(7uL, "+7".toULongOrNull())
        // A minus sign, a bare "+", empty input and a trailing non-digit all give null.
        for (input in listOf("-1", "+", "", "1a")) {
            assertNull(input.toUIntOrNull(), input)
            assertNull(input.toULongOrNull(), input)
        }
    }

    @Test
    fun radixIsUsedAndChecked() {
        // "ff" in radix 16 is 15 * 16 + 15 = 255, which fits even a UByte.
        assertEquals(255.toUByte(), "ff".toUByteOrNull(16))
        assertEquals(255.toUShort(), "ff".toUShortOrNull(16))
        assertEquals(255u, "ff".toUIntOrNull(16))
        assertEquals(255uL, "ff".toULongOrNull(16))
        // 'g' has no digit value in radix 16, so the result is null.
        assertNull("g".toUIntOrNull(16))
        // An out-of-range radix throws even from the null-returning forms.
        assertThrows<IllegalArgumentException> { "1".toUIntOrNull(37) }
        assertThrows<IllegalArgumentException> { "1".toULongOrNull(1) }
    }

    @Test
    fun throwingFormsParseOrThrow() {
        // Each value is above the signed maximum of the same width (127, 32767, 2147483647,
        // 9223372036854775807), so parsing has to use the unsigned range.
        assertEquals(200.toUByte(), "200".toUByte())
        assertEquals(60000.toUShort(), "60000".toUShort())
        assertEquals(3000000000u, "3000000000".toUInt())
        assertEquals(10000000000000000000uL, "10000000000000000000".toULong())
        // Where the OrNull forms give null, these throw NumberFormatException.
        assertThrows<NumberFormatException> { "256".toUByte() }
        assertThrows<NumberFormatException> { "-1".toUShort() }
        assertThrows<NumberFormatException> { "".toUInt() }
        assertThrows<NumberFormatException> { "x".toULong() }
    }
}
