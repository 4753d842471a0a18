package com.pelnotec.rt.flow.actions;

import com.pelnotec.rt.flow.model.FlowDefinition;
import com.pelnotec.rt.flow.model.FlowRule;
import com.pelnotec.rt.flow.model.FlowRuleException;
import com.pelnotec.rt.flow.model.MatchField;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.openflow.protocol.openflow_1_3.OFMatch;
import org.openflow.protocol.openflow_1_3.OFOXMFieldType;
import org.openflow.protocol.openflow_1_3.instruction.OFInstruction;

/**
 * Represents an OpenFlow 1.3 rule that can be added to a flow table.
 * This includes the match specification, instructions, priority, and timeouts.
 * If no table is given, the first compatible table is selected.
 *
 */
public class OF13FlowRule extends FlowRule {
    /** Fields given explicitly and not implied as prerequisites */
    private Set<OFOXMFieldType> explicitFields = EnumSet.noneOf(OFOXMFieldType.class);
    /** All fields in the match, including prerequisites */
    private Set<OFOXMFieldType> matchFields = EnumSet.noneOf(OFOXMFieldType.class);
    /**
     * Fields matched with a prefix mask.
     */
    private Set<OFOXMFieldType> maskedFields = EnumSet.noneOf(OFOXMFieldType.class);
    private OFMatch match;
    private Instructions instructionSet;
    private short tableId;

    public OF13FlowRule(FlowDefinition entry, LinkedHashMap<Integer,TableFeatures> tables) throws FlowRuleException {
        super(entry);
        // Fills explicitFields, matchFields and maskedFields; findTable runs after this and the
        // instruction set exist, since it hands this whole rule to each table.
        match = MatchBuilder.build(MatchField.parse(entry.getMatch()),
                explicitFields, matchFields, maskedFields);
        // Build the list of instructions to be included on installation
        instructionSet = ActionParser.parse(entry.getActions());
        tableId = entry.getTable();
        // Tables are tried in the map's insertion order and the first compatible one wins; an
        // empty map always ends in an exception.
        if (tableId == -1) tableId = findTable(tables);
    }
    
    /**
     * Get the set of all fields for which a masked match was requested.
     */
    public Set<OFOXMFieldType> getMaskedFields() {
        // Returns the live set, as do getExplicitFields and getMatchFields.
        return maskedFields;
    }

    /** Get the set of all fields that were explicitly configured on this rule.
     * @return the set of fields that were provided
     */
    public Set<OFOXMFieldType> getExplicitFields() {
        return explicitFields;
    }

    /** Get the set of all fields that were configured for this rule.
     * This is a superset of getExplicitFields() and includes fields needed
     * by prerequisites.
     * @return the set of fields that are used
     */
    public Set<OFOXMFieldType> getMatchFields() {
        return matchFields;
    }

    /**
     * Get the OpenFlow 1.3 match object built for this rule.
     *
     * @return an OFMatch that can be sent to a switch
     */
    public final OFMatch getMatch() {
        return match;
    }

    /**
     * Build and return the list of OpenFlow instructions so that the rule can be
     * installed.
     *
     * @return a list of OpenFlow 1.3 instructions
     */
    public final List<OFInstruction> getInstructions() {
        // A new list is built on each call.
        return instructionSet.toInstructions();
    }

    /**
     * Return the instruction set for this rule.
     *
     * @return the instruction set for this rule
     */
    final Instructions getInstructionSet() {
        return instructionSet;
    }

    private short findTable(LinkedHashMap<Integer,TableFeatures> tables) throws FlowRuleException {
        for (TableFeatures table : tables.values()) {
            if (table.matches(this)) {
                return table.getTableId();
            }
        }

        // No compatible table makes construction of the rule fail.
        throw new FlowRuleException("Rule.findTable", "No table found for rule");
    }

    public short getTableId() {
        return tableId;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("OF1.3 rule ");
        appendTo(sb);
        sb.append(", table ID = ").append(tableId)
        .append(", match = ").append(match)
        .append(", instructions = ").append(instructionSet).append('}');
        return sb.toString();
    }
}
