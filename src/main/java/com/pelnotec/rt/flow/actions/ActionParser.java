/*
 * Turns textual flow actions such as "output=3" or "set_vlan_vid=10" into OpenFlow 1.3 actions and
 * set-field entries, collected in an Instructions object. parse splits each string into a name and
 * an optional value at the first '=' and hands both to applyAction. applyAction picks an action
 * type and builds the matching OpenFlow object from the value. Port values go through
 * parseOutputPort, which accepts reserved port names or numbers plus an optional maximum length.
 * Address format errors from the MAC and IP parsers are rethrown as ActionParseException, so
 * callers handle one exception type.
 */
package com.pelnotec.rt.flow.actions;

import com.pelnotec.rt.flow.util.PortSpec;
import com.pelnotec.rt.controller.packet.IpAddress;
import com.pelnotec.rt.controller.packet.MacAddress;
import com.pelnotec.rt.flow.util.AddressFormatException;
import com.pelnotec.rt.flow.util.NumberParser;
import com.pelnotec.rt.flow.model.ActionParseException;
import com.pelnotec.rt.flow.model.ActionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.openflow.protocol.openflow_1_3.OFOXMFieldType;
import org.openflow.protocol.openflow_1_3.OFPort;
import org.openflow.protocol.openflow_1_3.action.OFActionOutput;
import org.openflow.protocol.openflow_1_3.action.OFActionPopVLAN;
import org.openflow.protocol.openflow_1_3.action.OFActionSetField;
import org.openflow.protocol.openflow_1_3.action.OFActionSetQueue;

/**
 * Class for parsing action strings and creating an appropriate set of
 * actions and set field instructions for OpenFlow 1.3.
 */
class ActionParser {
    // used to split output=port1:max_len
    private static final Pattern EQUALS_PATTERN = Pattern.compile("\\s*=\\s*");
    /**
     * Splits a port value from its maximum length ("controller:128") or an enqueue port from its
     * queue id ("3:7"); a value with no colon yields one field.
     */
    private static final Pattern COLON_PATTERN = Pattern.compile(":");

    /**
     * Maps exact lower-case reserved port names to their OpenFlow port numbers; parseOutputPort
     * looks here first and parses a number only when the name is absent.
     */
    private static final Map<String, Integer> PORT_NAMES = new HashMap<String, Integer>();
    static {
        PORT_NAMES.put("ingress_port", OFPort.OFPP_IN_PORT.getValue());
        PORT_NAMES.put("table", OFPort.OFPP_TABLE.getValue());
        PORT_NAMES.put("normal", OFPort.OFPP_NORMAL.getValue());
        PORT_NAMES.put("flood", OFPort.OFPP_FLOOD.getValue());
        PORT_NAMES.put("all", OFPort.OFPP_ALL.getValue());
        PORT_NAMES.put("controller", OFPort.OFPP_CONTROLLER.getValue());
        PORT_NAMES.put("local", OFPort.OFPP_LOCAL.getValue());
    };

    /**
     * Maximum length used for every non-controller port, which must not give one.
     */
    private static final Short DEFAULT_MAX_LEN = new Short((short) 0);

    /**
     * OFPP_MAX widened to long with the sign bits masked off, so port checks compare unsigned
     * 32-bit values; a negative int port becomes a large long and fails "<= MAX_PORT".
     */
    private static final long MAX_PORT = (0xffffffffL & OFPort.OFPP_MAX.getValue());

    /**
     * Parses action strings expressed as a list of name=value pairs, where
     * the value may be omitted.
     * 
     * @param actions
     *            flow actions
     * @return parsed action instructions
     * @throws ActionParseException
     *             When the flow actions cannot be parsed
     */
    @SuppressWarnings("deprecation")
	static Instructions parse(List<String> actions) throws ActionParseException {
        // Actions are applied in list order, so the order of addAction calls follows the order of
        // the input strings.
        Instructions inst = new Instructions();

        for (String action : actions) {
            // A limit of 2 splits only at the first '=' and trims spaces around it, so "output =
            // 3" gives ["output", "3"] and a value that holds '=' stays whole; "strip_vlan" gives
            // one field, and param is then null.
            String[] fields = EQUALS_PATTERN.split(action, 2);
            String param = fields.length > 1 ? fields[1] : null;
            applyAction(fields[0], param, inst);
        }
        return inst;
    }

