package com.pelnotec.rt.flow.actions;

import com.pelnotec.rt.controller.util.TableIdConverter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.openflow.protocol.openflow_1_3.OFOXMFieldType;
import org.openflow.protocol.openflow_1_3.action.OFAction;
import org.openflow.protocol.openflow_1_3.action.OFActionSetField;
import org.openflow.protocol.openflow_1_3.action.OFActionType;
import org.openflow.protocol.openflow_1_3.instruction.OFInstruction;
import org.openflow.protocol.openflow_1_3.instruction.OFInstructionApplyActions;
import org.openflow.protocol.openflow_1_3.instruction.OFInstructionGotoTable;
import org.openflow.protocol.openflow_1_3.instruction.OFInstructionType;

/**
 * Collects a list of OpenFlow actions to be included in the "apply" instruction,
 * and an optional "Goto-Table" instruction.
 *
 * This class also keeps track of the action and field types used, for
 * flow table compatibility.
 */
public class Instructions {
    /** List of instruction types from this instruction set. */
    private Set<OFInstructionType> instructionTypes = null;
    /** The actions to be included in the ApplyActions instruction. */
    private List<OFAction> actions = new ArrayList<OFAction>();
    /** List of action types from the list of actions, for table compatibility tests. */
    private Set<OFActionType> actionTypes = EnumSet.noneOf(OFActionType.class);
    /** List of field types from the list of actions, for table compatibility tests. */
    private Set<OFOXMFieldType> fieldTypes = EnumSet.noneOf(OFOXMFieldType.class);
    /** The id of the table to send the packet to, or -1 if there is no GotoTable instruction. */
    private short gotoTableId = -1;

    /**
     * Add a "set field" action to this instruction set.
     * @param action new set field action
     */
    final void addSetField(OFActionSetField action) {
        // actions keeps insertion order, which is the order they are applied in.
        actions.add(action);
        actionTypes.add(action.getType());
        // Only set-field actions record a field type; plain actions add to actionTypes alone.
        fieldTypes.add(action.getField().getType());
    }

    /**
     * Add an action to this instruction set.
     * @param action action to add to the set
     */
    final void addAction(OFAction action) {
        actions.add(action);
        actionTypes.add(action.getType());
    }

    /**
     * Set the "GotoTable" instruction for this instruction set.
     * @param tableId table id to send the packet to after applying actions
     */
    final void setGotoTable(short tableId) {
        // -1 means no GotoTable instruction is emitted.
        gotoTableId = tableId;
    }

    /**
     * Build the list of instructions for this instruction set.
     * @return a new list of instructions for this set
     */
    final List<OFInstruction> toInstructions() {
        // Apply-actions comes before goto-table; with no actions and no table the list is empty.
        List<OFInstruction> instructions = new ArrayList<OFInstruction>();
        if (!actions.isEmpty()) {
            instructions.add(new OFInstructionApplyActions(actions));
        }
        if (gotoTableId != -1) {
            instructions.add(new OFInstructionGotoTable(TableIdConverter.convert(gotoTableId)));
        }
        return instructions;
    }

    /**
     * Get the set of instruction types included in this set. Used to check rules against
     * table features for compatibility.
     * @return set of instruction types included
     */
    final Set<OFInstructionType> getInstructionTypes() {
        // Computed once on first call and cached; actions or a goto table added afterwards are not
        // reflected, so call it only after the set is complete.
        if (instructionTypes == null) {
            instructionTypes = EnumSet.noneOf(OFInstructionType.class);
            if (!actions.isEmpty()) {
                instructionTypes.add(OFInstructionType.APPLY_ACTIONS);
            }
            if (gotoTableId != -1) {
                instructionTypes.add(OFInstructionType.GOTO_TABLE);
            }
        }
        return instructionTypes;
    }

    /** Get the set of action types included in this set. */
    final Set<OFActionType> getActionTypes() {
        // Returns the live set, not a copy; the same holds for getFieldTypes.
        return actionTypes;
    }

    /**
     * Get the set of set field types included in this set. Used to check rules against
     * table features for compatibility.
     * @return set of set field types included
     */
    final Set<OFOXMFieldType> getFieldTypes() {
        return fieldTypes;
    }

    /**
     * Dump a description of this instruction set to a string.
     * @return string describing instructions
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Instructions{");
        // An empty part prints nothing, so an empty set shows as "Instructions{}".
        if (!actions.isEmpty()) sb.append(" apply:").append(actions);
        if (gotoTableId != -1) sb.append(" gotoTable: ").append(gotoTableId);
        sb.append('}');
        return sb.toString();
    }
}
