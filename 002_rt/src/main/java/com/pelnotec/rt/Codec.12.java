/*
 * Decodes two fixed-layout counter blocks from a ByteBuffer and hands each decoded value to
 * SampleContext, which records it as a named metric in a MetricStore. reportA10Counters reads 57
 * consecutive 64-bit values and records every one under an "a10_" name. reportBcmCounters reads 36
 * consecutive 32-bit values, most of them pairs of a current count and its maximum, and records
 * counts, maxima and percent utilization under "bcm_" names. Each call advances the buffer's
 * position by a fixed amount, 456 or 144 bytes, so the caller must place the buffer at the start
 * of a block and can keep reading after it. Every metric from one call carries the same agent,
 * data source index and name, timestamp and udp flag.
 */
package com.pelnotec.rt;

import java.nio.ByteBuffer;

/**
 * Holds only static members and keeps no state between calls, so the two decoders share nothing
 * except the buffer the caller passes in.
 */
public class Codec {
    /**
     * Package-private, so other classes in com.pelnotec.rt can refer to it.
     */
    static final String TOPOLOGY_NAME = "TOPOLOGY";
    /**
     * Index-to-name table for HTTP methods: 0 is OTHER, 1 OPTIONS, 2 GET, and so on up to 8
     * CONNECT. With nine entries, only indexes 0 through 8 are valid; indexing with 9 or a
     * negative value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] HTTP_METHODS = new String[] {"OTHER", "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};

	/*
	 *  reportA10Counters()
	 *    decode the A10 counter block and record each counter.
	 */
    private static void reportA10Counters(ByteBuffer buff, long time, AgentAddress agent, MetricStore store, 
    		int ds_index, String ds_name, SampleContext cntx, boolean udp) {
        // Every field is read before any metric is recorded. If fewer than 456 bytes (57 longs of
        // 8 bytes) remain, getLong throws BufferUnderflowException partway through, no a10 metric
        // is stored, and the reads already done have moved the position. The read order is the
        // wire layout: adding, removing or swapping one getLong shifts every later field by 8
        // bytes. Byte order is whatever the caller set on the buffer; ByteBuffer is big-endian by
        // default.
        long tcp_rcv = buff.getLong();
        long tcp_est = buff.getLong();
        long tcp_out_rst = buff.getLong();
        long tcp_syn_rcv = buff.getLong();
        long tcp_syn_cookie_snt = buff.getLong();
        long tcp_syn_cookie_snt_failed = buff.getLong();
        long tcp_syn_cookie_failed = buff.getLong();
        // Read like every other field and stored unchanged, with no conversion from a count to a
        // rate.
        long tcp_syn_rate = buff.getLong();
        long tcp_drop = buff.getLong();
        long tcp_src_drop = buff.getLong();
        long tcp_src_conn_rate_drop = buff.getLong();
        long tcp_src_pkt_rate_drop = buff.getLong();
        long tcp_src_conn_limit_drop = buff.getLong();
        long tcp_src_blacklist_drop = buff.getLong();
        long tcp_dst_conn_rate_drop = buff.getLong();
        long tcp_dst_pkt_rate_drop = buff.getLong();
        long tcp_dst_conn_limit_drop = buff.getLong();
        long tcp_dst_blacklist_drop = buff.getLong();
        long tcp_srcdst_conn_rate_drop = buff.getLong();
        long tcp_srcdst_pkt_rate_drop = buff.getLong();
        long tcp_srcdst_conn_limit_drop = buff.getLong();
        long tcp_reset_client = buff.getLong();
        long tcp_reset_server = buff.getLong();
        // UDP fields start at byte offset 184 of the block, after the 23 TCP values read above (23
        // × 8 = 184).
        long udp_rcv = buff.getLong();
        long udp_drop = buff.getLong();
        long udp_src_drop = buff.getLong();
        long udp_src_conn_rate_drop = buff.getLong();
        long udp_src_pkt_rate_drop = buff.getLong();
        long udp_src_conn_limit_drop = buff.getLong();
        long udp_src_blacklist_drop = buff.getLong();
        long udp_dst_conn_rate_drop = buff.getLong();
        long udp_dst_pkt_rate_drop = buff.getLong();
        long udp_dst_conn_limit_drop = buff.getLong();
        long udp_dst_blacklist_drop = buff.getLong();
        long udp_srcdst_conn_rate_drop = buff.getLong();
        long udp_srcdst_pkt_rate_drop = buff.getLong();
        long udp_srcdst_conn_limit_drop = buff.getLong();
        // Begins the mixed tail of the block at offset 296 (37 × 8). Fields from here on are not
        // grouped by protocol.
        long stateless_pkt = buff.getLong();
        long ip_out_noroute = buff.getLong();
        long other_proto_drop = buff.getLong();
        long other_src_drop = buff.getLong();
        // This TCP counter sits at offset 328 (41 × 8), away from the other TCP fields. Its read
        // must stay here even though its name matches the earlier group.
        long tcp_syn_cookie_pass = buff.getLong();
        long dst_entry_learned = buff.getLong();
        long src_entry_learned = buff.getLong();
        long src_entry_hit = buff.getLong();
        long dst_entry_hit = buff.getLong();
        long icmp_drop = buff.getLong();
        long icmp_src_drop = buff.getLong();
        long icmp_pkt_exceeded_drop = buff.getLong();
        long dns_malformed_pkt = buff.getLong();
        long dns_query_any_drop = buff.getLong();
        // The six sync fields take offsets 408 through 455, so the block ends exactly 456 bytes
        // after its start.
        long sync_src_sent = buff.getLong();
        long sync_srcdst_sent = buff.getLong();
        long sync_dst_sent = buff.getLong();
        long sync_src_receive = buff.getLong();
        long sync_srcdst_receive = buff.getLong();
        long sync_dst_rcp = buff.getLong();
        
        // Values are recorded in read order as raw longs, with no delta, scaling or filtering, so
        // zeros are recorded too. getLong is signed: a counter with its top bit set reaches the
        // store as a negative number. The udp argument is this method's parameter passed through
        // unchanged, not anything decoded from the block.
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_rcv", tcp_rcv, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_est", tcp_est, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_out_rst", tcp_out_rst, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_syn_rcv", tcp_syn_rcv, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_syn_cookie_snt", tcp_syn_cookie_snt, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_syn_cookie_snt_failed", tcp_syn_cookie_snt_failed, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_syn_cookie_failed", tcp_syn_cookie_failed, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_syn_rate", tcp_syn_rate, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_drop", tcp_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_src_drop", tcp_src_drop, time, udp);

        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_src_conn_rate_drop", tcp_src_conn_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_src_pkt_rate_drop", tcp_src_pkt_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_src_conn_limit_drop", tcp_src_conn_limit_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_src_blacklist_drop", tcp_src_blacklist_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_dst_conn_rate_drop", tcp_dst_conn_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_dst_pkt_rate_drop", tcp_dst_pkt_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_dst_conn_limit_drop", tcp_dst_conn_limit_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_dst_blacklist_drop", tcp_dst_blacklist_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_srcdst_conn_rate_drop", tcp_srcdst_conn_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_srcdst_pkt_rate_drop", tcp_srcdst_pkt_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_srcdst_conn_limit_drop", tcp_srcdst_conn_limit_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_reset_client", tcp_reset_client, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_reset_server", tcp_reset_server, time, udp);
        // The metric names give the grouping only. Every value is recorded with the same ds_index,
        // ds_name, time and udp arguments as the TCP ones.
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_rcv", udp_rcv, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_drop", udp_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_src_drop", udp_src_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_src_conn_rate_drop", udp_src_conn_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_src_pkt_rate_drop", udp_src_pkt_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_src_conn_limit_drop", udp_src_conn_limit_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_src_blacklist_drop", udp_src_blacklist_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_dst_conn_rate_drop", udp_dst_conn_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_dst_pkt_rate_drop", udp_dst_pkt_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_dst_conn_limit_drop", udp_dst_conn_limit_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_dst_blacklist_drop", udp_dst_blacklist_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_srcdst_conn_rate_drop", udp_srcdst_conn_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_srcdst_pkt_rate_drop", udp_srcdst_pkt_rate_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_udp_srcdst_conn_limit_drop", udp_srcdst_conn_limit_drop, time, udp);
        // The order of the calls below does not depend on the read order. Only the pairing of each
        // name with its variable matters, so moving a call is harmless but swapping a variable
        // mislabels a metric.
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_stateless_pkt", stateless_pkt, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_ip_out_noroute", ip_out_noroute, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_other_proto_drop", other_proto_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_other_src_drop", other_src_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_tcp_syn_cookie_pass", tcp_syn_cookie_pass, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_dst_entry_learned", dst_entry_learned, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_src_entry_learned", src_entry_learned, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_src_entry_hit", src_entry_hit, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_dst_entry_hit", dst_entry_hit, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_icmp_drop", icmp_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_icmp_src_drop", icmp_src_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_icmp_pkt_exceeded_drop", icmp_pkt_exceeded_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_dns_malformed_pkt", dns_malformed_pkt, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_dns_query_any_drop", dns_query_any_drop, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_sync_src_sent", sync_src_sent, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_sync_srcdst_sent", sync_srcdst_sent, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_sync_dst_sent", sync_dst_sent, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_sync_src_receive", sync_src_receive, time, udp);
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_sync_srcdst_receive", sync_srcdst_receive, time, udp);
        // Last of 57 records; after this call the buffer position is 456 bytes past where the
        // method started.
        cntx.addLongMetric(store, agent, ds_index, ds_name, "a10_sync_dst_rcp", sync_dst_rcp, time, udp);
    }
	/*
	 *  reportBcmCounters()
	 *    decode Broadcom table usage; entries, maximum and utilization
	 *    are only recorded when a maximum is reported.
	 */
    private static void reportBcmCounters(ByteBuffer buff, long time, AgentAddress agent, MetricStore store, 
    		int ds_index, String ds_name, SampleContext cntx, boolean udp) {
    	// All 36 ints (144 bytes) are read before anything is recorded. A short buffer throws
    	// BufferUnderflowException before any bcm metric is stored. Most fields come in
    	// value-then-maximum pairs. The read order fixes the layout even for values that are later
    	// skipped, so no getInt may be dropped when a metric is removed.
    	int host_entries = buff.getInt();
    	int host_entries_max = buff.getInt();
    	int ipv4_entries = buff.getInt();
    	int ipv4_entries_max = buff.getInt();
    	int ipv6_entries = buff.getInt();
    	int ipv6_entries_max = buff.getInt();
    	int ipv4_ipv6_entries = buff.getInt();
    	int ipv4_ipv6_entries_max = buff.getInt();
    	int long_ipv6_entries = buff.getInt();
    	int long_ipv6_entries_max = buff.getInt();
    	int total_routes = buff.getInt();
    	int total_routes_max = buff.getInt();
    	int ecmp_nexthops = buff.getInt();
    	int ecmp_nexthops_max = buff.getInt();
    	int mac_entries = buff.getInt();
    	int mac_entries_max = buff.getInt();
    	// These four counts have no paired maximum in the layout. Their position between the MAC
    	// pair and the ACL fields must be kept.
    	int ipv4_neighbors = buff.getInt();
    	int ipv6_neighbors = buff.getInt();
    	int ipv4_routes = buff.getInt();
    	int ipv6_routes = buff.getInt();
    	// The ACL part is 16 ints: ingress entries, counters, meters and slices, then the same
    	// four for egress, each as a value-then-maximum pair.
    	int acl_ingress_entries = buff.getInt();
    	int acl_ingress_entries_max = buff.getInt();
    	int acl_ingress_counters = buff.getInt();
    	int acl_ingress_counters_max = buff.getInt();
    	int acl_ingress_meters = buff.getInt();
    	int acl_ingress_meters_max = buff.getInt();
    	int acl_ingress_slices = buff.getInt();
    	int acl_ingress_slices_max = buff.getInt();
    	int acl_egress_entries = buff.getInt();
    	int acl_egress_entries_max = buff.getInt();
    	int acl_egress_counters = buff.getInt();
    	int acl_egress_counters_max = buff.getInt();
    	int acl_egress_meters = buff.getInt();
    	int acl_egress_meters_max = buff.getInt();
    	int acl_egress_slices = buff.getInt();
    	int acl_egress_slices_max = buff.getInt();
    	
    	// A maximum of zero or less suppresses all three metrics for this table, so a table the
    	// sender reports without a capacity leaves no entry, maximum or utilization in the store.
    	// It also keeps the division from running with a zero divisor, which in float would give
    	// Infinity or NaN rather than throw.
    	if(host_entries_max > 0) {
        	// The cast to int does nothing because the value is already an int. The count is
        	// recorded as read, signed.
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_host_entries", (int)host_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_host_entries_max", (int)host_entries_max, time, udp);
        	// Utilization is entries divided by maximum in float, then multiplied by 100.0 in
        	// double, then narrowed back to float. Example: 3000 entries with a maximum of 12000
        	// gives 0.25, recorded as 25.0. Entries above the maximum give a value over 100,
        	// because nothing clamps it.
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_host_utilization", (float)(100.0 * ((float)host_entries / (float)host_entries_max)), time, udp);
    	}
    	
    	if(ipv4_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv4_entries", (int)ipv4_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv4_entries_max", (int)ipv4_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_ipv4_utilization", (float)(100.0 * ((float)ipv4_entries / (float)ipv4_entries_max)), time, udp);
    	}

    	// Same guard-and-record pattern as the host table, applied to the IPv6 pair. A zero
    	// maximum here does not affect any other table.
    	if(ipv6_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv6_entries", (int)ipv6_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv6_entries_max", (int)ipv6_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_ipv6_utilization", (float)(100.0 * ((float)ipv6_entries / (float)ipv6_entries_max)), time, udp);
    	}

    	if(ipv4_ipv6_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv4_ipv6_entries", (int)ipv4_ipv6_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv4_ipv6_entries_max", (int)ipv4_ipv6_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_ipv4_ipv6_utilization", (float)(100.0 * ((float)ipv4_ipv6_entries / (float)ipv4_ipv6_entries_max)), time, udp);
    	}

    	if(long_ipv6_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_long_ipv6_entries", (int)long_ipv6_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_long_ipv6_entries_max", (int)long_ipv6_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_long_ipv6_utilization", (float)(100.0 * ((float)long_ipv6_entries / (float)long_ipv6_entries_max)), time, udp);
    	}

    	// Here the name for the utilization metric keeps the full "total_routes" stem, while host,
    	// ipv4, ipv6 and mac use a shorter stem. Anything that reads these metrics must use the
    	// exact strings shown.
    	if(total_routes_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_total_routes", (int)total_routes, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_total_routes_max", (int)total_routes_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_total_routes_utilization", (float)(100.0 * ((float)total_routes / (float)total_routes_max)), time, udp);
    	}

    	// Equal-cost multipath next hops follow the same rule: recorded only when the reported
    	// maximum is positive.
    	if(ecmp_nexthops_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ecmp_nexthops", (int)ecmp_nexthops, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ecmp_nexthops_max", (int)ecmp_nexthops_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_ecmp_nexthops_utilization", (float)(100.0 * ((float)ecmp_nexthops / (float)ecmp_nexthops_max)), time, udp);
    	}

    	// The MAC table uses the short "bcm_mac_utilization" name, while its count and maximum
    	// keep "entries".
    	if(mac_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_mac_entries", (int)mac_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_mac_entries_max", (int)mac_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_mac_utilization", (float)(100.0 * ((float)mac_entries / (float)mac_entries_max)), time, udp);
    	}
    	
    	// These four are recorded unconditionally, including when they are zero, because the
    	// layout has no maximum to guard them. They never produce a utilization metric.
    	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv4_neighbors", (int)ipv4_neighbors, time, udp);
    	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv6_neighbors", (int)ipv6_neighbors, time, udp);
    	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv4_routes", (int)ipv4_routes, time, udp);
    	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_ipv6_routes", (int)ipv6_routes, time, udp);

    	// For ACL entries the utilization name leaves out "entries"
    	// ("bcm_acl_ingress_utilization"). The counters, meters and slices tables below keep their
    	// stem in the name.
    	if(acl_ingress_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_entries", (int)acl_ingress_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_entries_max", (int)acl_ingress_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_utilization", (float)(100.0 * ((float)acl_ingress_entries / (float)acl_ingress_entries_max)), time, udp);
    	}

    	// Each ACL resource is guarded on its own maximum. Ingress counters can be recorded while
    	// ingress entries are skipped, and the reverse.
    	if(acl_ingress_counters_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_counters", (int)acl_ingress_counters, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_counters_max", (int)acl_ingress_counters_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_counters_utilization", (float)(100.0 * ((float)acl_ingress_counters / (float)acl_ingress_counters_max)), time, udp);
    	}

    	if(acl_ingress_meters_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_meters", (int)acl_ingress_meters, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_meters_max", (int)acl_ingress_meters_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_meters_utilization", (float)(100.0 * ((float)acl_ingress_meters / (float)acl_ingress_meters_max)), time, udp);
    	}

    	// Slices follow the same formula. For example, 3 slices used of a maximum of 8 give 37.5.
    	if(acl_ingress_slices_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_slices", (int)acl_ingress_slices, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_slices_max", (int)acl_ingress_slices_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_ingress_slices_utilization", (float)(100.0 * ((float)acl_ingress_slices / (float)acl_ingress_slices_max)), time, udp);
    	}

    	// The egress blocks mirror the ingress ones field for field, using the later 8 ints of the
    	// ACL part.
    	if(acl_egress_entries_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_entries", (int)acl_egress_entries, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_entries_max", (int)acl_egress_entries_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_utilization", (float)(100.0 * ((float)acl_egress_entries / (float)acl_egress_entries_max)), time, udp);
    	}

    	if(acl_egress_counters_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_counters", (int)acl_egress_counters, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_counters_max", (int)acl_egress_counters_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_counters_utilization", (float)(100.0 * ((float)acl_egress_counters / (float)acl_egress_counters_max)), time, udp);
    	}

    	// Egress meters are recorded only when their maximum is positive, like every other paired
    	// value.
    	if(acl_egress_meters_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_meters", (int)acl_egress_meters, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_meters_max", (int)acl_egress_meters_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_meters_utilization", (float)(100.0 * ((float)acl_egress_meters / (float)acl_egress_meters_max)), time, udp);
    	}

    	// Last guarded table. Whether or not it records anything, the buffer position already ends
    	// 144 bytes past the block start, because all reads happened at the top of the method.
    	if(acl_egress_slices_max > 0) {
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_slices", (int)acl_egress_slices, time, udp);
        	cntx.addIntMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_slices_max", (int)acl_egress_slices_max, time, udp);
        	cntx.addFloatMetric(store, agent, ds_index, ds_name, "bcm_acl_egress_slices_utilization", (float)(100.0 * ((float)acl_egress_slices / (float)acl_egress_slices_max)), time, udp);
    	}
    }
}
