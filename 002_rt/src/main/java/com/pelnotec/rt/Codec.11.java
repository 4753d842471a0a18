/*
 * Decodes fixed-layout binary records from a ByteBuffer into named metrics. Each record holds
 * counters for one kind of source: virtual NICs, JVMs, HTTP servers, applications, worker pools,
 * Open vSwitch datapaths, memcache or NVML GPUs. Every decoder reads its fields with relative
 * ByteBuffer gets, which advance the buffer position. The reads must therefore follow the record
 * layout exactly and consume the whole record, or every later read is misaligned. The decoders
 * then hand each value to CounterState as a counter, gauge, int gauge, percent, rate, ratio or
 * info string, passing entry, agent, ipVersion, scope, depth and increment through unchanged. Some
 * decoders also derive extra metrics, such as request totals, used memory and utilization
 * percentages guarded against a zero maximum.
 */
package com.pelnotec.rt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds shared static tables and the per-record decoders; the decoders keep no state of their own,
 * so everything they produce goes into the CounterState and MetricStore they are given.
 */
public class Codec {
    /**
     * Per-agent data keyed by AgentAddress, built with initial capacity 100, load factor 0.75 and
     * a concurrency level taken from Limits, so several threads can read and update it without
     * external locking.
     */
    static final Map<AgentAddress,AgentData> agentEntries = new ConcurrentHashMap<AgentAddress,AgentData>(100, 0.75f, Limits.CONCURRENCY_LEVEL);

    static final String TOPOLOGY_NAME = "TOPOLOGY";

    static final int MAX_ENTRIES2 = 100000;
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    /**
     * Array position gives each name an index: 0 is OTHER, 1 is ASCII and 2 is BINARY.
     */
    private static final String[] DATA_TYPES = {"OTHER", "ASCII", "BINARY"};

    /**
     * Array position gives each name an index from 0 (UNKNOWN) through 9 (DELETED); an index
     * outside 0 to 9 would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS_NAMES = {
	"UNKNOWN",
	"OK",
	"ERROR",
	"CLIENT_ERROR",
	"SERVER_ERROR",
	"STORED",
	"NOT_STORED",
	"EXISTS",
	"NOT_FOUND",
	"DELETED"
    };

    /**
     * The logger name is not this class's package. Logging configuration must target
     * com.pelnotec.rt.analyzer to change the level of these messages.
     */
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /**
     * Consumes 40 bytes: a 20-byte inbound block (long byte count, then int packets, errors and
     * drops), followed by an outbound block of the same shape. All eight values are reported as
     * counters under vir_ names.
     */
    private static void decodeVirNetCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	// The inbound block is read in full before the outbound block; swapping the two groups would
	// put inbound values under the _out names.
	long vir_bytes_in = buf.getLong();
	int vir_pkts_in = buf.getInt();
	int vir_errs_in = buf.getInt();
	int vir_drops_in = buf.getInt();

	long vir_bytes_out = buf.getLong();
	int vir_pkts_out = buf.getInt();
	int vir_errs_out = buf.getInt();
	int vir_drops_out = buf.getInt();

	counterState.addCounter(entry, agent, ipVersion, scope, "vir_bytes_in", vir_bytes_in, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "vir_pkts_in", vir_pkts_in, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "vir_errs_in", vir_errs_in, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "vir_drops_in", vir_drops_in, depth, increment);

