/*
 * Checks metric names and data source names against whole-string patterns; both checks return
 * false on null.
 */
package com.pelnotec.rt;

import java.util.regex.Pattern;

/**
 * Names of metrics, flows, thresholds and rt attributes, and of data sources. Queries write
 * "[aggregation:][dataSource.]name" and list several with ',' or ';', so a name may hold none of
 * ". , ; :" and a data source (which may hold dots, e.g. "2.1") none of ", ; :"; neither may be
 * empty or hold spaces or control characters.
 */
final class MetricNameValidator {

    /**
     * Letters, digits, underscore and hyphen only, so "bytes_in" passes and "if.in" fails.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_\\-]+");
    /**
     * Any run of characters except whitespace, control characters, comma, semicolon and colon;
     * "2.1" passes and "2:1" fails.
     */
    private static final Pattern DATASOURCE = Pattern.compile("[^\\s\\p{Cntrl},;:]+");

    private MetricNameValidator() {}

    static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    static boolean isValidDatasource(String name) {
        return name != null && DATASOURCE.matcher(name).matches();
    }
}
