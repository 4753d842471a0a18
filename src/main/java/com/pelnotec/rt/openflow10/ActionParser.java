/*
 * Turns textual OpenFlow 1.0 action strings of the form name=value into OFAction objects from the
 * openflow library. parseActions splits each string at its first equals sign and hands the name
 * and argument to parseAction, which picks a concrete action by ActionType and parses the argument
 * with NumberParser, MacAddress or IpAddress. Output and enqueue targets both go through
 * parseOutputPort, which resolves symbolic port names from a static table filled once in the
 * static initializer. Every failure surfaces as ActionParseException, with AddressFormatException
 * rewrapped into it.
 */
package com.pelnotec.rt.openflow10;

import com.pelnotec.rt.flow.util.PortSpec;
import com.pelnotec.rt.controller.packet.IpAddress;
import com.pelnotec.rt.controller.packet.MacAddress;
import com.pelnotec.rt.flow.util.AddressFormatException;
import com.pelnotec.rt.flow.util.NumberParser;
import com.pelnotec.rt.flow.model.ActionParseException;
import com.pelnotec.rt.flow.model.ActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.openflow.protocol.OFPort;
import org.openflow.protocol.action.OFAction;
import org.openflow.protocol.action.OFActionDataLayerDestination;
import org.openflow.protocol.action.OFActionDataLayerSource;
import org.openflow.protocol.action.OFActionEnqueue;
import org.openflow.protocol.action.OFActionNetworkLayerDestination;
import org.openflow.protocol.action.OFActionNetworkLayerSource;
import org.openflow.protocol.action.OFActionNetworkTypeOfService;
import org.openflow.protocol.action.OFActionOutput;
import org.openflow.protocol.action.OFActionStripVirtualLan;
import org.openflow.protocol.action.OFActionTransportLayerDestination;
import org.openflow.protocol.action.OFActionTransportLayerSource;
import org.openflow.protocol.action.OFActionVirtualLanIdentifier;
import org.openflow.protocol.action.OFActionVirtualLanPriorityCodePoint;

/**
 * Parsers for OpenFlow 1.0 actions.
 *
 */
class ActionParser {
    /**
     * Whitespace around the equals sign is absorbed, so "output = 3" yields the name "output" and
     * the argument "3".
     */
    private static final Pattern assignPattern = Pattern.compile("\\s*=\\s*");
    /**
     * Separates a port from a maximum length in output arguments, or a port from a queue id in
     * enqueue arguments.
     */
    private static final Pattern colonPattern = Pattern.compile(":");
    /**
     * Symbolic names accepted in place of a port number, mapped to reserved OFPort values; lookup
     * is an exact, case-sensitive string match.
     */
    private static final Map<String,Short> portNames = new HashMap<String,Short>();
    /**
     * Maximum length given to every output port except the controller port.
     */
    private static final Short zeroMaxLength = new Short((short)0);
    /**
     * Highest physical port number, masked with 0xFFFF so the 16-bit value is read as unsigned
     * before it is compared with decoded ints.
     */
    private static final int maxPort = OFPort.OFPP_MAX.getValue() & 0xFFFF;
    
    static {
        portNames.put("ingress_port", OFPort.OFPP_IN_PORT.getValue());
        portNames.put("table", OFPort.OFPP_TABLE.getValue());
        portNames.put("normal", OFPort.OFPP_NORMAL.getValue());
        portNames.put("flood", OFPort.OFPP_FLOOD.getValue());
        portNames.put("all", OFPort.OFPP_ALL.getValue());
        portNames.put("controller", OFPort.OFPP_CONTROLLER.getValue());
        portNames.put("local", OFPort.OFPP_LOCAL.getValue());
    }

    /**
     * Parse list of OpenFlow 1.0 actions
     *
     * @param actionStrings List of actions given as String
     * @return List of OFAction objects
     * @throws ActionParseException 
     */
    static List<OFAction> parseActions(List<String> actionStrings) throws ActionParseException {
        // Result keeps the input order; an empty input list gives an empty result, and the first
        // failing string aborts the whole parse.
        List<OFAction> actions = new ArrayList<OFAction>(actionStrings.size());
        for ( String action : actionStrings ) {
            // A limit of 2 keeps any later equals signs inside the argument; a string without one
            // gives a single element, so the argument passed on is null.
            String[] nameValue = assignPattern.split(action,2); // split on first occurence only
            actions.add(parseAction(nameValue[0],nameValue.length>1?nameValue[1]:null));
        }
        return actions;
    }
    
