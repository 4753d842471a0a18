package com.pelnotec.rt.openflow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.pelnotec.rt.controller.packet.EthernetHeader;
import com.pelnotec.rt.controller.packet.MacAddress;
import org.openflow.protocol.OFMatch;
import org.openflow.protocol.OFPacketIn;
import org.openflow.protocol.OFPacketOut;
import org.openflow.protocol.OFPort;
import org.openflow.protocol.action.OFActionOutput;
import org.openflow.util.LRULinkedHashMap;

/**
 * <p>
 * Learning switch for OpenFlow 1.0.
 * </p>
 * <p>
 * The handler learns which MAC addresses are on which ports from
 * packet-in messages. Packets to a learned destination get a flow
 * entry installed in the switch and are forwarded to its port;
 * until the destination is learned, packets are flooded.
 * </p>
 */
public class PacketInHandler {
    
    // every field wildcarded except the destination MAC address
    private static final int WILDCARDS_ALL_BUT_DL_DST = OFMatch.OFPFW_ALL & ~OFMatch.OFPFW_DL_DST;
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.controller.ofswitch");
    private static final int IDLE_TIMEOUT = 5;
    private static final int HARD_TIMEOUT = 50;
    
    // table of mac addresses to ports
    private Map<MacAddress,Short> macToPort = new LRULinkedHashMap<MacAddress,Short>(128, 1024);
    private OpenFlow10Switch switchRef;

    PacketInHandler(OpenFlow10Switch sw) {
        switchRef = sw;
    }
    
    /**
     * Handle packet-in.
     * 
     * @param in OF packet in
     */
    void handle(OFPacketIn in) {
        
        EthernetHeader ethernet = new EthernetHeader(ByteBuffer.wrap(in.getPacketData()));
        MacAddress dst = ethernet.getDestination();
        MacAddress src = ethernet.getSource();

        // learn the source
        if(!src.isMulticast()) {
            // Only unicast sources are learned, because a multicast address never identifies one
            // host port. A host seen on a new port overwrites its old entry.
            Short prev = macToPort.put(src, in.getInPort());
            // Logs only new or moved hosts, so steady traffic from a known host stays quiet.
            if (LOG.isLoggable(Level.FINER) 
                    && (prev == null || in.getInPort() != prev)) {
                LOG.log(Level.FINER, 
                    "OF1.0: learned mac {0} at port {1} on {2}", 
                    new Object[]{src,in.getInPort(),switchRef.describeSwitch()});
            }
        }

        // look for the destination in our list of learned hosts
        Short outPort = macToPort.get(dst);

        // Kept in a local because the flow mod and the packet-out below must refer to the same
        // switch buffer.
        int bufferId = in.getBufferId();
        if(outPort!=null) {

            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, 
                    "OF1.0: found mac {0} at port {1} on {2}", 
                    new Object[]{dst,outPort,switchRef.describeSwitch()});
            }

            // push a flow table entry down to the switch
            // so it can hardware switch any additional
            // packets without sending them to the controller
            OFMatch match = new OFMatch();
            // The match keys on the destination address alone, so every sender to this host shares
            // one flow entry.
            match.setDataLayerDestination(dst.getBytes());
            match.setWildcards(WILDCARDS_ALL_BUT_DL_DST);

            OFActionOutput action = new OFActionOutput();
            action.setMaxLength((short)0);
            action.setPort(outPort);
            List actions = new ArrayList<>();
            actions.add(action);

            // Passing the packet's buffer id lets the switch run the new entry on the buffered
            // packet itself, so no packet-out is sent for it. The entry expires after 5 idle
            // seconds or 50 seconds in all, so a host that moves is relearned.
            switchRef.sendFlowMod(
                    (short)0,
                    bufferId,
                    0L,
                    0,
                    IDLE_TIMEOUT,
                    HARD_TIMEOUT,
                    0,
                    match, 
                    actions,
                    null,null);
        } 

        // push a packet-out message
        // tell the switch to switch this buffered packet
        if(outPort==null || in.getBufferId()==OFPacketOut.BUFFER_ID_NONE) {
            
            // Reached when the destination is unknown, or when it is known but the switch kept no
            // buffer. In the second case the flow mod cannot release the packet.
            OFActionOutput action = new OFActionOutput();
            // Broadcast and multicast destinations are never learned, so they always take this
            // flood path. The in-port given below keeps the flood from going back out the ingress
            // port.
            if(outPort==null) action.setPort(OFPort.OFPP_FLOOD.getValue());
            else action.setPort(outPort);
            List actions = new ArrayList<>();
            actions.add(action);
            byte[] packetData = null;
            // An unbuffered packet must carry its bytes in the packet-out. A buffered one is named
            // by its id only.
            if (bufferId == OFPacketOut.BUFFER_ID_NONE) {
                packetData = in.getPacketData();
            }
            switchRef.sendPacketOut(
                bufferId,
                packetData,
                in.getInPort(),
                actions);
        }     
    }   
}
