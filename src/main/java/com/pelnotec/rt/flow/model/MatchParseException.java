/*
 * Flow rule exception for failures when parsing or building matches.
 */
package com.pelnotec.rt.flow.model;

public class MatchParseException extends FlowRuleException {

    public MatchParseException(String functionName, String message) {
        super(functionName, message);
    }
}