    /**
     * Parse individual OF 1.0 action.
     *
     * @param name name of action
     * @param arg String representation of action argument
     * @return OF Action
     * @throws ActionParseException 
     */
    private static OFAction parseAction(String name, String arg) throws ActionParseException {
        try {
            ActionType type = ActionType.parse(name);
            switch(type) {
                case output: {
                    PortSpec<Short,Short> spec = parseOutputPort(arg);
                    // Only the controller port carries a non-zero maximum length; all other ports
                    // get zero from parseOutputPort.
                    return new OFActionOutput(spec.getPort(),spec.getMaxLength());
                }
                case set_vlan_vid: {
                    OFActionVirtualLanIdentifier vid = new OFActionVirtualLanIdentifier();
                    vid.setVirtualLanIdentifier((short)NumberParser.parseNumber(arg, 16));
                    return vid;
                }
                case set_vlan_pcp: {
                    OFActionVirtualLanPriorityCodePoint vpcp =  new OFActionVirtualLanPriorityCodePoint();
                    vpcp.setVirtualLanPriorityCodePoint((byte)NumberParser.parseNumber(arg, 8));
                    return vpcp;
                }
                case strip_vlan: {
                    verifyEmptyArg(arg);
                    return new OFActionStripVirtualLan();
                }
                case set_eth_src:
                case set_dl_src: {
                    OFActionDataLayerSource s = new OFActionDataLayerSource();
                    s.setDataLayerAddress(new MacAddress(arg).getBytes());
                    return s;
                }
                case set_eth_dst:
                case set_dl_dst: {
                    OFActionDataLayerDestination s = new OFActionDataLayerDestination();
                    s.setDataLayerAddress(new MacAddress(arg).getBytes());
                    return s;
                }
                case set_ip_src:
                case set_nw_src: {
                    OFActionNetworkLayerSource s = new OFActionNetworkLayerSource();
                    // parseIpv4Address rejects IPv6 with AddressFormatException, which the catch
                    // at the end of this method turns into ActionParseException.
                    s.setNetworkAddress(parseIpv4Address(arg));
                    return s;
                }
                case set_ip_dst:
                case set_nw_dst: {
                    OFActionNetworkLayerDestination s = new OFActionNetworkLayerDestination();
                    s.setNetworkAddress(parseIpv4Address(arg));
                    return s;
                }
                case set_ip_dscp: {
                    OFActionNetworkTypeOfService tos = new OFActionNetworkTypeOfService();
                    // DSCP occupies the upper six bits of the ToS byte, so it is shifted left by
                    // two; for example DSCP 46 becomes 184 (0xB8), which the byte cast stores as
                    // -72 with the same bit pattern.
                    tos.setNetworkTypeOfService((byte)(NumberParser.parseNumber(arg, 8) << 2));
                    return tos;
                }
                case set_tcp_src_port:
                case set_udp_src_port:
                case set_icmp_type: {
                    OFActionTransportLayerSource s = new OFActionTransportLayerSource();
                    // ICMP type is written into the transport source port field, the same field
                    // TCP and UDP source ports use.
                    s.setTransportPort((short)NumberParser.parseNumber(arg, 16));
                    return s;
                }
                case set_tcp_dst_port:
                case set_udp_dst_port:
                case set_icmp_code: {
                    OFActionTransportLayerDestination s = new OFActionTransportLayerDestination();
                    s.setTransportPort((short)NumberParser.parseNumber(arg, 16));
                    return s;
                }
                case enqueue: {
                    OFActionEnqueue enq = new OFActionEnqueue();
                    // Exactly two colon-separated parts are required: "3:7" gives port 3 and queue
                    // 7, while "3" or "3:7:1" fail.
                    String[] portQueue = colonPattern.split(arg);
                    if(portQueue.length == 2) {
                        // Numeric ports above maxPort were already refused by parseOutputPort, so
                        // this check only catches named reserved ports; ingress_port is let
                        // through, while flood, all, normal, table and local are refused.
                        Short port = parseOutputPort(portQueue[0]).getPort();
                        // ensure that the port is a valid queuing target and not one of the virtual ports
                        if((port.shortValue() & 0xFFFF) > maxPort && port.shortValue() != OFPort.OFPP_IN_PORT.getValue())
                            throw new ActionParseException("ActionParser.parse",
                                    "illegal parameter to enqueue: " + arg);
                        enq.setPort(parseOutputPort(portQueue[0]).getPort());
                        // Queue id is stored as a full 32-bit int.
                        enq.setQueueId((int)NumberParser.parseNumber(portQueue[1], 32));
                        return enq;
                    }
                    throw new ActionParseException("ActionParser.parse",
                            "illegal parameter to enqueue: " + arg);
                }
                case vendor: // explicitly exclude vendor actions
                    throw new ActionParseException("ActionParser.parse","vendor action not supported");
            }
            // Reached for any ActionType value that has no case in the switch above.
            throw new ActionParseException("ActionParser.parse","cannot create OF1.0 action for " + type);
        } catch(AddressFormatException e) {
            // Keeps the address parser's message, so the caller sees why the MAC or IP text was
            // rejected.
            throw new ActionParseException("ActionParser.parse",e.getMessage());
        }
    }
    
