package com.pelnotec.rt.flow.actions;

import com.pelnotec.rt.flow.model.IpPrefix;
import com.pelnotec.rt.flow.model.MatchField;
import com.pelnotec.rt.flow.model.MatchParseException;
import com.pelnotec.rt.flow.model.MatchValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.openflow.protocol.openflow_1_3.OFMatch;
import org.openflow.protocol.openflow_1_3.OFMatchField;
import org.openflow.protocol.openflow_1_3.OFOXMFieldType;

/**
 * Turns parsed match fields into an OpenFlow 1.3 match and reports which OXM fields it uses.
 */
class MatchBuilder {
    /**
     * Build a new OFMatch object from match fields given, and prerequisites required
     * (if the match fields do not already include them).
     */
    static OFMatch build(Map<MatchField, Object> matchFields, Set<OFOXMFieldType> explicitFields, Set<OFOXMFieldType> matchedFields, Set<OFOXMFieldType> maskedFields) throws MatchParseException {

        // OXM field types with their values, ordered by type
        Map<OFOXMFieldType, Object> fields = new TreeMap<OFOXMFieldType, Object>();
        // Prerequisites come from the given fields only; the three Set arguments are added to and
        // never cleared.
        Map<MatchField, Object> augmentedMatchFields = MatchField.withPrerequisites(matchFields);
        // Note the fields given explicitly that are not also
        // implied as prerequisites.
        for(Map.Entry<MatchField, Object> e : matchFields.entrySet()) {
            Object value = e.getValue();
            OFOXMFieldType oxmField = toOXMFieldType(e.getKey(), value);
            // fields is a TreeMap keyed by OXM type, so output order is fixed and aliases such as
            // dl_dst and eth_dst collapse to one entry.
            fields.put(oxmField, value);
            // e.g. ip_proto 6 given with tcp_dst is also implied, so it is matched but not
            // explicit.
            if (!augmentedMatchFields.containsKey(e.getKey())) {
                explicitFields.add(oxmField);
            }
        }
        // Add in all prerequisites that have not specifically been configured
        for(Map.Entry<MatchField, Object> e : augmentedMatchFields.entrySet()) {
            // A given field always wins over its implied value; the implied one is used only when
            // that name was not given.
            if (!matchFields.containsKey(e.getKey())){
                Object value = e.getValue();
                // A prerequisite needs a value of its own,
                // e.g. the required IPv4 or IPv6 EtherType
                if (value != null) {
                    fields.put(toOXMFieldType(e.getKey(), value), value);
                } else {
                    // e.g. ip_proto alone implies eth_type with no value, and fails here unless
                    // eth_type is given.
                    throw new MatchParseException("MatchParser.createMatch", "no value specified for prerequisite field " + e.getKey());
                }
            }
        }
        // build match fields
        List<OFMatchField> matchFieldLst = new ArrayList<OFMatchField>(fields.size());
        for(Map.Entry<OFOXMFieldType, Object> e : fields.entrySet()) {
            OFOXMFieldType oxmField = e.getKey();
            Object value = e.getValue();
            if (value instanceof MatchValue) {
                MatchValue prefix = (MatchValue)value;
                // Only an address with a prefix is masked and listed in maskedFields; a plain
                // address matches exactly.
                if (prefix.hasPrefix()) {
                    matchFieldLst.add(new OFMatchField(oxmField, prefix.getAddress(), prefix.getMask()));
                    maskedFields.add(oxmField);
                } else {
                    matchFieldLst.add(new OFMatchField(oxmField, prefix.getAddress()));
                }
            } else {
                matchFieldLst.add(new OFMatchField(oxmField, value));
            }
            // Every emitted field is recorded, masked or not.
            matchedFields.add(oxmField);
        }
        OFMatch ofMatch = new OFMatch();
        ofMatch.setMatchFields(matchFieldLst);
        return ofMatch;
    }


    /**
     * Convert a MatchField to an OpenFlow 1.3 OXM field.
     * @param field the match field
     * @param value the field value, used to tell IPv4 from IPv6 addresses
     * @return the OXM field type
     */
    private static OFOXMFieldType toOXMFieldType(MatchField field, Object value) throws MatchParseException {
        switch(field) {
        case eth_dst:
        case dl_dst:   return OFOXMFieldType.ETH_DST;
        case eth_src:
        case dl_src:   return OFOXMFieldType.ETH_SRC;
        case eth_type:
        case dl_type:  return OFOXMFieldType.ETH_TYPE;
        case in_port:  return OFOXMFieldType.IN_PORT;
        case ip_dst:
        // The value must be an IpPrefix; its address family picks the IPv4 or IPv6 field.
        case nw_dst:   return selectIpField(OFOXMFieldType.IPV4_DST, OFOXMFieldType.IPV6_DST, (IpPrefix)value);
        case ip_src:
        case nw_src:   return selectIpField(OFOXMFieldType.IPV4_SRC, OFOXMFieldType.IPV6_SRC, (IpPrefix)value);
        case ip_dscp:  return OFOXMFieldType.IP_DSCP;
        case ip_proto: return OFOXMFieldType.IP_PROTO;
        case tcp_dst:  return OFOXMFieldType.TCP_DST;
        case tcp_src:  return OFOXMFieldType.TCP_SRC;
        case udp_dst:  return OFOXMFieldType.UDP_DST;
        case udp_src:  return OFOXMFieldType.UDP_SRC;
        case icmp_type: return OFOXMFieldType.ICMPV4_TYPE;
        case icmp_code: return OFOXMFieldType.ICMPV4_CODE;
        case icmp6_type: return OFOXMFieldType.ICMPV6_TYPE;
        case icmp6_code: return OFOXMFieldType.ICMPV6_CODE;
        case dl_vlan: 
        case eth_vlan_vid: return OFOXMFieldType.VLAN_VID;
        case dl_vpcp: 
        case eth_vlan_pcp: return OFOXMFieldType.VLAN_PCP;
        // Reached only by a MatchField added without a case here.
        default:
            throw new MatchParseException("MatchParser.getOXMFieldType", "cannot create OF1.3 match for field " + field);
        }
    }

    private static OFOXMFieldType selectIpField(OFOXMFieldType v4Type, OFOXMFieldType v6Type, IpPrefix ipPrefix) {
        return ipPrefix.isIPv4() ? v4Type : v6Type;
    }
}
