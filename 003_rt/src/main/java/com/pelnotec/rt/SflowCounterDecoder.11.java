package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import java.nio.ByteBuffer;

/**
 * Decodes fixed-layout counter blocks from a ByteBuffer into CounterSampler calls. Each report
 * method reads a fixed number of bytes from the buffer's current position. It passes nameCache,
 * agent, mtu, type, timestamp and trim through unchanged to every sink call.
 */
public final class SflowCounterDecoder {

    static final int LIMIT = 100000;
    public static final String MACHINE_TYPE = "machine_type";

    private static final int UNSET = -1;
    private static final String[] OS_NAMES = {"unknown","other","linux","windows","darwin",
        "hpux","aix","dragonfly","freebsd","netbsd","openbsd","osf","solaris","java"};

    /**
     * Reads one memcache block: 27 four-byte ints, then four eight-byte longs, 140 bytes in all,
     * and the buffer position advances by exactly that much. Every read comes before the first
     * sink call. If fewer than 140 bytes remain, ByteBuffer throws BufferUnderflowException and
     * nothing from this block is emitted.
     */
    private static void reportMemcache(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int mtu, String type, CounterSampler sink, boolean trim) {
        // The order of these reads must match the record layout byte for byte. Moving, dropping or
        // retyping one read shifts every later field onto the wrong bytes.
        int cmd_set  = bb.getInt();
        int cmd_touch  = bb.getInt();
        int cmd_flush  = bb.getInt();
        int get_hits  = bb.getInt();
        int get_misses  = bb.getInt();
        int delete_hits  = bb.getInt();
        int delete_misses  = bb.getInt();
        int incr_hits  = bb.getInt();
        int incr_misses  = bb.getInt();
        int decr_hits  = bb.getInt();
        int decr_misses  = bb.getInt();
        int cas_hits  = bb.getInt();
        int cas_misses  = bb.getInt();
        int cas_badval  = bb.getInt();
        int auth_cmds  = bb.getInt();
        int auth_errors  = bb.getInt();
        int threads  = bb.getInt();
        int connection_yields  = bb.getInt();
        int listen_disabled  = bb.getInt();
        int curr_connections  = bb.getInt();
        int rejected_connections  = bb.getInt();
        int total_connections  = bb.getInt();
        int connection_structures  = bb.getInt();
        int evictions  = bb.getInt();
        int reclaimed  = bb.getInt();
        int curr_items  = bb.getInt();
        int total_items  = bb.getInt();
        long bytes_read  = bb.getLong();
        long bytes_written  = bb.getLong();
        long bytes  = bb.getLong();
        long limit_maxbytes  = bb.getLong();

        // The request total is the sum of the sixteen command and result fields. It uses int
        // arithmetic, so a large total wraps modulo 2^32 instead of widening.
        int cmds = cmd_set + cmd_touch + cmd_flush + get_hits
                + get_misses + delete_hits + delete_misses + incr_hits
                + incr_misses + decr_hits + decr_misses + cas_hits
                + cas_misses + cas_badval + auth_cmds + auth_errors;

        sink.counter32(nameCache, agent, mtu, type, "memcache_cmdset",cmd_set,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_cmdtouch",cmd_touch,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_cmdflush",cmd_flush,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_gethits",get_hits,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_getmisses",get_misses,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_deletehits",delete_hits,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_deletemisses",delete_misses,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_incrhits",incr_hits,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_incrmisses",incr_misses,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_decrhits",decr_hits,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_decrmisses",decr_misses,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_cashits",cas_hits,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_casmisses",cas_misses,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_casbadval",cas_badval,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_authcmds",auth_cmds,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_autherrors",auth_errors,timestamp,trim);

        // From here gauge and counter calls are chosen per field, not by field width. The 64-bit
        // bytes and maxbytes go to gauge, while bytes read and written go to counter64.
        sink.gauge(nameCache, agent, mtu, type, "memcache_threads",threads,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_connectionyields",connection_yields,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_listendisabled",listen_disabled,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_currentconnections",curr_connections,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_rejectedconnections",rejected_connections,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_connections",total_connections,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_connectionstructures",connection_structures,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_evictions",evictions,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_reclaimed",reclaimed,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_currentitems",curr_items,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_totalitems",total_items,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "memcache_bytesread",bytes_read,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "memcache_byteswritted",bytes_written,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_bytes",bytes,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "memcache_maxbytes",limit_maxbytes,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, "memcache_requests",cmds,timestamp,trim);
        // Hit rate and miss rate share the denominator get_hits + get_misses. For 30 hits and 10
        // misses the hit rate is 30 of 40 and the miss rate 10 of 40. A zero denominator is handed
        // to sink.ratio as is.
        sink.ratio(nameCache, agent, mtu, type, "memcache_hitrate",get_hits, get_hits + get_misses,timestamp,trim);
        sink.ratio(nameCache, agent, mtu, type, "memcache_missrate",get_misses, get_hits + get_misses,timestamp,trim);
    }

    /**
     * Reads one NVML block: four ints, two longs, then four more ints, 48 bytes in all. As in the
     * memcache block, all reads finish before anything is emitted.
     */
    private static void reportNvml(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int mtu, String type, CounterSampler sink, boolean trim) {
        int device_count  = bb.getInt();
        int processes  = bb.getInt();
        int gpu_time  = bb.getInt();
        int mem_time  = bb.getInt();
        long mem_total  = bb.getLong();
        long mem_free  = bb.getLong();
        int ecc_errors  = bb.getInt();
        int power  = bb.getInt();
        int temperature  = bb.getInt();
        int fanspeed  = bb.getInt();
 
        // a "3." prefix selects the vir_ metric names
        boolean virtual = type.startsWith("3.");
       
        // By this line all 48 bytes are consumed. A null type has already thrown at startsWith,
        // leaving the buffer advanced with nothing emitted. Every name below makes the same prefix
        // choice, so a new metric needs both spellings.
        sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_devicecount" : "nvml_devicecount",device_count,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_processes" : "nvml_processes",processes,timestamp,trim);
        // gpu_time and mem_time are 32-bit reads widened to long for counter64. getInt is signed,
        // so a wire value at or above 2^31 arrives here as a negative long.
        sink.counter64(nameCache, agent, mtu, type, virtual ? "vir_nvml_gputime" : "nvml_gputime",gpu_time,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, virtual ? "vir_nvml_memtime" : "nvml_memtime",mem_time,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_memtotal" : "nvml_memtotal",mem_total,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_memfree" : "nvml_memfree",mem_free,timestamp,trim);
        // Used memory and utilization are emitted only when mem_total is positive; with a zero
        // total the float division would give NaN. Example: total 8000 and free 2000 give used
        // 6000 and utilization 100 * 6000 / 8000 = 75.0. The division is done in float, so totals
        // above 2^24 are rounded before dividing.
        if(mem_total > 0) {
            sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_memused" : "nvml_memused",mem_total - mem_free,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_memutilization" : "nvml_memutilization",(float)(100.0*((float)(mem_total - mem_free) / (float)(mem_total))),timestamp,trim);
        }
        sink.counter32(nameCache, agent, mtu, type, virtual ? "vir_nvml_eccerrors" : "nvml_eccerrors",ecc_errors,timestamp,trim);
        sink.counter32(nameCache, agent, mtu, type, virtual ? "vir_nvml_power" : "nvml_power",power,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_temperature" : "nvml_temperature",temperature,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, virtual ? "vir_nvml_fanspeed" : "nvml_fanspeed",fanspeed,timestamp,trim);
    }

    /**
     * Reads one A10 block of 57 eight-byte longs, 456 bytes in all, and all reads come before any
     * emit. Every field goes out as counter64 with no derived values.
     */
    private static void reportA10(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int mtu, String type, CounterSampler sink, boolean trim) {
        long tcp_cpu_rcv  = bb.getLong();
        long tcp_cpu_est  = bb.getLong();
        long tcp_cpu_out_rst  = bb.getLong();
        long tcp_cpu_syn_rcv  = bb.getLong();
        long tcp_cpu_syn_cookie_snt  = bb.getLong();
        long tcp_cpu_syn_cookie_snt_failed = bb.getLong();
        long tcp_cpu_syn_cookie_failed  = bb.getLong();
        long tcp_cpu_syn_rate  = bb.getLong();
        long tcp_hw_drop  = bb.getLong();
        long tcp_hw_src_drop  = bb.getLong();
        long tcp_hw_src_conn_rate_drop  = bb.getLong();
        long tcp_hw_src_pkt_rate_drop = bb.getLong();
        long tcp_hw_src_conn_limit_drop = bb.getLong();
        long tcp_hw_src_blacklist_drop = bb.getLong();
        long tcp_hw_dst_conn_rate_drop = bb.getLong();
        long tcp_hw_dst_pkt_rate_drop = bb.getLong();
        long tcp_hw_dst_conn_limit_drop = bb.getLong();
        long tcp_hw_dst_blacklist_drop = bb.getLong();
        long tcp_hw_srcdst_conn_rate_drop = bb.getLong();
        long tcp_hw_srcdst_pkt_rate_drop = bb.getLong();
        long tcp_hw_srcdst_conn_limit_drop = bb.getLong();
        long tcp_reset_receive_from_client = bb.getLong();
        long tcp_reset_receive_from_server = bb.getLong();
        long udp_cpu_rcv  = bb.getLong();
        long udp_hw_drop  = bb.getLong();
        long udp_hw_src_drop  = bb.getLong();
        long udp_hw_src_conn_rate_drop  = bb.getLong();
        long udp_hw_src_pkt_rate_drop = bb.getLong();
        long udp_hw_src_conn_limit_drop = bb.getLong();
        long udp_hw_src_blacklist_drop = bb.getLong();
        long udp_hw_dst_conn_rate_drop = bb.getLong();
        long udp_hw_dst_pkt_rate_drop = bb.getLong();
        long udp_hw_dst_conn_limit_drop = bb.getLong();
        long udp_hw_dst_blacklist_drop = bb.getLong();
        long udp_hw_srcdst_conn_rate_drop = bb.getLong();
        long udp_hw_srcdst_pkt_rate_drop = bb.getLong();
        long udp_hw_srcdst_conn_limit_drop = bb.getLong();
        long pp_receive_stateless = bb.getLong();
        long no_route_ip = bb.getLong();
        long proto_not_available = bb.getLong();
        long other_src_drop = bb.getLong();
        long tcp_syn_cookie_pass = bb.getLong();
        long dst_entry_learned_hw = bb.getLong();
        long src_entry_learned_hw = bb.getLong();
        long src_entry_hit_hw = bb.getLong();
        long dst_entry_hit_hw = bb.getLong();
        long pp_icmp_drop = bb.getLong();
        long pp_icmp_src_drop = bb.getLong();
        long pp_icmp_packet_too_big = bb.getLong();
        long pp_dns_packet_malformed = bb.getLong();
        long pp_dns_query_any_drop = bb.getLong();
        long sync_src_sent = bb.getLong();
        long sync_srcdst_sent = bb.getLong();
        long sync_dst_sent = bb.getLong();
        long sync_src_receive = bb.getLong();
        long sync_srcdst_receive = bb.getLong();
        long sync_dst_rcp = bb.getLong();

        // Metric names drop the cpu_, hw_ and pp_ parts and sometimes reword the field. For
        // example, pp_icmp_packet_too_big is emitted as a10_icmp_pkt_exceeded_drop. When editing,
        // keep each name paired with its own variable rather than matching by spelling.
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_rcv",tcp_cpu_rcv,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_est",tcp_cpu_est,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_out_rst",tcp_cpu_out_rst,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_syn_rcv",tcp_cpu_syn_rcv,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_syn_cookie_snt",tcp_cpu_syn_cookie_snt,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_syn_cookie_snt_failed",tcp_cpu_syn_cookie_snt_failed,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_syn_cookie_failed",tcp_cpu_syn_cookie_failed,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_syn_rate",tcp_cpu_syn_rate,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_drop",tcp_hw_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_src_drop",tcp_hw_src_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_src_conn_rate_drop",tcp_hw_src_conn_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_src_pkt_rate_drop",tcp_hw_src_pkt_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_src_conn_limit_drop",tcp_hw_src_conn_limit_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_src_blacklist_drop",tcp_hw_src_blacklist_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_dst_conn_rate_drop",tcp_hw_dst_conn_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_dst_pkt_rate_drop",tcp_hw_dst_pkt_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_dst_conn_limit_drop",tcp_hw_dst_conn_limit_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_dst_blacklist_drop",tcp_hw_dst_blacklist_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_srcdst_conn_rate_drop",tcp_hw_srcdst_conn_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_srcdst_pkt_rate_drop",tcp_hw_srcdst_pkt_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_srcdst_conn_limit_drop",tcp_hw_srcdst_conn_limit_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_reset_client",tcp_reset_receive_from_client,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_reset_server",tcp_reset_receive_from_server,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_rcv",udp_cpu_rcv,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_drop",udp_hw_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_src_drop",udp_hw_src_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_src_conn_rate_drop",udp_hw_src_conn_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_src_pkt_rate_drop",udp_hw_src_pkt_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_src_conn_limit_drop",udp_hw_src_conn_limit_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_src_blacklist_drop",udp_hw_src_blacklist_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_dst_conn_rate_drop",udp_hw_dst_conn_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_dst_pkt_rate_drop",udp_hw_dst_pkt_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_dst_conn_limit_drop",udp_hw_dst_conn_limit_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_dst_blacklist_drop",udp_hw_dst_blacklist_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_srcdst_conn_rate_drop",udp_hw_srcdst_conn_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_srcdst_pkt_rate_drop",udp_hw_srcdst_pkt_rate_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_udp_srcdst_conn_limit_drop",udp_hw_srcdst_conn_limit_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_stateless_pkt",pp_receive_stateless,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_ip_out_noroute",no_route_ip,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_other_proto_drop",proto_not_available,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_other_src_drop",other_src_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_tcp_syn_cookie_pass",tcp_syn_cookie_pass,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_dst_entry_learned",dst_entry_learned_hw,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_src_entry_learned",src_entry_learned_hw,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_src_entry_hit",src_entry_hit_hw,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_dst_entry_hit",dst_entry_hit_hw,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_icmp_drop",pp_icmp_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_icmp_src_drop",pp_icmp_src_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_icmp_pkt_exceeded_drop",pp_icmp_packet_too_big,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_dns_malformed_pkt",pp_dns_packet_malformed,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_dns_query_any_drop",pp_dns_query_any_drop,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_sync_src_sent",sync_src_sent,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_sync_srcdst_sent",sync_srcdst_sent,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_sync_dst_sent",sync_dst_sent,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_sync_src_receive",sync_src_receive,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_sync_srcdst_receive",sync_srcdst_receive,timestamp,trim);
        sink.counter64(nameCache, agent, mtu, type, "a10_sync_dst_rcp",sync_dst_rcp,timestamp,trim);
    }

