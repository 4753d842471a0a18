/*
 * Condenses a switch's OpenFlow 1.3 table-features reply for one table into sets of supported
 * action, match-field, instruction and next-table types, then checks rules against them and
 * exports them. The constructor walks every property and adds its types to the set for that
 * property type. Miss sets stay null until a miss property appears; once all properties are read,
 * each one still null is pointed at its regular counterpart. matches decides whether a rule's
 * match fields and apply-action instructions fit this table. toRecord and toString present the
 * same sets, with OXM field types turned into their names.
 */
package com.pelnotec.rt.flow.actions;

import com.pelnotec.rt.controller.util.TableIdConverter;
import com.pelnotec.rt.openflow.SwitchDescription;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openflow.protocol.openflow_1_3.OFOXMField;
import org.openflow.protocol.openflow_1_3.OFOXMFieldType;
import org.openflow.protocol.openflow_1_3.action.OFAction;
import org.openflow.protocol.openflow_1_3.action.OFActionType;
import org.openflow.protocol.openflow_1_3.instruction.OFInstruction;
import org.openflow.protocol.openflow_1_3.instruction.OFInstructionType;
import org.openflow.protocol.openflow_1_3.statistics.OFTableFeatures;
import org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesProperty;
import org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyActions;
import org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyInstructions;
import org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyNextTables;
import org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyOXM;

public class TableFeatures {
    private short tableId;
    private String name;
    /**
     * Regular sets start empty and are filled in place; miss sets use null to mean "no miss
     * property seen" until the constructor ends.
     */
    private Set<OFActionType> applyActions = EnumSet.noneOf(OFActionType.class);
    private Set<OFActionType> applyActionsMiss = null;
    private Set<OFActionType> writeActions = EnumSet.noneOf(OFActionType.class);
    private Set<OFActionType> writeActionsMiss = null;
    private EnumSet<OFOXMFieldType> match = EnumSet.noneOf(OFOXMFieldType.class);
    /**
     * Holds only the match fields the switch reported with the mask flag set, that is, fields that
     * accept masked values.
     */
    private Set<OFOXMFieldType> matchMask = EnumSet.noneOf(OFOXMFieldType.class);
    private Set<OFOXMFieldType> wildcards = EnumSet.noneOf(OFOXMFieldType.class);
    private Set<OFOXMFieldType> applySetFields = EnumSet.noneOf(OFOXMFieldType.class);
    private Set<OFOXMFieldType> applySetFieldsMiss = null;
    private Set<OFOXMFieldType> writeSetFields = EnumSet.noneOf(OFOXMFieldType.class);
    private Set<OFOXMFieldType> writeSetFieldsMiss = null;
    private Set<OFInstructionType> instructions = EnumSet.noneOf(OFInstructionType.class);
    private Set<OFInstructionType> instructionsMiss = null;
    private Set<Short> nextTables = new HashSet<Short>();
    private Set<Short> nextTablesMiss = null;

