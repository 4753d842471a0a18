/*
 * Represents an OpenFlow 1.0 flow rule built eagerly from a FlowDefinition. The constructor
 * refuses a definition that names a table, then converts the match text through MatchField and
 * MatchParser and the action strings through ActionParser. A constructed rule therefore already
 * holds its match and actions, and the getters return those stored objects directly.
 */
package com.pelnotec.rt.openflow10;

import com.pelnotec.rt.flow.model.FlowDefinition;
import com.pelnotec.rt.flow.model.FlowRule;
import com.pelnotec.rt.flow.model.FlowRuleException;
import com.pelnotec.rt.flow.model.MatchField;

import java.util.List;

import org.openflow.protocol.OFMatch;
import org.openflow.protocol.action.OFAction;

/**
 * OpenFlow 1.0 Flow Rule
 *
 */
public class OF10FlowRule extends FlowRule {
    private OFMatch match;
    private List<OFAction> actions;
        
    /**
     * Create new flow rule
     * 
     * @param definition OF1.0 flow definition
     * @throws FlowRuleException 
     */
    public OF10FlowRule(FlowDefinition definition) throws FlowRuleException {
        super(definition);
        // -1 is the only accepted table value; any other value is refused, since the rule carries
        // no table.
        if ( definition.getTable() != -1 )
            throw new FlowRuleException("Rule.Rule", "Cannot specify table for OF1.0 switch");
        // The match is built before the actions, so a bad match is reported even when the actions
        // are also invalid.
        match = MatchParser.createMatch(MatchField.parse(definition.getMatch()));
        actions = ActionParser.parseActions(definition.getActions());
    }

    public final OFMatch getMatch() { return this.match; }

    public final List<OFAction> getActions() { return this.actions; }
        
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("OF1.0 rule ");
        // appendTo writes the base rule's description; the closing brace appended below ends the
        // text.
        appendTo(sb);
        sb.append(", match = ").append(match)
        .append(", actions = ").append(actions)
        .append('}');
        return sb.toString();
    }

}
