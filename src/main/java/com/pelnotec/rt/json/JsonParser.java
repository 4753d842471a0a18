/*
 * Turns a whole JSON document from a Reader into Rhino value objects. It enters a Rhino Context
 * for the call and always leaves it again.
 */
package com.pelnotec.rt.json;

import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Context;

/**
 * Reads JSON text with Rhino's JSON parser. Objects come back as maps (Rhino's NativeObject),
 * arrays as lists (NativeArray), strings as String and numbers as Number.
 */
public final class JsonParser {

    private JsonParser() { }

    public static Object parse(Reader reader) throws IOException {
        // The whole reader is drained into memory in 4096-char chunks before parsing. This method
        // leaves the reader open for the caller to close.
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        // Context.enter binds a context to the current thread, so the finally block's Context.exit
        // must run on every path.
        Context cx = Context.enter();
        try {
            return new org.mozilla.javascript.json.JsonParser(cx, cx.initSafeStandardObjects()).parseValue(sb.toString());
        } catch (org.mozilla.javascript.json.JsonParser.ParseException e) {
            // Rhino's syntax error is rewrapped so callers handle a single IOException for both
            // read and parse failures.
            throw new IOException(e.getMessage(), e);
        } finally {
            Context.exit();
        }
    }
}
