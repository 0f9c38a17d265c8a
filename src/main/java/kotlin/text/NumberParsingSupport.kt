/*
 * Provides the helpers that number parsing shares: one error type for bad input, radix validation
 * and a per-character digit lookup.
 */
package kotlin.text

/**
 * Throws NumberFormatException naming the input that could not be parsed.
 */
internal fun numberFormatError(input: String): Nothing =
    throw NumberFormatException("Invalid number format: '$input'")

/**
 * Returns the radix when it is in 2..36, and throws IllegalArgumentException otherwise.
 */
internal fun checkRadix(radix: Int): Int {
    // Character gives 2..36 here, so radix 37 or 1 throws even from the parsers that otherwise
    // return null on bad input.
    if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
        throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
    }
    return radix
}

/**
 * Returns the digit value of the character in the radix, or -1 when it is not a digit there.
 */
internal fun digitOf(char: Char, radix: Int): Int = Character.digit(char.code, radix)
