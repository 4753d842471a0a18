// Stand-in for org.openflow.protocol.openflow_1_3.statistics.OFTableFeatures (OpenFlow 1.3
// openflowj fork, not on Maven Central): one ofp_table_features of a TABLE_FEATURES multipart
// reply (length, table_id, 5 bytes pad, name[32], metadata_match, metadata_write, config,
// max_entries, properties).
package org.openflow.protocol.openflow_1_3.statistics;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesProperty;

public class OFTableFeatures extends OFStatistics {
    private byte tableFeaturesId;
    private String name;
    private final List<OFTableFeaturesProperty> properties = new ArrayList<OFTableFeaturesProperty>();

    public byte getTableFeaturesId() {
        return tableFeaturesId;
    }

    public String getName() {
        return name;
    }

    public List<OFTableFeaturesProperty> getProperties() {
        return properties;
    }

    @Override
    public void readFrom(ByteBuffer bb) {
        int start = bb.position();
        int length = bb.getShort() & 0xffff;
        tableFeaturesId = bb.get();
        bb.position(bb.position() + 5);
        byte[] text = new byte[32];
        bb.get(text);
        int end = 0;
        while (end < text.length && text[end] != 0) end++;
        name = new String(text, 0, end, StandardCharsets.US_ASCII);
        bb.position(bb.position() + 24);
        while (bb.position() + 4 <= start + length) {
            OFTableFeaturesProperty p = OFTableFeaturesProperty.read(bb);
            if (p != null) properties.add(p);
        }
        bb.position(start + length);
    }
}
