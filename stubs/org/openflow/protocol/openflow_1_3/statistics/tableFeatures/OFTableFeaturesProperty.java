// Stand-in for org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesProperty
// (OpenFlow 1.3 openflowj fork, not on Maven Central): one table feature property (type, length,
// body, padded to 8 bytes) with the ofp_table_feature_prop_type values of OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3.statistics.tableFeatures;

import java.nio.ByteBuffer;

import org.openflow.protocol.openflow_1_3.OFMessage;

public abstract class OFTableFeaturesProperty {

    public enum OFTableFeaturesPropertyType {
        INSTRUCTIONS(0), INSTRUCTIONS_MISS(1), NEXT_TABLES(2), NEXT_TABLES_MISS(3),
        WRITE_ACTIONS(4), WRITE_ACTIONS_MISS(5), APPLY_ACTIONS(6), APPLY_ACTIONS_MISS(7),
        MATCH(8), WILDCARDS(10), WRITE_SETFIELD(12), WRITE_SETFIELD_MISS(13),
        APPLY_SETFIELD(14), APPLY_SETFIELD_MISS(15);

        private final int code;

        OFTableFeaturesPropertyType(int code) {
            this.code = code;
        }
    }

    private OFTableFeaturesPropertyType type;

    public OFTableFeaturesPropertyType getType() {
        return type;
    }

    /** Reads the body that follows the 4-byte type and length; bodyLength excludes them and the padding. */
    protected abstract void readBody(ByteBuffer bb, int bodyLength);

    /**
     * Reads one property, leaving the buffer after its padding. Returns null for a type not listed
     * (experimenter properties).
     */
    public static OFTableFeaturesProperty read(ByteBuffer bb) {
        int start = bb.position();
        int code = bb.getShort() & 0xffff;
        int length = bb.getShort() & 0xffff;
        OFTableFeaturesProperty p = null;
        for (OFTableFeaturesPropertyType t : OFTableFeaturesPropertyType.values()) {
            if (t.code != code) continue;
            switch (t) {
            case INSTRUCTIONS: case INSTRUCTIONS_MISS: p = new OFTableFeaturesPropertyInstructions(); break;
            case NEXT_TABLES: case NEXT_TABLES_MISS: p = new OFTableFeaturesPropertyNextTables(); break;
            case MATCH: case WILDCARDS: case WRITE_SETFIELD: case WRITE_SETFIELD_MISS:
            case APPLY_SETFIELD: case APPLY_SETFIELD_MISS: p = new OFTableFeaturesPropertyOXM(); break;
            default: p = new OFTableFeaturesPropertyActions();
            }
            p.type = t;
            p.readBody(bb, length - 4);
        }
        bb.position(start + OFMessage.padded(Math.max(length, 4)));
        return p;
    }
}