	counterState.addCounter(entry, agent, ipVersion, scope, "vir_bytes_out", vir_bytes_out, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "vir_pkts_out", vir_pkts_out, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "vir_errs_out", vir_errs_out, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "vir_drops_out", vir_drops_out, depth, increment);
    }

    /**
     * Reads three length-prefixed strings in turn, each an int length followed by that many bytes:
     * VM name (at most 64), vendor (at most 32) and version (at most 32). All three are read
     * before any info is added, so a length over its limit throws before any jvm_ info reaches
     * CounterState. By then the buffer position has already moved past the bytes consumed so far.
     */
    private static void decodeVmInfo(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) throws Exception {
	int vmNameLen = buf.getInt();
	// Example: a length of 65 throws "vmNameLen = 65" with the position just past the length int,
	// so the caller cannot go on reading this buffer in step.
	if(vmNameLen > 64) throw new Exception("vmNameLen = " + vmNameLen);
	byte[] vmName = readBytes(buf, vmNameLen);
	int vendorLen = buf.getInt();
	if(vendorLen > 32) throw new Exception("vendorLen = " + vendorLen);
	byte[] vendor = readBytes(buf, vendorLen);
	int vmVersionLen = buf.getInt();
	if(vmVersionLen > 32) throw new Exception("versionLen = " + vmVersionLen);
	byte[] vmVersion = readBytes(buf, vmVersionLen);
	try {
	    // US-ASCII is a charset every Java platform must support, so the empty catch below does
	    // not run in practice.
	    counterState.addInfo(entry, agent, ipVersion, scope, "jvm_name", new String(vmName, "US-ASCII"), depth, increment);
	    counterState.addInfo(entry, agent, ipVersion, scope, "jvm_vendor", new String(vendor, "US-ASCII"), depth, increment);
	    counterState.addInfo(entry, agent, ipVersion, scope, "jvm_version", new String(vmVersion, "US-ASCII"), depth, increment);
	}
	catch(UnsupportedEncodingException ex) { }
    }

    /**
     * Consumes 108 bytes: eight longs (heap and non-heap initial, used, committed and max), then
     * eleven ints. The order in which the ints are read differs from the order in which they are
     * published. For example, classes_total sits between classes_loaded and classes_unloaded on
     * the wire, and compile_msec comes after the class counts.
     */
    private static void decodeJvmCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	long heap_initial = buf.getLong();
	long heap_used = buf.getLong();
	long heap_committed = buf.getLong();
	long heap_max = buf.getLong();

	long nonheap_initial = buf.getLong();
	long nonheap_used = buf.getLong();
	long nonheap_committed = buf.getLong();
	long nonheap_max = buf.getLong();

	int gc_count = buf.getInt();
	int gc_msec = buf.getInt();

	int classes_loaded = buf.getInt();
	int classes_total = buf.getInt();
	int classes_unloaded = buf.getInt();

	int compile_msec = buf.getInt();

	int threads_active = buf.getInt();
	int threads_daemon = buf.getInt();
	int threads_started = buf.getInt();

	int fds_open = buf.getInt();
	int fds_max = buf.getInt();

	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_heap_initial", heap_initial, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_heap_used", heap_used, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_heap_committed", heap_committed, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_heap_max", heap_max, depth, increment);

	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_non_heap_initial", nonheap_initial, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_non_heap_used", nonheap_used, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_non_heap_committed", nonheap_committed, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_non_heap_max", nonheap_max, depth, increment);

	// GC count, class loads and unloads, and threads started are passed to addCounter; current
	// sizes such as live threads and open descriptors go to addIntGauge.
	counterState.addCounter(entry, agent, ipVersion, scope, "jvm_gc_count", gc_count, depth, increment);
	// The raw millisecond totals gc_msec and compile_msec are passed straight to addGauge under
	// utilization names; any conversion is left to CounterState.
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_gc_utilization", gc_msec, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "jvm_compilation_utilization", compile_msec, depth, increment);

	counterState.addCounter(entry, agent, ipVersion, scope, "jvm_classes_loaded", classes_loaded, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "jvm_classes_unloaded", classes_unloaded, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "jvm_classes_total", classes_total, depth, increment);

	counterState.addIntGauge(entry, agent, ipVersion, scope, "jvm_thread_live", threads_active, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "jvm_thread_daemon", threads_daemon, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "jvm_thread_started", threads_started, depth, increment);

	counterState.addIntGauge(entry, agent, ipVersion, scope, "jvm_fds_open", fds_open, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "jvm_fds_max", fds_max, depth, increment);
    }

    /**
     * Consumes 60 bytes: nine ints of per-method request counts followed by six ints of
     * status-class counts. Emits one counter for each, plus the derived http_requests total.
     */
    private static void decodeHttpCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	int method_option_count = buf.getInt();
	int method_get_count = buf.getInt();
	int method_head_count = buf.getInt();
	int method_post_count = buf.getInt();
	int method_put_count = buf.getInt();
	int method_delete_count = buf.getInt();
	int method_trace_count = buf.getInt();
	int method_connect_count = buf.getInt();
	int method_other_count = buf.getInt();
	// The total covers the nine method counts only, not the status counts. Example: 10 GET, 5 POST
	// and 0 for every other method gives http_requests of 15.
	int req_count = method_option_count + method_get_count + method_head_count + method_post_count + method_put_count + method_delete_count + method_trace_count + method_connect_count + method_other_count;

	int status_1XX_count = buf.getInt();
	int status_2XX_count = buf.getInt();
	int status_3XX_count = buf.getInt();
	int status_4XX_count = buf.getInt();
	int status_5XX_count = buf.getInt();
	int status_other_count = buf.getInt();

	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_option", method_option_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_get", method_get_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_head", method_head_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_post", method_post_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_put", method_put_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_delete", method_delete_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_trace", method_trace_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_connect", method_connect_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_method_other", method_other_count, depth, increment);

	counterState.addCounter(entry, agent, ipVersion, scope, "http_status_1xx", status_1XX_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_status_2xx", status_2XX_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_status_3xx", status_3XX_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_status_4xx", status_4XX_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_status_5xx", status_5XX_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "http_status_other", status_other_count, depth, increment);

	counterState.addCounter(entry, agent, ipVersion, scope, "http_requests", req_count, depth, increment);
    }

    /**
     * Consumes a length-prefixed name of at most 32 bytes, then eleven status counts (44 bytes). A
     * longer name throws before the counts are read, so no counters are added for that record.
     */
    private static void decodeAppCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) throws Exception {
	int appNameLen = buf.getInt();
	if(appNameLen > 32) throw new Exception("appNameLen = " + appNameLen);
	byte[] appName = readBytes(buf, appNameLen);
	// On the wire the "other" count comes second, right after OK; the counters below are published
	// in that same order.
	int status_OK_count = buf.getInt();
	int status_other_count = buf.getInt();
	int status_TIMEOUT_count = buf.getInt();
	int status_ERROR_count = buf.getInt();
	int status_INVALID_count = buf.getInt();
	int status_FORBIDDEN_count = buf.getInt();
	int status_TOOLARGE_count = buf.getInt();
	int status_NOTIMPLEMENTED_count = buf.getInt();
	int status_NOTFOUND_count = buf.getInt();
	int status_UNAVAILABLE_count = buf.getInt();
	int status_UNAUTHORIZED_count = buf.getInt();
	// app_requests sums all eleven status counts. Example: 90 OK, 5 timeout and 5 not found gives
	// 100.
	int req_count = status_OK_count + status_other_count + status_TIMEOUT_count + status_ERROR_count + status_INVALID_count + status_FORBIDDEN_count + status_TOOLARGE_count + status_NOTIMPLEMENTED_count + status_NOTFOUND_count + status_UNAVAILABLE_count + status_UNAUTHORIZED_count;

	// An empty name adds no app_name info, but every counter is still added.
	if(appName.length > 0) {
	    // The name is decoded as UTF-8, unlike the US-ASCII VM strings. UTF-8 is a charset every
	    // Java platform must support, so the logging branch does not run in practice.
	    try { counterState.addInfo(entry, agent, ipVersion, scope, "app_name", new String(appName, "UTF-8"), depth, increment); } catch(UnsupportedEncodingException ex) {
		// The level check skips building the log call when FINER is disabled for the
		// com.pelnotec.rt.analyzer logger.
		if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad app_name {0}", ex.toString());
	    }
	}
	counterState.addCounter(entry, agent, ipVersion, scope, "app_success", status_OK_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_other", status_other_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_timeout", status_TIMEOUT_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_internal_error", status_ERROR_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_bad_request", status_INVALID_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_forbidden", status_FORBIDDEN_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_too_large", status_TOOLARGE_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_not_implemented", status_NOTIMPLEMENTED_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_not_found", status_NOTFOUND_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_unavailable", status_UNAVAILABLE_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_unauthorized", status_UNAUTHORIZED_count, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "app_requests", req_count, depth, increment);
    }

    /**
     * Consumes 40 bytes: user and system time (ints), memory used and max (longs), then open and
     * max counts for file descriptors and connections (ints). It publishes each raw value and adds
     * a utilization percent for each pair whose maximum is positive.
     */
    private static void decodeAppResources(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	int user_time = buf.getInt();
	int system_time = buf.getInt();
	long mem_used = buf.getLong();
	long mem_max = buf.getLong();
	int fd_open = buf.getInt();
	int fd_max = buf.getInt();
	int conn_open = buf.getInt();
	int conn_max = buf.getInt();

	counterState.addGauge(entry, agent, ipVersion, scope, "app_usertime", user_time, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "app_systemtime", system_time, depth, increment);

	counterState.addGauge(entry, agent, ipVersion, scope, "app_mem_used", mem_used, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "app_mem_max", mem_max, depth, increment);
	// The guard skips the percent when the maximum is zero or negative. Dividing by a zero float
	// would yield NaN or Infinity rather than throw. Example: 256 used of 1024 max gives 25.0.
	if(mem_max > 0) {
	    counterState.addPercent(entry, agent, ipVersion, scope, "app_mem_utilization", (float)(100.0 * ((float)mem_used / (float)mem_max)), depth, increment);
	}

	counterState.addIntGauge(entry, agent, ipVersion, scope, "app_fd_open", fd_open, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "app_fd_max", fd_max, depth, increment);
	// Same guard for descriptors. Example: 50 open with a max of 200 gives 25.0.
	if(fd_max > 0) {
	    counterState.addPercent(entry, agent, ipVersion, scope, "app_fd_utilization", (float)(100.0 * ((float)fd_open / (float)fd_max)), depth, increment);
	}

	counterState.addIntGauge(entry, agent, ipVersion, scope, "app_conn_open", conn_open, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "app_conn_max", conn_max, depth, increment);
	// Same guard for connections. Example: 30 open with a max of 120 gives 25.0.
	if(conn_max > 0) {
	    counterState.addPercent(entry, agent, ipVersion, scope, "app_conn_utilization", (float)(100.0 * ((float)conn_open / (float)conn_max)), depth, increment);
	}
    }

    /**
     * Consumes 20 bytes: active, idle and max workers plus delayed and dropped request counts.
     * Worker counts are int gauges and the request counts are counters.
     */
    private static void decodeWorkerCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	int workers_active = buf.getInt();
	int workers_idle = buf.getInt();
	int workers_max = buf.getInt();
	int req_delayed = buf.getInt();
	int req_dropped = buf.getInt();

	counterState.addIntGauge(entry, agent, ipVersion, scope, "workers_active", workers_active, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "workers_idle", workers_idle, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "workers_max", workers_max, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "req_delayed", req_delayed, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "req_dropped", req_dropped, depth, increment);

	// Example: 3 active of 12 max gives 25.0. With a max of 0 no utilization is reported.
	if(workers_max > 0) {
	    counterState.addPercent(entry, agent, ipVersion, scope, "workers_utilization", (float)(100.0 * ((float)workers_active / (float)workers_max)), depth, increment);
	}
    }

    /**
     * Consumes 24 bytes: hit, miss, lost, mask-hit, flow and mask counts. Mask hits sit fourth on
     * the wire but are published last, and only under the condition below.
     */
    private static void decodeOvsCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	int dp_hit = buf.getInt();
	int dp_miss = buf.getInt();
	int dp_lost = buf.getInt();
	int dp_mask_hit = buf.getInt();
	int dp_flows = buf.getInt();
	int dp_masks = buf.getInt();
	// Lookups count hits plus misses only; lost packets are excluded. Example: 90 hits and 10
	// misses give 100 lookups, which becomes the denominator for both rates.
	int dp_lookups = dp_hit + dp_miss;

	counterState.addCounter(entry, agent, ipVersion, scope, "ovs_dp_hits", dp_hit, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "ovs_dp_misses", dp_miss, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "ovs_dp_lost", dp_lost, depth, increment);
	// addRate is given the numerator and the denominator separately, so how a zero-lookup interval
	// is handled depends on CounterState.
	counterState.addRate(entry, agent, ipVersion, scope, "ovs_dp_hitrate", dp_hit, dp_lookups, depth, increment);
	counterState.addRate(entry, agent, ipVersion, scope, "ovs_dp_missrate", dp_miss, dp_lookups, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "ovs_dp_flows", dp_flows, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "ovs_dp_masks", dp_masks, depth, increment);

	// mask statistics are only reported when the datapath has masks
	if(dp_masks > 0) {
	    counterState.addCounter(entry, agent, ipVersion, scope, "ovs_mask_hits", dp_mask_hit, depth, increment);
	    counterState.addRatio(entry, agent, ipVersion, scope, "ovs_dp_maskhitsperpacket", dp_mask_hit, dp_lookups, false, depth, increment);
	}
    }

    /**
     * Consumes 140 bytes: 27 ints (command, connection and item statistics) followed by four longs
     * (bytes read, bytes written, bytes stored and the byte limit). It publishes each value and
     * adds a request total plus get hit and miss rates.
     */
    private static void decodeMemcacheCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	int cmd_set = buf.getInt();
	int cmd_touch = buf.getInt();
	int cmd_flush = buf.getInt();
	int get_hits = buf.getInt();
	int get_misses = buf.getInt();
	int delete_hits = buf.getInt();
	int delete_misses = buf.getInt();
	int incr_hits = buf.getInt();
	int incr_misses = buf.getInt();
	int decr_hits = buf.getInt();
	int decr_misses = buf.getInt();
	int cas_hits = buf.getInt();
	int cas_misses = buf.getInt();
	int cas_badval = buf.getInt();
	int auth_cmds = buf.getInt();
	int auth_errors = buf.getInt();
	int threads = buf.getInt();
	int conn_yields = buf.getInt();
	int listen_disabled = buf.getInt();
	int curr_connections = buf.getInt();
	int rejected_connections = buf.getInt();
	int total_connections = buf.getInt();
	int connection_structures = buf.getInt();
	int evictions = buf.getInt();
	int reclaimed = buf.getInt();
	int curr_items = buf.getInt();
	int total_items = buf.getInt();
	long bytes_read = buf.getLong();
	long bytes_written = buf.getLong();
	long bytes = buf.getLong();
	long limit_maxbytes = buf.getLong();

	// The total sums the sixteen command and auth fields, from cmd_set through auth_errors.
	// Thread, connection, eviction and item fields are not included.
	int cmd_total = cmd_set + cmd_touch + cmd_flush + get_hits + get_misses + delete_hits + delete_misses
	    + incr_hits + incr_misses + decr_hits + decr_misses + cas_hits + cas_misses + cas_badval
	    + auth_cmds + auth_errors;

	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_cmdset", cmd_set, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_cmdtouch", cmd_touch, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_cmdflush", cmd_flush, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_gethits", get_hits, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_getmisses", get_misses, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_deletehits", delete_hits, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_deletemisses", delete_misses, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_incrhits", incr_hits, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_incrmisses", incr_misses, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_decrhits", decr_hits, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_decrmisses", decr_misses, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_cashits", cas_hits, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_casmisses", cas_misses, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_casbadval", cas_badval, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_authcmds", auth_cmds, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_autherrors", auth_errors, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "memcache_threads", threads, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_connectionyields", conn_yields, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "memcache_listendisabled", listen_disabled, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "memcache_currentconnections", curr_connections, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_rejectedconnections", rejected_connections, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_connections", total_connections, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "memcache_connectionstructures", connection_structures, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_evictions", evictions, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_reclaimed", reclaimed, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "memcache_currentitems", curr_items, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, "memcache_totalitems", total_items, depth, increment);
	// Byte transfer totals are read as longs and reported as counters; stored bytes and the limit
	// are reported as gauges.
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_bytesread", bytes_read, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_byteswritted", bytes_written, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "memcache_bytes", bytes, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, "memcache_maxbytes", limit_maxbytes, depth, increment);

	// memcache_requests is published after the raw counters and uses the cmd_total computed above.
	counterState.addCounter(entry, agent, ipVersion, scope, "memcache_requests", cmd_total, depth, increment);
	// Both rates share the denominator get_hits + get_misses. Example: 80 hits and 20 misses give
	// 80 over 100 and 20 over 100.
	counterState.addRate(entry, agent, ipVersion, scope, "memcache_hitrate", get_hits, get_hits + get_misses, depth, increment);
	counterState.addRate(entry, agent, ipVersion, scope, "memcache_missrate", get_misses, get_hits + get_misses, depth, increment);
    }

    /**
     * Consumes 48 bytes: four ints (device count, process count, SM and memory utilization), two
     * longs (total and free memory), then four ints (ECC errors, power, temperature, fan speed).
     * Every metric name takes the vir_ prefix when the scope marks it as virtual.
     */
    private static void decodeNvmlCounters(ByteBuffer buf, long depth, AgentAddress agent, MetricStore entry, int ipVersion, String scope, CounterState counterState, boolean increment) {
	int deviceCount = buf.getInt();
	int processCount = buf.getInt();
	int smUtilization = buf.getInt();
	int memUtilization = buf.getInt();
	long memTotal = buf.getLong();
	long memFree = buf.getLong();
	int eccErrors = buf.getInt();
	int powerUsage = buf.getInt();
	int temperature = buf.getInt();
	int fanSpeed = buf.getInt();

	// scopes starting with "3." get the vir_ prefixed metric names
	boolean virt = scope.startsWith("3.");
	counterState.addIntGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_devicecount" : "nvml_devicecount", deviceCount, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_processes" : "nvml_processes", processCount, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_gputime" : "nvml_gputime", smUtilization, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_memtime" : "nvml_memtime", memUtilization, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_memtotal" : "nvml_memtotal", memTotal, depth, increment);
	counterState.addGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_memfree" : "nvml_memfree", memFree, depth, increment);
	// Used memory and utilization are derived only when the total is positive, which avoids a zero
	// denominator. Example: a total of 8000 with 2000 free gives 6000 used and 75.0 percent.
	if(memTotal > 0) {
	    counterState.addGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_memused" : "nvml_memused", memTotal - memFree, depth, increment);
	    counterState.addPercent(entry, agent, ipVersion, scope, virt ? "vir_nvml_memutilization" : "nvml_memutilization", (float)(100.0 * ((float)(memTotal - memFree) / (float)(memTotal))), depth, increment);
	}
	// ECC errors and power usage go to addCounter; temperature and fan speed go to addIntGauge as
	// current readings.
	counterState.addCounter(entry, agent, ipVersion, scope, virt ? "vir_nvml_eccerrors" : "nvml_eccerrors", eccErrors, depth, increment);
	counterState.addCounter(entry, agent, ipVersion, scope, virt ? "vir_nvml_power" : "nvml_power", powerUsage, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_temperature" : "nvml_temperature", temperature, depth, increment);
	counterState.addIntGauge(entry, agent, ipVersion, scope, virt ? "vir_nvml_fanspeed" : "nvml_fanspeed", fanSpeed, depth, increment);
    }
}
