package com.pelnotec.rt.flow.model;

import com.pelnotec.rt.controller.packet.MacAddress;
import com.pelnotec.rt.flow.util.AddressFormatException;
import com.pelnotec.rt.flow.util.NumberParser;

import java.util.EnumMap;
import java.util.Map;

/**
 * Enumeration of the supported match fields, with
 * support for simple masked values. Provides methods
 * to parse a text match specification and to add
 * prerequisite fields.
 *
 */
public enum MatchField {
    /**
     * Alias pairs such as dl_dst and eth_dst map to the same OXM field; if both are given,
     * MatchBuilder keeps the later-declared one, since entries are visited in declaration order.
     */
    in_port(ValueType.port), 
    dl_dst(ValueType.macAddress), eth_dst(ValueType.macAddress),
    dl_src(ValueType.macAddress), eth_src(ValueType.macAddress),
    dl_type(ValueType.shortType), eth_type(ValueType.shortType),
    dl_vlan(ValueType.shortType), eth_vlan_vid(ValueType.shortType),
    dl_vpcp(ValueType.byteType), eth_vlan_pcp(ValueType.byteType),
    nw_dst(ValueType.ipAddress), ip_dst(ValueType.ipAddress),
    nw_src(ValueType.ipAddress), ip_src(ValueType.ipAddress),
    ip_proto(ValueType.byteType), ip_dscp(ValueType.byteType),
    tcp_dst(ValueType.shortType), tcp_src(ValueType.shortType),
    udp_dst(ValueType.shortType), udp_src(ValueType.shortType),
    icmp_type(ValueType.byteType), icmp_code(ValueType.byteType),
    icmp6_type(ValueType.byteType), icmp6_code(ValueType.byteType);

    private enum ValueType {
        macAddress, ipAddress, port, shortType, byteType
    };

    private ValueType valueType;

    private MatchField(ValueType type) {
        this.valueType = type;
    }

    /*
     * Parse a set of match fields given as text
     */
    public static Map<MatchField, Object> parse(Map<String,String> fields) throws MatchParseException {
        // Field name reported in exception handling
        String exceptionKey = null;
        try {
            Map<MatchField, Object> matchFields = new EnumMap<MatchField, Object>(MatchField.class);
            for(Map.Entry<String,String> e : fields.entrySet()) {
                // Recorded before parsing so every error message names the field being parsed.
                exceptionKey = e.getKey();
                // An unknown name throws IllegalArgumentException, reported as "Unknown match
                // field".
                MatchField field = MatchField.valueOf(exceptionKey);
                switch(field.valueType) {
                case macAddress:
                    matchFields.put(field, new MacAddress(e.getValue()).getBytes());
                    break;
                case ipAddress:
                    matchFields.put(field, new IpPrefix(e.getValue()));
                    break;
                case port:
                    matchFields.put(field, (int)NumberParser.parseNumber(e.getValue(),32));
                    break;
                case shortType:
                    // The casts keep only the low 16 or 8 bits, and values are stored as Short or
                    // Byte; prerequisite constants use the same boxed types so equals() can
                    // compare them.
                    matchFields.put(field, (short)NumberParser.parseNumber(e.getValue(),16));
                    break;
                case byteType:
                    matchFields.put(field, (byte)NumberParser.parseNumber(e.getValue(),8));
                    break;
                }                        
            }
            return matchFields;
        } catch (AddressFormatException e) {
            throw new MatchParseException("MatchParser.toOFMatch", "Error parsing match argument for field " + exceptionKey + ": " + e.getMessage());
        } catch (NumberFormatException e) {
            // NumberFormatException is a subclass of IllegalArgumentException, so this catch must
            // stay before the one below.
            throw new MatchParseException("MatchParser.toOFMatch", "Error parsing match argument for field " + exceptionKey);
        } catch (IllegalArgumentException e) {
            throw new MatchParseException("MatchParser.toOFMatch", "Unknown match field " + exceptionKey);
        }
    }

