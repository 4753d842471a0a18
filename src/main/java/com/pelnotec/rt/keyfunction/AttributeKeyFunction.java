/*
 * Resolves a context value into a per-agent value. The key's string is used as a name and passed,
 * together with the context's agent, to SflowCounterDecoder. With no attribute, the agent's
 * default value is returned. With an attribute, the current Merger combines the agent's value with
 * that default under the attribute.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;
import com.pelnotec.rt.Records;
import com.pelnotec.rt.Merger;
import com.pelnotec.rt.SflowCounterDecoder;

import java.text.ParseException;
import java.util.List;

/**
 * Value lookup, optionally resolving an attribute through the merger.
 */
final class AttributeKeyFunction extends KeyFunction {

    final String key;
    final String attribute;

    /**
     * keyArgs[0] is the function name, used only in error messages, keyArgs[1] is the key and an
     * optional keyArgs[2] is the attribute, so a two-element list leaves attribute null.
     */
    AttributeKeyFunction(List<String> keyArgs) throws ParseException {
        int nargs = keyArgs.size();
        if (nargs < 2 || nargs > 3) {
            throw new ParseException(keyArgs.get(0) + " requires 1 or 2 argument", 0);
        }
        key = keyArgs.get(1);
        if (!isValidKey(key)) {
            throw new ParseException(keyArgs.get(0) + " bad key, " + key, 0);
        }

        if (nargs == 3) {
            attribute = keyArgs.get(2);
        } else {
            attribute = null;
        }
    }

    @Override
    public Object evaluate(KeyContext context) {
        String name = context.getString(key);
        if (name == null) {
            return null;
        }

        Records.AgentAddress agent = context.getAgent();

        String defaultValue = SflowCounterDecoder.getAgentValueDefault(agent, name);
        if (attribute == null) {
            return defaultValue;
        }

        // When Merger.current() returns null, the attribute form yields null rather than falling
        // back to the default value.
        Merger merger = Merger.current();
        if (merger == null) {
            return null;
        }

        return merger.merge(SflowCounterDecoder.getAgentValue(agent, name), defaultValue, attribute);
    }
}
