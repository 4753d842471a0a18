/*
 * Returns the first non-null value from a fixed list of keys, which are looked up in order through
 * the context.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;

import java.text.ParseException;
import java.util.List;

/**
 * Key list key function. Evaluates list of keys returning first
 * non-null value, returns null if all values are null.
 */
final class CoalesceKeyFunction extends KeyFunction {

    final String[] keys;

    /**
     * Every argument after the function name is a key checked with isValidKey at parse time, and
     * at least one key is required.
     */
    CoalesceKeyFunction(List<String> keyArgs) throws ParseException {
        int nargs = keyArgs.size();
        if (nargs < 2) {
            throw new ParseException(keyArgs.get(0) + " requires at least 1 argument", 0);
        }
        keys = new String[nargs - 1];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keyArgs.get(i + 1);
            if (!isValidKey(keys[i])) {
                throw new ParseException(keyArgs.get(0) + " bad key, " + keys[i], 0);
            }
        }
    }

    @Override
    public Object evaluate(KeyContext context) {
        // Order decides the result: with keys a and b, where a is null and b is set, b's value is
        // returned, and if all keys are null the result is null.
        for (String k : keys) {
            Object object = context.getObject(k);
            if (object != null) {
                return object;
            }
        }
        return null;
    }
}