    /**
     * Check that an action has no argument. If there is an argument then
     * throw ActionParseException.
     *
     * @param arg  Argument present or not
     * @throws ActionParseException
     */
    private static void verifyEmptyArg(String arg) throws ActionParseException{
        // Null and whitespace-only both count as empty, so "strip_vlan" and "strip_vlan = " are
        // both accepted.
        if(arg != null && arg.trim().length()>0)
            throw new ActionParseException("ActionParser.verifyEmptyArg",
                    "agument " + arg + " found when not expected");
    }
    
    /**
     * Parse output port.
     *
     * @param spec Output port as port name, port number or <PORT>:<MAX LEN>
     * @return port specification
     * @throws ActionParseException if the port specification cannot be parsed
     */
    private static PortSpec<Short,Short> parseOutputPort(String spec) throws ActionParseException {
        String[] comps = colonPattern.split(spec);
        // Names are tried before numbers; a name that is not in the table falls through to
        // Integer.decode, which accepts decimal, 0x hex and leading-zero octal, so "0x10" gives
        // port 16.
        Short port = portNames.get(comps[0]);
        if ( port == null ) {
            try {
                int p = Integer.decode(comps[0]);
                // Zero, negatives and values above maxPort are refused, so reserved ports can only
                // be reached by name.
                if ( p <=0 || p > ActionParser.maxPort ) throw new ActionParseException("ActionParser.parseOutputPort","illegal port specification in " + spec);
                port = (short)p;
            } catch (NumberFormatException e) {
                throw new ActionParseException("ActionParser.parseOutputPort","illegal port specification in " + spec);
            }
        }
        // The boxed port is unboxed for this comparison, so it compares values; the controller
        // port requires a length, as in "controller:128", and Short.valueOf rejects lengths above
        // 32767.
        if ( port == OFPort.OFPP_CONTROLLER.getValue() ) {
            if ( comps.length == 2 ) {
                try {
                    return new PortSpec<Short,Short>(port,Short.valueOf(comps[1]));
                } catch (NumberFormatException e) {
                    throw new ActionParseException("ActionParser.parseOutputPort","illegal maximum packet length for controller port in " + spec);
                }                
            }
            else throw new ActionParseException("ActionParser.parseOutputPort","missing maximum packet length for controller port in " + spec);
        }
        else if ( comps.length == 1 ) return new PortSpec<Short,Short>(port,zeroMaxLength);
        else throw new ActionParseException("ActionParser.parseOutputPort","maximum packet length for specificed for non-controller port in " + spec);
    }
    
    /**
     * Returns the IPv4 address as a 32-bit int for the network address fields; any other address
     * kind fails with AddressFormatException.
     */
    private static int parseIpv4Address(String address) throws AddressFormatException {
        IpAddress addr = new IpAddress(address);
        if(addr.isIPv4())
            return (Integer) addr.getAddress();
        else throw new AddressFormatException("cannot use IPv6 address " + address + " with OF1.0");
    }    
}
