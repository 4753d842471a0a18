/*
 * Flow rule exception for failures when parsing action text.
 */
package com.pelnotec.rt.flow.model;

public class ActionParseException extends FlowRuleException {

	public ActionParseException(String functionName, String message) {
		super(functionName, message);
	}    
}
