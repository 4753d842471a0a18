package com.pelnotec.rt.openflow10;

import com.pelnotec.rt.flow.model.IpPrefix;
import com.pelnotec.rt.flow.model.MatchField;
import com.pelnotec.rt.flow.model.MatchParseException;

import java.util.Map;

import org.openflow.protocol.OFMatch;

/**
 * Parse match fields for OF 1.0.
 *
 */
class MatchParser {
    
    /**
     * Create OF 1.0 match.
     *
     * @param matchFields mapping from MatchField to value
     * @return OFMatch object
     * @throws MatchParseException if match is not valid
     */
    static OFMatch createMatch(Map<MatchField,Object> matchFields)
            throws MatchParseException {
        // Explicit fields are set first, then any prerequisite fields they need, all into the same
        // wildcard word.
        OFMatch match = new OFMatch();
        for ( Map.Entry<MatchField,Object> me : matchFields.entrySet() ) 
            setMatchField(me.getKey(), me.getValue(), match);
        // A prerequisite is applied only when the caller's map lacks that field, so an explicit
        // value always wins. A missing prerequisite with a null value has nothing to set, so the
        // match fails.
        for ( Map.Entry<MatchField,Object> me : MatchField.withPrerequisites(matchFields).entrySet() ) {
            if ( !matchFields.containsKey(me.getKey()) ) {
                if ( me.getValue() != null ) setMatchField(me.getKey(), me.getValue(), match);
                else throw new MatchParseException("MatchParser.createMatch",
                        "no value specified for prerequisite field " + me.getKey());
            }
        }
        return match;        
    }           
    
    /**
     * Set an individual match field within the match.
     *
     * @param field match field
     * @param value value of match field
     * @param match OF match
     * @throws MatchParseException 
     */
    private static void setMatchField(MatchField field, Object value, OFMatch match) throws MatchParseException {
        // Wildcards are read back from the match so that bits cleared by earlier fields stay
        // cleared. Each value must have the boxed type its case casts to, or the cast throws
        // ClassCastException.
        int wildcards = match.getWildcards();
        // clear the OF1.0 wildcard bit of each field that is set
        switch (field) {
          case in_port:
              match.setInputPort(((Integer)value).shortValue());
              wildcards &= ~OFMatch.OFPFW_IN_PORT;
              break;
          case eth_vlan_vid:
          case dl_vlan:
              match.setDataLayerVirtualLan(((Short)value).shortValue());
              wildcards &= ~OFMatch.OFPFW_DL_VLAN;
              break;
          case eth_vlan_pcp:
          case dl_vpcp:
              match.setDataLayerVirtualLanPriorityCodePoint(((Byte)value).byteValue());
              wildcards &= ~OFMatch.OFPFW_DL_VLAN_PCP;
              break;
          case eth_src:
          case dl_src:
              match.setDataLayerSource((byte[])value);
              wildcards &= ~OFMatch.OFPFW_DL_SRC;
              break;
          case eth_dst:
          case dl_dst:
              match.setDataLayerDestination((byte[])value);
              wildcards &= ~OFMatch.OFPFW_DL_DST;
              break;
          case eth_type:
          case dl_type:
              match.setDataLayerType(((Short)value).shortValue());
              wildcards &= ~OFMatch.OFPFW_DL_TYPE;
              break;
          case ip_dscp:
              // OF1.0 keeps DSCP in the upper six bits of the ToS byte, so DSCP 46 becomes 184.
              match.setNetworkTypeOfService((byte)(((Byte)value).byteValue() << 2));
              wildcards &= ~OFMatch.OFPFW_NW_TOS;
              break;
          case ip_proto:
              match.setNetworkProtocol(((Byte)value).byteValue());
              wildcards &= ~OFMatch.OFPFW_NW_PROTO;
              break;
          case ip_src:
          case nw_src:
              wildcards &= ~applyCidrMask(field, (IpPrefix)value, match);
              break;
          case ip_dst:
          case nw_dst:
              wildcards &= ~applyCidrMask(field, (IpPrefix)value, match);
              break;
          case tcp_src:
          case udp_src:
              match.setTransportSource(((Short)value).shortValue());
              wildcards &= ~OFMatch.OFPFW_TP_SRC;
              break;
          case tcp_dst:
          case udp_dst:
              match.setTransportDestination(((Short)value).shortValue());
              wildcards &= ~OFMatch.OFPFW_TP_DST;
              break;
          case icmp_type:
              // ICMP type and code reuse the transport port fields and their wildcard bits.
              // Masking with 0xFF keeps the value unsigned, so a byte of -56 becomes 200.
              match.setTransportSource((short)(((Byte)value).byteValue() & 0xFF));
              wildcards &= ~OFMatch.OFPFW_TP_SRC;
              break;
          case icmp_code:
              match.setTransportDestination((short)(((Byte)value).byteValue() & 0xFF));
              wildcards &= ~OFMatch.OFPFW_TP_DST;
              break;
          default:            
              throw new MatchParseException("MatchParser.addMatchField","cannot create OF1.0 match for field " + field);
        }
        // The local copy must be written back, or the cleared bits are lost.
        match.setWildcards(wildcards);
    }
    
        /**
    * Constrain a field using a CIDR prefix. This will fail if used with
    * any field other than nw_src, ip_src, nw_dst or ip_dst.
    *
    * @param field Either nw_src/ip_src or nw_dst/ip_dst
    * @param prefix CIDR prefix
    * @param match OF match
    * @throws MatchParseException
    */
    private static int applyCidrMask(MatchField field, IpPrefix prefix, OFMatch match) throws MatchParseException{
       
        if(prefix.isIPv4()) { 
            // Zero wildcarded bits means an exact match when no prefix length is given. A /24
            // gives 8 and a /0 gives 32, which still fits the six-bit field.
            int maskSize = 0;
            if(prefix.hasPrefix())
                maskSize = 32 - prefix.getPrefixLength();
            int addressAsInteger = (Integer) prefix.getAddress();
            // number of wildcarded address bits, placed in the source or destination wildcard bits
            switch(field) {
                case nw_src:
                case ip_src:
                    match.setNetworkSource(addressAsInteger);
                    // The complement is returned because the caller clears the returned bits. For
                    // a /24, 8<<8 is 0x800 and this returns 0x3700, so only the 0x800 bit of the
                    // source field can stay set.
                    return (~(maskSize << OFMatch.OFPFW_NW_SRC_SHIFT)) & OFMatch.OFPFW_NW_SRC_MASK;
                    
                case nw_dst:
                case ip_dst:
                    match.setNetworkDestination(addressAsInteger);
                    // This uses the same encoding shifted to bit 14. For a /24, 8<<14 is 0x20000
                    // and this returns 0xdc000.
                    return (~(maskSize << OFMatch.OFPFW_NW_DST_SHIFT)) & OFMatch.OFPFW_NW_DST_MASK;

            }
            // This is reached only for fields without a case above. It is unchecked, unlike the
            // IPv6 failure.
            throw new IllegalArgumentException("illegal field for CIDR: " + field);
        }
        else throw new MatchParseException("MatchParser.setFromCIDR","cannot use IPv6 address " + prefix + " with OF1.0");
    }
}
