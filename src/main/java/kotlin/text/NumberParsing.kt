package kotlin.text

/**
 * Parses the string as an unsigned byte number and returns the result.
 *
 * Fails through [numberFormatError] if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toUByte(): UByte {
    // numberFormatError must not return, since no value is returned after it; every string the
    // OrNull variant rejects fails here.
    val res = toUByteOrNull()
    if (res != null) return res
    numberFormatError(this)
}

/**
 * Parses the string as an unsigned byte number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toUByteOrNull(): UByte? = toUByteOrNull(10)

/**
 * Parses the string as an unsigned byte number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 *
 * @param [radix] radix to parse in, checked with [checkRadix].
 */
@ExperimentalUnsignedTypes
public fun String.toUByteOrNull(radix: Int): UByte? {
    // Parses in the full UInt range and then narrows, so sign and overflow rules match
    // toUIntOrNull.
    val res = toUIntOrNull(radix)
    return if (res != null) {
        val intValue = res.toInt()
        val uByteValue = intValue.toUByte()
        // The round trip rejects values above 255. "300" gives 300, toUByte() keeps 44, and 44 !=
        // 300 gives null. Values above Int.MAX_VALUE turn negative in toInt() and fail the same
        // way.
        if (intValue == uByteValue.toInt()) uByteValue else null
    } else {
        null
    }
}

/**
 * Parses the string as an unsigned integer number and returns the result.
 *
 * Fails through [numberFormatError] if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toUInt(): UInt {
    val res = toUIntOrNull()
    if (res != null) return res
    numberFormatError(this)
}

/**
 * Parses the string as an unsigned integer number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toUIntOrNull(): UInt? = toUIntOrNull(10)

/**
 * Parses the string as an unsigned integer number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 *
 * @param [radix] radix to parse in, checked with [checkRadix].
 */
@ExperimentalUnsignedTypes
public fun String.toUIntOrNull(radix: Int): UInt? {
    checkRadix(radix)
    val length = length
    if (length == 0) return null

    var index = 0
    val firstChar = this[0]
    // Both '+' and '-' sort below '0'. Only '+' is accepted, so any negative input, a lone "+" and
    // "" give null.
    if (firstChar < '0') { // Possible leading "+" or "-"
        if (length == 1) return null
        if (firstChar != '+') return null

        index = 1
    }

    // Start with the limit for radix 36 and refine it to the actual radix once it is exceeded
    val limitForMaxRadix = UInt.MAX_VALUE / 36u

    // UInt.MAX_VALUE / 36 is the smallest limit over all radixes, so the first check is safe for
    // any radix. For radix 10 it is first 119304647 and is refined once to 429496729.
    var limit = limitForMaxRadix
    var result = 0u
    while (index < length) {
        val digit = digitOf(this[index], radix)
        // A negative digit marks a character that is not a digit in this radix.
        if (digit < 0) return null
        if (result > limit) {
            // The limit is already refined to this radix, so result * radix would overflow.
            if (limit != limitForMaxRadix) return null
            limit = UInt.MAX_VALUE / radix.toUInt()
            if (result > limit) return null
        }
        result *= radix.toUInt()
        val beforeAdding = result
        result += digit.toUInt()
        // The multiply cannot overflow here, but adding the digit can wrap. In radix 10,
        // 4294967290 + 6 wraps below 4294967290, so "4294967296" gives null.
        if (result < beforeAdding) return null
        index++
    }
    return result
}

/**
 * Parses the string as an unsigned long number and returns the result.
 *
 * Fails through [numberFormatError] if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toULong(): ULong {
    val res = toULongOrNull()
    if (res != null) return res
    numberFormatError(this)
}

/**
 * Parses the string as an unsigned long number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toULongOrNull(): ULong? = toULongOrNull(10)

/**
 * Parses the string as an unsigned long number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 *
 * @param [radix] radix to parse in, checked with [checkRadix].
 */
@ExperimentalUnsignedTypes
public fun String.toULongOrNull(radix: Int): ULong? {
    checkRadix(radix)
    val length = length
    if (length == 0) return null

    var index = 0
    val firstChar = this[0]
    // Same sign rules as toUIntOrNull: only a leading '+' is accepted.
    if (firstChar < '0') { // Possible leading "+"
        if (length == 1) return null
        if (firstChar != '+') return null

        index = 1
    }

    // Start with the limit for radix 36 and refine it to the actual radix once it is exceeded
    val limitForMaxRadix = ULong.MAX_VALUE / 36uL

    // Same scheme as toUIntOrNull, with ULong.MAX_VALUE / 36 refined once to ULong.MAX_VALUE /
    // radix.
    var limit = limitForMaxRadix
    var result = 0uL
    while (index < length) {
        val digit = digitOf(this[index], radix)
        if (digit < 0) return null
        if (result > limit) {
            if (limit != limitForMaxRadix) return null
            limit = ULong.MAX_VALUE / radix.toULong()
            if (result > limit) return null
        }
        result *= radix.toULong()
        val beforeAdding = result
        result += digit.toULong()
        // A wrap-around from adding the last digit shows up as a result smaller than before.
        if (result < beforeAdding) return null
        index++
    }
    return result
}

/**
 * Parses the string as an unsigned short number and returns the result.
 *
 * Fails through [numberFormatError] if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toUShort(): UShort {
    val res = toUShortOrNull()
    if (res != null) return res
    numberFormatError(this)
}

/**
 * Parses the string as an unsigned short number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 */
@ExperimentalUnsignedTypes
public fun String.toUShortOrNull(): UShort? = toUShortOrNull(10)

/**
 * Parses the string as an unsigned short number and returns the result,
 * or `null` if the string is not a valid representation of a number.
 *
 * @param [radix] radix to parse in, checked with [checkRadix].
 */
@ExperimentalUnsignedTypes
public fun String.toUShortOrNull(radix: Int): UShort? {
    val res = toUIntOrNull(radix)
    return if (res != null) {
        val intValue = res.toInt()
        val uShortValue = intValue.toUShort()
        // Rejects values above 65535. "70000" narrows to 4464, which differs, so the result is
        // null.
        if (intValue == uShortValue.toInt()) uShortValue else null
    } else {
        null
    }
}