    @SuppressWarnings("deprecation")
	private static void applyAction(String type, String param, Instructions inst) throws ActionParseException {
        // Declared outside the switch because case labels share one scope; only the enqueue branch
        // assigns it.
        OFActionSetQueue sq;
        try {
            // The name is resolved before the switch, so an unknown name fails here, before any
            // parameter is read.
            ActionType actionType = ActionType.parse(type);
            switch (actionType) {
            case output: {
                PortSpec<Integer, Short> port = parseOutputPort(param);
                // The int and short casts let the unsigned 32-bit port and 16-bit length go
                // through unchanged as raw bits.
                inst.addAction(new OFActionOutput((int) port.getPort(), (short) port.getMaxLength()));
                break;
            }
            case set_vlan_vid:
                // The width passed to NumberParser (8, 16 or 32) matches the cast applied to its
                // result in each numeric case below.
                inst.addSetField(new OFActionSetField(OFOXMFieldType.VLAN_VID, (short) NumberParser.parseNumber(param,
                        16)));
                break;
            case set_vlan_pcp:
                inst.addSetField(new OFActionSetField(OFOXMFieldType.VLAN_PCP, (byte) NumberParser.parseNumber(param, 8)));
                break;
                case strip_vlan:
                    // strip_vlan takes no value; "strip_vlan=" is accepted as well, because an
                    // empty or blank value counts as none.
                    verifyNoArg(param);
                    inst.addAction(new OFActionPopVLAN());
                    break;
                // Each pair of names is an alias for the same OXM field.
                case set_eth_src:
                case set_dl_src:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.ETH_SRC, new MacAddress(param).getBytes()));
                    break;
                case set_eth_dst:
                case set_dl_dst:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.ETH_DST, new MacAddress(param).getBytes()));
                    break;
                case set_ip_src:
                case set_nw_src:
                    // selectField picks the IPv4 or IPv6 field from the parsed address, so one
                    // action name covers both families.
                    inst.addSetField(selectField(OFOXMFieldType.IPV4_SRC, OFOXMFieldType.IPV6_SRC, new IpAddress(param)));
                    break;
                case set_ip_dst:
                case set_nw_dst:
                    inst.addSetField(selectField(OFOXMFieldType.IPV4_DST, OFOXMFieldType.IPV6_DST, new IpAddress(param)));
                    break;
                case set_ip_dscp:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.IP_DSCP, (byte) NumberParser.parseNumber(param,
                            8)));
                    break;
                case set_tcp_src_port:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.TCP_SRC, (short) NumberParser.parseNumber(param,
                            16)));
                    break;
                case set_tcp_dst_port:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.TCP_DST, (short) NumberParser.parseNumber(param,
                            16)));
                    break;
                case set_udp_src_port:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.UDP_SRC, (short) NumberParser.parseNumber(param,
                            16)));
                    break;
                case set_udp_dst_port:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.UDP_DST, (short) NumberParser.parseNumber(param,
                            16)));
                    break;
                case set_icmp_type:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.ICMPV4_TYPE, (byte) NumberParser.parseNumber(
                            param, 8)));
                    break;
                case set_icmp_code:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.ICMPV4_CODE, (byte) NumberParser.parseNumber(
                            param, 8)));
                    break;
                case set_icmp6_type:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.ICMPV6_TYPE, (byte) NumberParser.parseNumber(
                            param, 8)));
                    break;
                case set_icmp6_code:
                    inst.addSetField(new OFActionSetField(OFOXMFieldType.ICMPV6_CODE, (byte) NumberParser.parseNumber(
                            param, 8)));
                    break;
                case enqueue:
                    // enqueue expects "port:queue", for example "3:7", and adds a set-queue action
                    // followed by an output to that port.
                    sq = new OFActionSetQueue();
                    // queue action is only created for ports up to the
                    // maximum physical port or for IN_PORT
                    String[] fields = COLON_PATTERN.split(param);
                    // The whole value is split at every colon, so a port with its own ":max_len"
                    // gives three fields and is rejected as illegal.
                    if (fields.length == 2) {
                        PortSpec<Integer, Short> port = parseOutputPort(fields[0]);
                        // parseOutputPort already caps numeric ports at MAX_PORT, so this check
                        // acts on named ports; OpenFlow places reserved ports above OFPP_MAX, so
                        // among them only ingress_port passes, and the others add no actions.
                        long lPort = 0xffffffffL & port.getPort();
                        if (lPort <= MAX_PORT
                                || port.getPort() == OFPort.OFPP_IN_PORT.getValue()) {
                            // The queue id is parsed as 32 bits; the set-queue action is added
                            // before the output action so the queue is set when the packet leaves.
                            sq.setQueueId((int) NumberParser.parseNumber(fields[1], 32));
                            inst.addAction(sq);
                            inst.addAction(new OFActionOutput((int) port.getPort(), (short) port.getMaxLength()));
                        }
                    } else {
                        throw new ActionParseException("ActionParser.parse", "illegal parameter to enqueue: " + param);
                    }
                    break;
                case goto_table:
                    // goto_table records a single target table; a later goto_table in the same
                    // list calls setGotoTable again.
                    inst.setGotoTable((short) NumberParser.parseNumber(param, 8));
                    break;
                case vendor:
                    throw new ActionParseException("ActionParser.parse", "vendor action not supported");
                default:
                    throw new ActionParseException("ActionParser.parse", "unexpected action " + actionType);
            }
        } catch (AddressFormatException afe) {
            // Converts address format errors from MacAddress and IpAddress so parse throws only
            // ActionParseException.
            throw new ActionParseException("ActionParser.parse", afe.getMessage());
        }
    }

    private static void verifyNoArg(String param) throws ActionParseException {
        // A null value (no '=') and a blank value ("strip_vlan=  ") are both accepted.
        if (param == null || param.trim().length() == 0) {
            // no param so return with no error
            return;
        }
        throw new ActionParseException("ActionParser.verifyEmptyArg", "agument " + param
                + " found when not expected");
    }

    // parse output port specification of the form port[:max_len]
    @SuppressWarnings("unchecked")
	private static PortSpec<Integer, Short> parseOutputPort(String port) throws ActionParseException {
        String[] fields = COLON_PATTERN.split(port);

        // The name lookup is exact and case-sensitive, so "Flood" is not found and fails as a
        // number.
        Integer portIndex = PORT_NAMES.get(fields[0]);
        if (portIndex == null) {
            try {
                // OpenFlow port can be specified in decimal, hex or octal
                // format; decoded as long so unsigned 32-bit values fit
                long rawPort = Long.decode(fields[0]);
                if (rawPort > 0 && rawPort <= MAX_PORT) {
                    portIndex = (int) rawPort;
                } else {
                    throw new ActionParseException("ActionParser.parseOutputPort",
                            "illegal port specification in " + port);
                }
            } catch (NumberFormatException nfe) {
                throw new ActionParseException("ActionParser.parseOutputPort", "illegal port specification in " + port);
            }
        }

        // Unboxes portIndex to compare numbers, not references; the controller port alone requires
        // a length, for example "controller:128".
        if (portIndex == OFPort.OFPP_CONTROLLER.getValue()) {
            if (fields.length == 2) {
                try {
                    // Short.valueOf reads decimal only, so "controller:0x80" fails here, unlike
                    // the port field; values above 32767 also fail.
                    return new PortSpec(portIndex, Short.valueOf(fields[1]));
                } catch (NumberFormatException nfe) {
                    throw new ActionParseException("ActionParser.parseOutputPort",
                            "illegal maximum packet length for controller port in " + port);
                }
            } else {
                throw new ActionParseException("ActionParser.parseOutputPort",
                        "missing maximum packet length for controller port in " + port);
            }
        } else {
            // maximum packet length is omitted for non-controller ports,
            // set to default value
            if ((fields.length) == 1) {
                // "3" gives port 3 with length 0, while "3:64" is rejected below.
                return new PortSpec(portIndex, DEFAULT_MAX_LEN);
            }
            throw new ActionParseException("ActionParser.parseOutputPort",
                    "maximum packet length for specificed for non-controller port in " + port);
        }
    }

    /**
     * Chooses the IPv4 or IPv6 field type from the address family and stores the address bytes
     * that IpAddress returns.
     */
    private static OFActionSetField selectField(OFOXMFieldType ipv4Type, OFOXMFieldType ipv6Type, IpAddress ip) {
        OFOXMFieldType type = null;
        if (ip.isIPv4()) {
            type = ipv4Type;
        } else {
            type = ipv6Type;
        }
        return new OFActionSetField(type, ip.getAddress());
    }
}
