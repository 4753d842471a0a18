/*
 * Holds one setting for the JSON written in HTTP responses: the indent width. It is read from the
 * program's properties once, when the class is first used.
 */
package com.pelnotec.rt.json;

import com.pelnotec.rt.Main;

import java.util.logging.Logger;

/**
 * Settings for the JSON text the program writes in answer to HTTP requests.
 */
public final class JsonOptions {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.json");

    /**
     * Spaces per indent level of a JSON response (property http.json.indent). Zero or less gives
     * compact JSON.
     */
    public static final int INDENT = Main.getIntProperty("http.json.indent", 0, LOG);

    /**
     * Never instantiated; only the static field is used.
     */
    private JsonOptions() { }
}