    /**
     * The result holds only implied fields; a given field appears in it only when another field
     * also implies it.
     */
    public static Map<MatchField, Object> withPrerequisites(Map<MatchField, Object> matchFields) throws MatchParseException {
        Map<MatchField, Object> augmentedMatchFields = new EnumMap<MatchField, Object>(MatchField.class);
        for(Map.Entry<MatchField, Object> e : matchFields.entrySet()) {
            e.getKey().addPrerequisitesFor(e.getValue(), augmentedMatchFields);
        }           
        return augmentedMatchFields;
    }

    /**
     * Add the prerequisite values required by this match field.
     *
     * @param value the value of this field
     * @param matchFields the map collecting the prerequisite fields
     */
    private void addPrerequisitesFor(Object value, Map<MatchField, Object> matchFields) throws MatchParseException {
        // Prerequisites chain: tcp_dst adds ip_proto 6, which adds eth_type with no value.
        // eth_type has no case, so the recursion ends there.
        switch(this) {
        // NW addresses imply eth_type
        case nw_dst:
        case ip_dst:
            if(((IpPrefix)value).isIPv4())
                addPrerequisite(MatchField.eth_type, (short)0x0800, matchFields);
            else
                addPrerequisite(MatchField.eth_type, (short)0x86DD, matchFields);
            break;
        case nw_src:
        case ip_src:
            if(((IpPrefix)value).isIPv4())
                addPrerequisite(MatchField.eth_type, (short)0x0800, matchFields);
            else
                addPrerequisite(MatchField.eth_type, (short)0x86DD, matchFields);
            break;
            // IP proto and dscp require an eth_type
        case ip_proto:
        case ip_dscp:
            // null means any EtherType; MatchBuilder still needs eth_type given explicitly to
            // supply the value.
            addPrerequisite(MatchField.eth_type, null, matchFields);
            break;
            // Transport addresses imply IP proto
        case tcp_dst:
        case tcp_src:
            addPrerequisite(MatchField.ip_proto, (byte)6, matchFields);
            break;
        case udp_dst:
        case udp_src:
            addPrerequisite(MatchField.ip_proto, (byte)17, matchFields);
            break;
            // ICMP type and code imply IP proto
        case icmp_type:
        case icmp_code:
            addPrerequisite(MatchField.ip_proto, (byte)1, matchFields);
            // Runs after ip_proto, whose null eth_type reads as absent, so 0x0800 replaces it
            // instead of conflicting.
            addPrerequisite(MatchField.eth_type, (short)0x0800, matchFields);
            break;
            // ICMPv6 type and code imply IP proto
        case icmp6_type:
        case icmp6_code:
            addPrerequisite(MatchField.ip_proto, (byte)58, matchFields);
            addPrerequisite(MatchField.eth_type, (short)0x86DD, matchFields);
            break;
        default:
            break;
        }
    }

    /**
     * Add a specific prerequisite value for a match field.
     *
     * If the prerequisite is not found, it is added. If a prerequisite for the
     * same field is found, with a different value, an exception is thrown. In the
     * event that either prerequisite does not have a specified ({@code null})
     * value, no error is thrown, and null should be considered to indicate any
     * value.
     *
     * @param field the prerequisite field
     * @param value the prerequisite field value to add, or null for a field
     * check only
     * @param matchFields the map collecting the prerequisite fields
     */
    private static void addPrerequisite(MatchField field, Object value, Map<MatchField, Object> matchFields) throws MatchParseException {
        // A stored null reads the same as no entry. e.g. tcp_dst with udp_dst gives ip_proto 6 and
        // 17 and throws.
        Object currentValue = matchFields.get(field);
        if (currentValue == null) {
            matchFields.put(field, value);
            field.addPrerequisitesFor(value, matchFields);
        } else if (value != null && !(currentValue.equals(value))) {
            // conflicting prerequisite
            throw new MatchParseException("MatchField.addPrerequisite", "conflicting prerequisite values for field " + field + ": " + NumberParser.format(currentValue) + " and " + NumberParser.format(value));
        }
    }
}
