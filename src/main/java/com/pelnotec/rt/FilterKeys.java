/*
 * Checks whether a string can serve as a flow key name by matching the whole string against one
 * precompiled pattern.
 */
package com.pelnotec.rt;

import java.util.regex.Pattern;

/**
 * Names that may be used as flow keys in keys, values and filters: the field names the decoders
 * write, and rtflow attribute names (letters, digits, '_' and '-'), with an optional ".N" for the N-th
 * inner header.
 */
public final class FilterKeys {

    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_\\-]+(\\.[0-9]+)?");

    private FilterKeys() {
    }

    public static boolean isKey(String key) {
        // null is rejected; "ipttl.1" matches, while "ip ttl" and "ipttl." do not.
        return key != null && KEY.matcher(key).matches();
    }
}
