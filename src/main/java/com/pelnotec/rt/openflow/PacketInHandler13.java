/*
 * Implements MAC learning for an OpenFlow 1.3 switch. Each packet-in is parsed for its Ethernet
 * source and destination, and the source is remembered against its ingress port in macToPort. A
 * known destination gets a flow entry matching its MAC with an apply-actions instruction that
 * outputs to the learned port, so later frames skip the controller. An unknown destination, or a
 * packet the switch did not buffer, is also sent back with a packet-out through the
 * OpenFlow13Switch the handler was built with.
 */
package com.pelnotec.rt.openflow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.pelnotec.rt.controller.packet.EthernetHeader;
import com.pelnotec.rt.controller.packet.MacAddress;
import org.openflow.protocol.openflow_1_3.OFMatch;
import org.openflow.protocol.openflow_1_3.OFPacketIn;
import org.openflow.protocol.openflow_1_3.OFPacketOut;
import org.openflow.protocol.openflow_1_3.OFPort;
import org.openflow.protocol.openflow_1_3.action.OFActionOutput;
import org.openflow.protocol.openflow_1_3.instruction.OFInstructionApplyActions;
import org.openflow.util.LRULinkedHashMap;

/**
 * OpenFlow 1.3 version of the L2 packet-in event handler - see
 * 
 * {@link PacketInHandler}
 * 
 */
public class PacketInHandler13 {
    
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.controller.ofswitch");
    /**
     * OpenFlow timeouts are in seconds, so an installed entry expires after 5 idle seconds or 50
     * seconds after install, whichever comes first, and the destination must then be learned
     * through the controller again.
     */
    private static final int IDLE_TIMEOUT = 5;
    private static final int HARD_TIMEOUT = 50;
    
    // table of mac addresses to ports
    private Map<MacAddress,Integer> macToPort = new LRULinkedHashMap<MacAddress,Integer>(128, 1024);
    private OpenFlow13Switch switchRef;

    PacketInHandler13(OpenFlow13Switch sw) {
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
            Integer prev = macToPort.put(src, in.getInPort());
            // The null check short-circuits before prev is unboxed, so the comparison is by value;
            // the log fires only when a MAC is new or has moved to another port.
            if (LOG.isLoggable(Level.FINER) 
                    && (prev == null || in.getInPort() != prev)) {
                LOG.log(Level.FINER, 
                    "OF1.3: learned mac {0} at port {1} on {2}", 
                    new Object[]{src,in.getInPort(),switchRef.describeSwitch()});
            }
        }

        // look for the destination in our list of learned hosts
        Integer outPort = macToPort.get(dst);
        // For example, host A on port 1 sending to unlearned B records A at port 1 and floods; B's
        // reply from port 2 records B at port 2, finds A at port 1 and installs an entry for A.
        int bufferId = in.getBufferId();
        if(outPort!=null) {

            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, 
                    "OF1.3: found mac {0} at port {1} on {2}", 
                    new Object[]{dst,outPort,switchRef.describeSwitch()});
            }

            // push a flow table entry down to the switch
            // so it can hardware switch any additional
            // packets without sending them to the controller
            OFMatch match = new OFMatch();
            match.setDataLayerDestination(dst.getBytes());

            OFActionOutput action = new OFActionOutput();
            action.setMaxLength((short)0);
            action.setPort(outPort);
            List actions = new ArrayList<>(1);
            actions.add(action);

            List instructions = new ArrayList<>(1);
            OFInstructionApplyActions apply = new OFInstructionApplyActions(actions);
            instructions.add(apply);

            // Passing bufferId lets the switch apply the new entry to the buffered packet that
            // triggered it, which is why the packet-out below is skipped for a buffered packet
            // with a known destination.
            switchRef.sendFlowMod((byte)0,
                    bufferId,
                    0L,
                    0,
                    IDLE_TIMEOUT,
                    HARD_TIMEOUT,
                    0,
                    (short)0,
                    match, 
                    instructions,  
                    null,null);
        } 

        // push a packet-out message
        // tell the switch to switch this buffered packet
        if(outPort==null || in.getBufferId()==OFPacketOut.BUFFER_ID_NONE) {
            
            OFActionOutput action = new OFActionOutput();
            if(outPort==null) action.setPort(OFPort.OFPP_FLOOD.getValue());
            else action.setPort(outPort);
            List actions = new ArrayList<>();
            actions.add(action);
            byte[] packetData = null;
            // An unbuffered packet has no copy on the switch, so its bytes go back in the
            // packet-out; a buffered one is referenced by bufferId alone.
            if(bufferId == OFPacketOut.BUFFER_ID_NONE) {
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
