/*
 * Parses unsigned integers of a given bit width from rule text and prints field values back as
 * unsigned hex. A number that cannot be read and a number that is out of range both end as
 * AddressFormatException.
 */
package com.pelnotec.rt.flow.util;

/**
 * Numbers in rule text: decimal, hex (0x...) or octal (0...), unsigned and no wider than the
 * field.
 */
public class NumberParser {

    public static long parseNumber(String text, int bits) throws AddressFormatException {
        long value;
        try {
            // Long.decode takes a leading 0x, 0X or # as hex, a leading 0 as octal and an optional
            // sign, so "010" gives 8; trim drops surrounding spaces first.
            value = Long.decode(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            // Null text and digits beyond the long range end up here too.
            throw new AddressFormatException("illegal number: " + text);
        }
        // A sign gets past decode, so negatives are rejected here. With bits 8, "0x1ff" (511)
        // fails because 511 >= 256. At 64 bits the shift is skipped and any non-negative long
        // passes.
        if (value < 0 || (bits < 64 && value >= (1L << bits)))
            throw new AddressFormatException("number " + text + " does not fit in " + bits + " bits");
        return value;
    }

    /**
     * A parsed field value as text, numbers in unsigned hex.
     */
    public static String format(Object value) {
        // Masking keeps a negative byte or short unsigned, so (byte) -1 prints as 0xff.
        if (value instanceof Byte) return String.format("0x%x", (Byte) value & 0xff);
        if (value instanceof Short) return String.format("0x%x", (Short) value & 0xffff);
        // Other numbers go through longValue, so a fraction is truncated and a negative long
        // prints as its 64-bit two's complement.
        if (value instanceof Number) return String.format("0x%x", ((Number) value).longValue());
        return String.valueOf(value);
    }
}