    /**
     * Reads one BCM block of 36 ints, 144 bytes, all before any emit. Most tables arrive as a
     * used/max pair read in that order.
     */
    private static void reportBcm(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int mtu, String type, CounterSampler sink, boolean trim) {
        int host_entries = bb.getInt();
        int host_entries_max = bb.getInt();
        int ipv4_entries = bb.getInt();
        int ipv4_entries_max = bb.getInt();
        int ipv6_entries = bb.getInt();
        int ipv6_entries_max = bb.getInt();
        int ipv4_ipv6_entries = bb.getInt();
        int ipv4_ipv6_entries_max = bb.getInt();
        int long_ipv6_entries = bb.getInt();
        int long_ipv6_entries_max = bb.getInt();
        int total_routes = bb.getInt();
        int total_routes_max = bb.getInt();
        int ecmp_nexthops = bb.getInt();
        int ecmp_nexthops_max = bb.getInt();
        int mac_entries = bb.getInt();
        int mac_entries_max = bb.getInt();
        int ipv4_neighbors = bb.getInt();
        int ipv6_neighbors = bb.getInt();
        int ipv4_routes = bb.getInt();
        int ipv6_routes = bb.getInt();
        int acl_ingress_entries = bb.getInt();
        int acl_ingress_entries_max = bb.getInt();
        int acl_ingress_counters = bb.getInt();
        int acl_ingress_counters_max = bb.getInt();
        int acl_ingress_meters = bb.getInt();
        int acl_ingress_meters_max = bb.getInt();
        int acl_ingress_slices = bb.getInt();
        int acl_ingress_slices_max = bb.getInt();
        int acl_egress_entries = bb.getInt();
        int acl_egress_entries_max = bb.getInt();
        int acl_egress_counters = bb.getInt();
        int acl_egress_counters_max = bb.getInt();
        int acl_egress_meters = bb.getInt();
        int acl_egress_meters_max = bb.getInt();
        int acl_egress_slices = bb.getInt();
        int acl_egress_slices_max = bb.getInt();

        // A table's three gauges (count, max, utilization) are emitted together and only when max
        // is positive. A zero or negative max suppresses the count as well, not just the division.
        // Example: 300 entries of 1200 give 25.0.
        if(host_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_host_entries",host_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_host_entries_max",host_entries_max,timestamp,trim);
            // Utilization is 100 * used / max computed in float. A used count above max yields
            // more than 100 and is not clamped.
            sink.gauge(nameCache, agent, mtu, type, "bcm_host_utilization",(float)(100.0*((float)host_entries / (float)host_entries_max)),timestamp,trim);
        }
        if(ipv4_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_entries",ipv4_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_entries_max",ipv4_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_utilization",(float)(100.0*((float)ipv4_entries / (float)ipv4_entries_max)),timestamp,trim);
        }
        if(ipv6_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv6_entries",ipv6_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv6_entries_max",ipv6_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv6_utilization",(float)(100.0*((float)ipv6_entries / (float)ipv6_entries_max)),timestamp,trim);
        }
        if(ipv4_ipv6_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_ipv6_entries",ipv4_ipv6_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_ipv6_entries_max",ipv4_ipv6_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_ipv6_utilization",(float)(100.0*((float)ipv4_ipv6_entries / (float)ipv4_ipv6_entries_max)),timestamp,trim);
        }
        if(long_ipv6_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_long_ipv6_entries",long_ipv6_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_long_ipv6_entries_max",long_ipv6_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_long_ipv6_utilization",(float)(100.0*((float)long_ipv6_entries / (float)long_ipv6_entries_max)),timestamp,trim);
        }
        if(total_routes_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_total_routes",total_routes,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_total_routes_max",total_routes_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_total_routes_utilization",(float)(100.0*((float)total_routes / (float)total_routes_max)),timestamp,trim);
        }
        if(ecmp_nexthops_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_ecmp_nexthops",ecmp_nexthops,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ecmp_nexthops_max",ecmp_nexthops_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_ecmp_nexthops_utilization",(float)(100.0*((float)ecmp_nexthops / (float)ecmp_nexthops_max)),timestamp,trim);
        }
        if(mac_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_mac_entries",mac_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_mac_entries_max",mac_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_mac_utilization",(float)(100.0*((float)mac_entries / (float)mac_entries_max)),timestamp,trim);
        }
        // Neighbor and route counts have no max field in the block and are always emitted, even
        // when zero.
        sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_neighbors",ipv4_neighbors,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "bcm_ipv6_neighbors",ipv6_neighbors,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "bcm_ipv4_routes",ipv4_routes,timestamp,trim);
        sink.gauge(nameCache, agent, mtu, type, "bcm_ipv6_routes",ipv6_routes,timestamp,trim);

