/*
 * Parses the key's string value as a java.net.URI, normalizes it and returns one part chosen at
 * parse time, defaulting to the whole normalized URI. The constructor maps the optional second
 * argument to a UriPart, and evaluate switches on it. Null, empty or unparsable input gives null,
 * as does a part the URI lacks.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;

/**
 * URI evaluation.
 */
final class UriKeyFunction extends KeyFunction {

    /**
     * Each constant selects one result of evaluate: ISABSOLUTE and ISOPAQUE give a Boolean, PORT
     * gives an Integer and the rest give Strings.
     */
    enum UriPart {

        NORMALIZED,
        SCHEME,
        USER,
        AUTHORITY,
        HOST,
        PORT,
        PATH,
        FILE,
        EXTENSION,
        QUERY,
        FRAGMENT,
        ISABSOLUTE,
        ISOPAQUE;
    }

    final String key;
    final UriPart attribute;

    /**
     * Takes a key plus an optional lowercase part name, and names are matched exactly, so "Host"
     * is rejected as an illegal attribute.
     */
    UriKeyFunction(List<String> keyArgs) throws ParseException {
        int nargs = keyArgs.size();
        if (nargs < 2 || nargs > 3) {
            throw new ParseException(keyArgs.get(0) + " requires 1 arguments", 0);
        }

        key = keyArgs.get(1);
        if (!isValidKey(key)) {
            throw new ParseException(keyArgs.get(0) + " bad key, " + key, 0);
        }

        if (nargs == 3) {
            switch (keyArgs.get(2)) {
                case "normalized":
                    attribute = UriPart.NORMALIZED;
                    break;
                case "scheme":
                    attribute = UriPart.SCHEME;
                    break;
                case "user":
                    attribute = UriPart.USER;
                    break;
                case "authority":
                    attribute = UriPart.AUTHORITY;
                    break;
                case "host":
                    attribute = UriPart.HOST;
                    break;
                case "port":
                    attribute = UriPart.PORT;
                    break;
                case "path":
                    attribute = UriPart.PATH;
                    break;
                case "file":
                    attribute = UriPart.FILE;
                    break;
                case "extension":
                    attribute = UriPart.EXTENSION;
                    break;
                case "query":
                    attribute = UriPart.QUERY;
                    break;
                case "fragment":
                    attribute = UriPart.FRAGMENT;
                    break;
                case "isabsolute":
                    attribute = UriPart.ISABSOLUTE;
                    break;
                case "isopaque":
                    attribute = UriPart.ISOPAQUE;
                    break;
                default:
                    throw new ParseException(keyArgs.get(0) + " illegal attribute " + keyArgs.get(2), 0);
            }
        } else {
            // With only a key, evaluate returns the normalized URI string.
            attribute = UriPart.NORMALIZED;
        }
    }

    @Override
    public Object evaluate(KeyContext context) {
        String name = context.getString(key);
        // Empty strings are rejected before parsing, since URI would accept "" as an empty
        // relative reference.
        if (name == null || name.length() == 0) {
            return null;
        }
        Object object = null;
        try {
            URI u = new URI(name).normalize();
            String path = u.getPath();
            switch (attribute) {
                case NORMALIZED:
                    object = u.toString();
                    break;
                case SCHEME:
                    object = u.getScheme();
                    break;
                case USER:
                    object = u.getUserInfo();
                    break;
                case AUTHORITY:
                    object = u.getAuthority();
                    break;
                case HOST:
                    object = u.getHost();
                    break;
                case PORT: {
                    // getPort returns -1 when no port is present, and that case leaves the result
                    // null instead of -1.
                    int port = u.getPort();
                    if (port != -1) {
                        object = Integer.valueOf(port);
                    }
                }
                break;
                case PATH:
                    object = path;
                    break;
                case FILE:
                    // getPath is null for opaque URIs such as "mailto:a@b", so FILE and EXTENSION
                    // are null for them.
                    if (path != null) {
                        // FILE is the text after the last slash, so path "/dir/report.tar.gz"
                        // gives "report.tar.gz". A slash-free relative path like "a.txt" gives
                        // null, and a path ending in "/" gives "".
                        int index = path.lastIndexOf('/');
                        if (index != -1) {
                            object = path.substring(index + 1);
                        }
                    }
                    break;
                case EXTENSION:
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index != -1) {
                            String file = path.substring(index + 1);
                            // Only the last dot counts, so "report.tar.gz" yields "gz", and a file
                            // name with no dot yields null.
                            index = file.lastIndexOf('.');
                            if (index != -1) {
                                object = file.substring(index + 1);
                            }
                        }
                    }
                    break;
                case QUERY:
                    object = u.getQuery();
                    break;
                case FRAGMENT:
                    object = u.getFragment();
                    break;
                case ISABSOLUTE:
                    // The boolean is autoboxed, so these two parts come back as Boolean objects.
                    object = u.isAbsolute();
                    break;
                case ISOPAQUE:
                    object = u.isOpaque();
                    break;
            }
        } catch (URISyntaxException e) {
            // A malformed string, such as one containing a space, returns null instead of
            // propagating the exception.
            object = null;
        }
        return object;
    }

}
