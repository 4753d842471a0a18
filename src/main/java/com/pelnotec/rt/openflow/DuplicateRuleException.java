/*
 * Checked exception for a rule name already present on a datapath; toString prefixes the message
 * with the source.
 */
package com.pelnotec.rt.openflow;

public class DuplicateRuleException extends Exception {

    private String source;
    
    DuplicateRuleException(String source, long datapathId, String ruleName) {
        super("duplicate rule " + ruleName + " on datapath " + AbstractSwitch.formatDatapathId(datapathId));
        this.source = source;
    }
    
    @Override
    public String toString() {
        return source + ": " + getMessage();
    }

}
