/*
 * Checked exception for flow rule handling that keeps a code next to the message.
 */
package com.pelnotec.rt.flow.model;

/**
 * General exception for OpenFlow rule handling.
 *
 */
public class FlowRuleException extends Exception {
    private String code = null;

    public FlowRuleException(String code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return code + ": " + getMessage();
    }
}