    public TableFeatures(OFTableFeatures tf) {
        // The reply's table id is narrowed to a byte before conversion, the same form
        // addNextTables passes for next-table ids.
        this.tableId = TableIdConverter.toTableId((byte) tf.getTableFeaturesId());
        this.name = tf.getName();

        // Repeated regular properties add to the same set, while each miss property makes a new
        // set, so only the last miss property of a type is kept; unknown property types are
        // ignored.
        for (OFTableFeaturesProperty p : tf.getProperties()) {
            switch (p.getType()) {
            case APPLY_ACTIONS:
                addActions(((OFTableFeaturesPropertyActions) p).getActions(), applyActions);
                break;
            case APPLY_ACTIONS_MISS:
                applyActionsMiss = EnumSet.noneOf(OFActionType.class);
                addActions(((OFTableFeaturesPropertyActions) p).getActions(), applyActionsMiss);
                break;
            case WRITE_ACTIONS:
                addActions(((OFTableFeaturesPropertyActions) p).getActions(), writeActions);
                break;
            case WRITE_ACTIONS_MISS:
                writeActionsMiss = EnumSet.noneOf(OFActionType.class);
                addActions(((OFTableFeaturesPropertyActions) p).getActions(), writeActionsMiss);
                break;
            case MATCH: {
                List<OFOXMField> fields = ((OFTableFeaturesPropertyOXM) p).getOXMFields();
                addFields(fields, match);
                for (OFOXMField field : fields) {
                    // A MATCH field goes into match in every case and into matchMask as well when
                    // it is maskable.
                    if (field.getHasMask() != 0) matchMask.add(field.getType());
                }
                break;
            }
            case WILDCARDS:
                addFields(((OFTableFeaturesPropertyOXM) p).getOXMFields(), wildcards);
                break;
            case APPLY_SETFIELD:
                addFields(((OFTableFeaturesPropertyOXM) p).getOXMFields(), applySetFields);
                break;
            case APPLY_SETFIELD_MISS:
                applySetFieldsMiss = EnumSet.noneOf(OFOXMFieldType.class);
                addFields(((OFTableFeaturesPropertyOXM) p).getOXMFields(), applySetFieldsMiss);
                break;
            case WRITE_SETFIELD:
                addFields(((OFTableFeaturesPropertyOXM) p).getOXMFields(), writeSetFields);
                break;
            case WRITE_SETFIELD_MISS:
                writeSetFieldsMiss = EnumSet.noneOf(OFOXMFieldType.class);
                addFields(((OFTableFeaturesPropertyOXM) p).getOXMFields(), writeSetFieldsMiss);
                break;
            case INSTRUCTIONS:
                addInstructions(((OFTableFeaturesPropertyInstructions) p).getInstructions(), instructions);
                break;
            case INSTRUCTIONS_MISS:
                instructionsMiss = EnumSet.noneOf(OFInstructionType.class);
                addInstructions(((OFTableFeaturesPropertyInstructions) p).getInstructions(), instructionsMiss);
                break;
            case NEXT_TABLES:
                addNextTables(((OFTableFeaturesPropertyNextTables) p).getNextTableIds(), nextTables);
                break;
            case NEXT_TABLES_MISS:
                nextTablesMiss = new HashSet<Short>();
                addNextTables(((OFTableFeaturesPropertyNextTables) p).getNextTableIds(), nextTablesMiss);
                break;
            default:
                break;
            }
        }

        // miss properties default to their regular counterparts when absent
        if (applyActionsMiss == null) applyActionsMiss = applyActions;
        if (writeActionsMiss == null) writeActionsMiss = writeActions;
        if (applySetFieldsMiss == null) applySetFieldsMiss = applySetFields;
        if (writeSetFieldsMiss == null) writeSetFieldsMiss = writeSetFields;
        if (instructionsMiss == null) instructionsMiss = instructions;
        if (nextTablesMiss == null) nextTablesMiss = nextTables;
    }

    private static void addActions(List<OFAction> actions, Set<OFActionType> types) {
        for (OFAction action : actions) {
            types.add(action.getType());
        }
    }

    private static void addFields(List<OFOXMField> fields, Set<OFOXMFieldType> types) {
        for (OFOXMField field : fields) {
            types.add(field.getType());
        }
    }

    private static void addInstructions(List<OFInstruction> instructions, Set<OFInstructionType> types) {
        for (OFInstruction instruction : instructions) {
            types.add(instruction.getType());
        }
    }

    /**
     * Next-table ids arrive as raw bytes and are converted one by one to table ids.
     */
    private static void addNextTables(byte[] bytes, Set<Short> tables) {
        for (byte b : bytes) {
            tables.add(TableIdConverter.toTableId(b));
        }
    }

    public short getTableId() {
        return tableId;
    }

