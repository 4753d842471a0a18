/*
 * Reads the key's value and, when it is a Records.AgentId, resolves it against named address
 * groups tried in order. The first group that returns a non-null value wins. Other value types,
 * unknown group names and unmatched addresses all fall through, giving null when nothing matches.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;
import com.pelnotec.rt.Records;

import java.text.ParseException;
import java.util.List;

/**
 * Address group lookup function.
 */
final class ExtractKeyFunction extends KeyFunction {

    final String key;
    final String[] names;

    ExtractKeyFunction(List<String> keyArgs) throws ParseException {
        int nargs = keyArgs.size();
        if (nargs < 3) {
            throw new ParseException(keyArgs.get(0) + " requires at least 2 arguments", 0);
        }
        key = keyArgs.get(1);
        if (!isValidKey(key)) {
            throw new ParseException(keyArgs.get(0) + " bad key, " + key, 0);
        }

        // Group names are stored unchecked and are looked up at each evaluation, and a name with
        // no group is skipped there.
        names = new String[nargs - 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = keyArgs.get(i + 2);
        }
    }

    @Override
    public Object evaluate(KeyContext context) {
        Object obj = context.getObject(key);

        // instanceof is also false for null, so a missing key yields null.
        if (!(obj instanceof Records.AgentId)) {
            return null;
        }
        Records.AgentId address = (Records.AgentId) obj;

        for (String name : names) {
            Records.AddressGroup group = Records.AddressGroup.get(name);
            if (group != null) {
                String value = group.lookup(address);
                if (value != null) {
                    return value;
                }
            }
        }

        return null;
    }
}
