/*
 * Names the flow actions accepted in text form. parse maps a name to its constant and turns an
 * unknown name into an ActionParseException.
 */
package com.pelnotec.rt.flow.model;

public enum ActionType {
    output, set_vlan_vid, set_vlan_pcp, strip_vlan, set_eth_src,
    set_dl_src, set_eth_dst, set_dl_dst, set_ip_src, set_nw_src,
    set_ip_dst, set_nw_dst, set_ip_dscp, set_tcp_dst_port,
    set_tcp_src_port, set_udp_src_port, set_udp_dst_port,
    set_icmp_type, set_icmp_code, set_icmp6_type, set_icmp6_code,
    enqueue, goto_table, vendor;

    public static ActionType parse(String action) throws ActionParseException {
        try {
            return ActionType.valueOf(action);
        } catch(IllegalArgumentException e) {
            throw new ActionParseException("ActionField.parse", action + " is not a valid action");
        }
    }

    public String getName() {
        return name();
    }
}
