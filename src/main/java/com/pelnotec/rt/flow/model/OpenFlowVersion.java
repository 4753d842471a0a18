/*
 * Maps OpenFlow versions to and from wire codes, labels and version bitmasks. select picks the
 * version to use with a peer. The static lookup maps are filled once from all constants.
 */
package com.pelnotec.rt.flow.model;

import java.util.HashMap;
import java.util.Map;

import org.openflow.protocol.OFMessage;

public enum OpenFlowVersion {
    unsupported((byte)-1,"unsupported"), openFlow10(OFMessage.OFP_VERSION,"1.0"), openFlow13(org.openflow.protocol.openflow_1_3.OFMessage.OFP_VERSION,"1.3");

    private static Map<Byte, OpenFlowVersion> byCode = new HashMap<Byte, OpenFlowVersion>();
    private static Map<String, OpenFlowVersion> byName = new HashMap<String, OpenFlowVersion>();

    static {
        for(OpenFlowVersion version : values()) {
            byCode.put(version.getCode(), version);
            // unsupported gets no label entry, so fromLabel never returns it, while fromCode(-1)
            // does.
            if (version != unsupported)
                byName.put(version.getLabel(), version);
        }
    }

    private byte code;
    private String label;

    private OpenFlowVersion(byte code, String label) {
        this.code = code;
        this.label = label;
    }

    public byte getCode() {
        return code;
    }

    public int getBitmask() {
        // Sets the bit at position code; for example, a code of 4 gives 0x10.
        return 1 << code;
    }

    public static OpenFlowVersion fromCode(byte code) {
        // Returns null for a code that is not in the table.
        return byCode.get(code);
    }
    
    public static OpenFlowVersion fromLabel(String versionLabel) {
        return byName.get(versionLabel);
    }

    public String getLabel() {
        return label;
    }

    public static OpenFlowVersion select(OpenFlowVersion[] versions, int peerBitmask, int peerVersion) {
        int bitmask = peerBitmask;
        if (bitmask == 0) {
            // no bitmask given: create one from the primary version
            // supported, and assume all previous versions
            bitmask = (1 << (peerVersion + 1)) - 1;
        }
        // select the first match in my pref order
        for(OpenFlowVersion v : versions) {
            // The first entry of versions with its bit present wins, so the caller's order decides
            // the choice, not the highest common version.
            if ((bitmask & v.getBitmask()) != 0) return v;
        }
        // no match, return special value
        return unsupported;
    }
}