        // The ACL tables follow the same rule as above: ingress and egress each have entries,
        // counters, meters and slices, and each group is emitted only when its own max is
        // positive.
        if(acl_ingress_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_entries",acl_ingress_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_entries_max",acl_ingress_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_utilization",(float)(100.0*((float)acl_ingress_entries / (float)acl_ingress_entries_max)),timestamp,trim);
        }
        if(acl_ingress_counters_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_counters", acl_ingress_counters,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_counters_max", acl_ingress_counters_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_counters_utilization",(float)(100.0*((float) acl_ingress_counters / (float) acl_ingress_counters_max)),timestamp,trim);
        }
        if(acl_ingress_meters_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_meters",acl_ingress_meters,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_meters_max",acl_ingress_meters_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_meters_utilization",(float)(100.0*((float)acl_ingress_meters / (float)acl_ingress_meters_max)),timestamp,trim);
        }
        if(acl_ingress_slices_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_slices",acl_ingress_slices,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_slices_max",acl_ingress_slices_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_ingress_slices_utilization",(float)(100.0*((float)acl_ingress_slices / (float)acl_ingress_slices_max)),timestamp,trim);
        }

        if(acl_egress_entries_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_entries",acl_egress_entries,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_entries_max",acl_egress_entries_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_utilization",(float)(100.0*((float)acl_egress_entries / (float)acl_egress_entries_max)),timestamp,trim);
        }
        if(acl_egress_counters_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_counters", acl_egress_counters, timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_counters_max", acl_egress_counters_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_counters_utilization",(float)(100.0*((float) acl_egress_counters / (float) acl_egress_counters_max)),timestamp,trim);
        }
        if(acl_egress_meters_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_meters",acl_egress_meters,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_meters_max",acl_egress_meters_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_meters_utilization",(float)(100.0*((float)acl_egress_meters / (float)acl_egress_meters_max)),timestamp,trim);
        }
        if(acl_egress_slices_max > 0) {
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_slices",acl_egress_slices,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_slices_max",acl_egress_slices_max,timestamp,trim);
            sink.gauge(nameCache, agent, mtu, type, "bcm_acl_egress_slices_utilization",(float)(100.0*((float)acl_egress_slices / (float)acl_egress_slices_max)),timestamp,trim);
        }
    }
}