    /**
     * Writes names as "[A, B]", or "[]" for an empty set; an EnumSet lists them in enum
     * declaration order.
     */
    private static String formatFields(Set<OFOXMFieldType> fields) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean firstTime = true;
        for (OFOXMFieldType f : fields) {
            if (firstTime) firstTime = false;
            else sb.append(", ");
            sb.append(f.getName());
        }
        sb.append(']');
        return sb.toString();
    }

    public boolean matches(OF13FlowRule r) {
        // match fields of the table that the rule does not use must be
        // wildcardable
        Set<OFOXMFieldType> fieldset = match.clone();
        fieldset.removeAll(r.getMatchFields());

        Instructions inst = r.getInstructionSet();

        // A rule fits when the table supports apply-actions, every explicit rule field can be
        // matched, every unused table field can be wildcarded, every masked field can be masked,
        // and all the rule's instruction, action and set-field types are supported; for example,
        // with match {IN_PORT, ETH_DST} and wildcards {ETH_DST}, a rule on IN_PORT passes the
        // wildcard test, while a rule on ETH_DST fails it because IN_PORT cannot be wildcarded.
        // Action and set-field types are checked against the apply sets only.
        return instructions.contains(OFInstructionType.APPLY_ACTIONS) && match.containsAll(r.getExplicitFields())
                && wildcards.containsAll(fieldset) && matchMask.containsAll(r.getMaskedFields())
                && instructions.containsAll(inst.getInstructionTypes())
                && applyActions.containsAll(inst.getActionTypes()) && applySetFields.containsAll(inst.getFieldTypes());

    }

    public SwitchDescription.SwitchDescriptionData toRecord() {
        // OXM field sets are passed as names, while action, instruction and next-table sets are
        // passed as the objects themselves.
        return new SwitchDescription.SwitchDescriptionData(tableId, name, applyActions, applyActionsMiss,
                writeActions, writeActionsMiss, fieldNames(match), fieldNames(matchMask), fieldNames(wildcards),
                fieldNames(applySetFields), fieldNames(applySetFieldsMiss), fieldNames(writeSetFields),
                fieldNames(writeSetFieldsMiss), instructions, instructionsMiss, nextTables, nextTablesMiss);
    }

    private static Set<String> fieldNames(Set<OFOXMFieldType> fields) {
        // Sized to the input so that adding the names does not need to resize the set.
        Set<String> names = new HashSet<String>(fields.size());
        for (OFOXMFieldType f : fields) {
            names.add(f.getName());
        }
        return names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows one table per block, one property set per line; action and instruction sets use
        // their own toString, while field sets go through formatFields.
        sb.append("table ").append(tableId).append(" = {name = ").append(name).append(",\n");
        sb.append("         applyActions = ").append(applyActions).append(",\n");
        sb.append("         applyActionsMiss = ").append(applyActionsMiss).append(",\n");
        sb.append("         writeActions = ").append(writeActions).append(",\n");
        sb.append("         writeActionsMiss = ").append(writeActionsMiss).append(",\n");
        sb.append("         match = ").append(formatFields(match)).append(",\n");
        sb.append("         matchMask = ").append(formatFields(matchMask)).append(",\n");
        sb.append("         wildcards = ").append(formatFields(wildcards)).append(",\n");
        sb.append("         applySetFields = ").append(formatFields(applySetFields)).append(",\n");
        sb.append("         applySetFieldsMiss = ").append(formatFields(applySetFieldsMiss)).append(",\n");
        sb.append("         writeSetFields = ").append(formatFields(writeSetFields)).append(",\n");
        sb.append("         writeSetFieldsMiss = ").append(formatFields(writeSetFieldsMiss)).append(",\n");
        sb.append("         instructions = ").append(instructions).append(",\n");
        sb.append("         instructionsMiss = ").append(instructionsMiss).append(",\n");
        sb.append("         nextTables = ").append(nextTables).append(",\n");
        sb.append("         nextTablesMiss = ").append(nextTablesMiss).append('}');
        return sb.toString();
    }
}
