/*
 * Parses colon-separated key-function expressions into KeyFunction objects and offers a shared
 * lookup of MAC prefix vendors. forKey splits an expression at top-level colons and turns each
 * bracketed argument into its own KeyFunction, bound under a generated name. It picks the subclass
 * from the first argument and wraps it in a BindingKeyFunction when any argument was bound. init
 * builds the vendor table once from a file and publishes it through a volatile field; ouiName
 * reads that field and loads the table on first use.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;
import com.pelnotec.rt.FilterKeys;
import com.pelnotec.rt.Records.MacAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A flow key computed from the keys of a sample. Written as name:arg1:arg2..., for example
 * ipmask:ipsource:24; an argument in brackets is itself a key function, for example
 * ipmask:[coalesce:ipsource:ip6source]:24. Names: attribute, coalesce, extract, ipmask,
 * transform, uri.
 */
public abstract class KeyFunction {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.keyfunction");

    /**
     * Debian's ieee-data package; without the file no vendor names are known.
     */
    static final String OUI_FILE = "/usr/share/ieee-data/oui.txt";

    /**
     * Matches lines of the form "hex pair-hex pair-hex pair (hex) vendor". Captures the three
     * pairs and the vendor name, with trailing spaces dropped by the lazy group.
     */
    private static final Pattern OUI_LINE = Pattern.compile("^([0-9A-Fa-f]{2})-([0-9A-Fa-f]{2})-([0-9A-Fa-f]{2})\\s+\\(hex\\)\\s+(.*?)\\s*$");

    /**
     * Null until init runs. After that it is replaced whole and never changed in place, so a
     * reader sees either no table or a complete one.
     */
    private static volatile Map<String, String> ouiNames;

    public abstract Object evaluate(KeyContext context);

    /**
     * Loads the vendor table of MAC address prefixes.
     */
    public static void init() {
        Map<String, String> names = new HashMap<>();
        Path file = Path.of(OUI_FILE);
        if(Files.isReadable(file)) {
            try(BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line;
                while((line = reader.readLine()) != null) {
                    Matcher m = OUI_LINE.matcher(line);
                    if(m.matches()) {
                        // The key is six lower-case hex digits, so 00-1A-2B gives 001a2b. When a
                        // prefix repeats, the later line's name wins.
                        names.put((m.group(1) + m.group(2) + m.group(3)).toLowerCase(), m.group(4));
                    }
                }
            } catch(IOException e) {
                // After a read error the names read so far are still published below.
                LOG.log(Level.WARNING, "cannot read {0}: {1}", new Object[]{OUI_FILE, e.toString()});
            }
        } else {
            LOG.log(Level.INFO, "{0} not found, no MAC vendor names", OUI_FILE);
        }
        // The table is published even when empty, so a missing file is not looked for again on
        // every ouiName call.
        ouiNames = names;
    }

    /**
     * The vendor the MAC address prefix is assigned to, or null when unknown.
     */
    public static String ouiName(MacAddress mac) {
        if(mac == null) return null;
        Map<String, String> names = ouiNames;
        if(names == null) {
            // Loads the table on first use. Two threads arriving together may both load it, but
            // each stores a complete map.
            init();
            names = ouiNames;
        }
        // toString gives 12 lower case hex digits; the first six are the prefix.
        return names.get(mac.toString().substring(0, 6));
    }

    protected static boolean isValidKey(String key) {
        // Accepts ordinary filter keys and the generated names under which forKey binds inner
        // functions.
        return FilterKeys.isKey(key) || (key != null && key.startsWith(BindingKeyFunction.FUNCTION_TAG));
    }

    /**
     * The key function a key names, or null for a plain key (no ':' and no brackets).
     *
     * @throws ParseException for an unknown function name or bad arguments
     */
    public static KeyFunction forKey(String key) throws ParseException {
        // Plain keys are not functions. This includes empty text and a bare name such as ipmask.
        if(key == null || (key.indexOf(':') == -1 && key.indexOf('[') == -1)) return null;
        // A fully bracketed key is unwrapped and parsed as its inside. For example, [ipsource]
        // gives null.
        if(key.startsWith("[") && key.endsWith("]")) return forKey(key.substring(1, key.length() - 1));
        Map<String, KeyFunction> functions = new HashMap<>();
        List<String> args = new ArrayList<>();
        int depth = 0;
        StringBuilder arg = new StringBuilder();
        // The loop runs one position past the end and treats it as ':', so the last argument is
        // flushed like the others.
        for(int i = 0; i <= key.length(); i++) {
            char c = i < key.length() ? key.charAt(i) : ':';
            // Depth counts open brackets so that colons inside a bracketed argument do not split
            // it. The brackets stay in the argument text until the split.
            if(c == '[') depth++;
            // A ']' with no open '[' fails at its own index.
            if(c == ']' && --depth < 0) throw new ParseException("unexpected ] in " + key, i);
            if(c == ':' && depth == 0) {
                String a = arg.toString();
                if(a.startsWith("[") && a.endsWith("]")) {
                    // A bracketed argument is bound under a generated name that the outer
                    // function reads like a key.
                    KeyFunction inner = forKey(a.substring(1, a.length() - 1));
                    if(inner != null) {
                        // Names are numbered by the map size, unique within this level. For
                        // example, ipmask:[coalesce:ipsource:ip6source]:24 gives the args ipmask,
                        // the tag followed by 0, and 24, with coalesce bound under the second.
                        a = BindingKeyFunction.FUNCTION_TAG + functions.size();
                        functions.put(a, inner);
                    } else {
                        // A bracketed plain key just loses its brackets, so [ipsource] becomes
                        // ipsource.
                        a = a.substring(1, a.length() - 1);
                    }
                }
                args.add(a);
                arg.setLength(0);
            } else {
                arg.append(c);
            }
        }
        // An unclosed '[' is reported at the end of the text.
        if(depth != 0) throw new ParseException("missing ] in " + key, key.length());
        KeyFunction function;
        // The first argument selects the subclass, which receives the whole list with the name
        // included.
        switch(args.get(0)) {
            case "attribute":
                function = new AttributeKeyFunction(args);
                break;
            case "coalesce":
                function = new CoalesceKeyFunction(args);
                break;
            case "extract":
                function = new ExtractKeyFunction(args);
                break;
            case "ipmask":
                function = new IpMaskKeyFunction(args);
                break;
            case "transform":
                function = new TransformKeyFunction(args);
                break;
            case "uri":
                function = new UriKeyFunction(args);
                break;
            default:
                throw new ParseException("unknown function " + args.get(0), 0);
        }
        // Only a function that has bound inner functions gets the binding wrapper.
        return functions.isEmpty() ? function : new BindingKeyFunction(function, functions);
    }
}
