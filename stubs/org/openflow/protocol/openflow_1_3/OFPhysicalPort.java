// Stand-in for org.openflow.protocol.openflow_1_3.OFPhysicalPort (OpenFlow 1.3 openflowj fork, not
// on Maven Central): ofp_port of OpenFlow 1.3, 64 bytes (port_no, pad, hw_addr, pad, name[16],
// config, state, curr, advertised, supported, peer, curr_speed, max_speed).
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class OFPhysicalPort {
    private int portNumber;
    private byte[] hardwareAddress = new byte[6];
    private String name;
    private int config, state, currentFeatures, advertisedFeatures, supportedFeatures, peerFeatures;

    public int getPortNumber() { return portNumber; }
    public byte[] getHardwareAddress() { return hardwareAddress; }
    public String getName() { return name; }
    public int getConfig() { return config; }
    public int getState() { return state; }
    public int getCurrentFeatures() { return currentFeatures; }
    public int getAdvertisedFeatures() { return advertisedFeatures; }
    public int getSupportedFeatures() { return supportedFeatures; }
    public int getPeerFeatures() { return peerFeatures; }

    public void readFrom(ByteBuffer bb) {
        portNumber = bb.getInt();
        bb.getInt();
        bb.get(hardwareAddress);
        bb.getShort();
        byte[] text = new byte[16];
        bb.get(text);
        int end = 0;
        while (end < text.length && text[end] != 0) end++;
        name = new String(text, 0, end, StandardCharsets.US_ASCII);
        config = bb.getInt();
        state = bb.getInt();
        currentFeatures = bb.getInt();
        advertisedFeatures = bb.getInt();
        supportedFeatures = bb.getInt();
        peerFeatures = bb.getInt();
        // The ofp_port curr_speed and max_speed words are read past and not kept, so this stub
        // exposes no port speeds.
        bb.getInt();
        bb.getInt();
    }
}
