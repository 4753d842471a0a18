/*
 * Maps the key's string value through a list of named MapRegistry tables tried in order and
 * returns the first non-null mapping. A null input, unknown table names and unmapped values fall
 * through, giving null when no table maps the value.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;
import com.pelnotec.rt.MapRegistry;

import java.text.ParseException;
import java.util.List;

/**
 * Value transformation function.
 */
final class TransformKeyFunction extends KeyFunction {

    final String key;
    final String[] names;

    /**
     * keyArgs[1] is the key, and every later argument is a table name, stored unchecked and
     * resolved by MapRegistry.get at evaluation rather than at parse time.
     */
    TransformKeyFunction(List<String> keyArgs) throws ParseException {
        int nargs = keyArgs.size();
        if (nargs < 3) {
            throw new ParseException(keyArgs.get(0) + " requires at least 2 arguments", 0);
        }
        key = keyArgs.get(1);
        if (!isValidKey(key)) {
            throw new ParseException(keyArgs.get(0) + " bad key, " + key, 0);
        }

        names = new String[nargs - 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = keyArgs.get(i + 2);
        }
    }

    @Override
    public Object evaluate(KeyContext context) {
        String val = context.getString(key);

        if (val == null) {
            return null;
        }
        for (String name : names) {
            MapRegistry reg = MapRegistry.get(name);
            // With names x and y, where x has no entry for the value, y's mapping is returned.
            if (reg != null) {
                String mval = reg.map(val);
                if (mval != null) {
                    return mval;
                }
            }
        }

        return null;
    }

}
