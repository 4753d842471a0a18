package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Decodes fixed-layout counter structures from a ByteBuffer and reports each field to a
 * CounterSampler. Each reader starts at the buffer's current position and reads its fields
 * strictly in wire order, so the buffer ends just past that structure. Reading order must match
 * the layout, but the order of the reporting calls is free. Every metric from one structure is
 * reported with the same agent, port and data-source keys.
 */
public final class SflowCounterDecoder {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * Enabled unless the property is set to something other than "yes". The comparison ignores
     * case, so "YES" also enables it, while values such as "true" or "1" disable it.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getSystemProperty("sflow.dsentitytoport", "yes"));
    /**
     * Math.ceil rounds 133.333... up to 134, so the factor is exactly 1.34. Without the ceil it
     * would be 1.3333....
     */
    public static final double SCALE_FACTOR = Math.ceil(133.33333333333334) / 100.0;

    private static final LongAdder DATAGRAM_COUNT = new LongAdder();

    private static final LongAdder SAMPLE_COUNT = new LongAdder();

    /**
     * Age in milliseconds after which state is treated as stale; configured in
     * seconds through the stale.age property (600 by default).
     */
    public static final long STALE_AGE_MS = 1000L * Main.getIntProperty("stale.age", 600, LOG);
    /**
     * Defaults to 2 when the property is not set.
     */
    static final int MAX_OUT_OF_ORDER = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);
    public static final char NAME_SEPARATOR = '.';
    public static final String OS_RELEASE_KEY = "os_release";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";
    public static final String METRIC_PREFIX = "sflow_";
    private static final int NOT_SET = -1;

    private static final String[] ARCH_NAMES = new String[]{
        "unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha",
        "powerpc", "m68k", "mips", "arm", "hppa", "s390"
    };

    /**
     * Matches a name with no dots, then a single dot, then exactly twelve lowercase hex digits,
     * exposed as the groups "name" and "uid". For example "web01.00163e5a2b4c" matches.
     * "web01.prod.00163e5a2b4c" fails because the name cannot contain a dot, and
     * "web01.00163E5A2B4C" fails because uppercase hex is rejected.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");    

    /**
     * Consumes fifteen 4-byte fields, 60 bytes. The four configuration values and currEstab are
     * levels and are reported as gauges; the rest are cumulative counts.
     */
    private static void readTcpCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        int rtoAlgorithm = buf.getInt();
        int rtoMin = buf.getInt();
        int rtoMax = buf.getInt();
        int maxConn = buf.getInt();
        int activeOpens = buf.getInt();
        int passiveOpens = buf.getInt();
        int attemptFails = buf.getInt();
        int estabResets = buf.getInt();
        int currEstab = buf.getInt();
        int inSegs = buf.getInt();
        int outSegs = buf.getInt();
        int retransSegs = buf.getInt();
        int inErrs = buf.getInt();
        int outRsts = buf.getInt();
        int incSumErrs = buf.getInt();
        counters.gauge(names, agent, ifIndex, portName, "tcp_rtoalgorithm", rtoAlgorithm, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "tcp_rtomin", rtoMin, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "tcp_rtomax", rtoMax, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "tcp_maxconn", maxConn, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_activeopens", activeOpens, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_passiveopens", passiveOpens, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_attemptfails", attemptFails, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_estabresets", estabResets, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "tcp_currestab", currEstab, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_insegs", inSegs, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_outsegs", outSegs, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_retranssegs", retransSegs, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_inerrs", inErrs, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_outrsts", outRsts, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "tcp_incsumerrs", incSumErrs, dsName, firstSample);
    }

    /**
     * Consumes seven 4-byte fields, 28 bytes.
     */
    private static void readUdpCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        int udpInDatagrams = buf.getInt();
        int udpNoPorts = buf.getInt();
        int udpInErrors = buf.getInt();
        int udpOutDatagrams = buf.getInt();
        int udpRcvBufErrors = buf.getInt();
        int udpSndBufErrors = buf.getInt();
        int udpIncSumErrors = buf.getInt();
        counters.counter(names, agent, ifIndex, portName, "udp_indatagrams", udpInDatagrams, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "udp_noports", udpNoPorts, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "udp_inerrors", udpInErrors, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "udp_outdatagrams", udpOutDatagrams, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "udp_rcvbuferrors", udpRcvBufErrors, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "udp_sndbuferrors", udpSndBufErrors, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "udp_incsumerrors", udpIncSumErrors, dsName, firstSample);
    }

    /**
     * Consumes 28 bytes: two 4-byte fields, two 8-byte fields, then one 4-byte field.
     */
    private static void readNodeCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         *  defines nodeCounters
         * {
         *     nodeCPUMHz  unsigned int,
         *     nodeCPUs  unsigned int,
         *     nodeMemory  hyper,
         *     nodeMemoryFree  hyper,
         *     nodeDomains  unsigned int
         * }
         */
        int nodeCPU = buf.getInt();
        int nodeCPUs = buf.getInt();
        long nodeMem = buf.getLong();
        long memFree = buf.getLong();
        int nodeDomains = buf.getInt();
        counters.gauge(names, agent, ifIndex, portName, "node_cpu_mhz", nodeCPU, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "node_cpus", nodeCPUs, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "node_mem_total", nodeMem, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "node_mem_free", memFree, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "node_domains", nodeDomains, dsName, firstSample);
    }
    /**
     * The array index is the domain state code, so entries must stay in this order and new states
     * may only be appended.
     */
    private final static String[] DOMAIN_STATES = new String[]{"nostate", "running", "blocked", "paused",
        "shutdown", "shutoff", "crashed", "pmsuspended"};

    /**
     * Codes 0 to 7 map to names; 8 and above become "unknown(n)", for example 9 gives
     * "unknown(9)".
     */
    private static String domainStateName(int state) {
        String name;
        if (state < DOMAIN_STATES.length) {
            name = DOMAIN_STATES[state];
        } else {
            name = "unknown(" + state + ")";
        }
        return name;
    }

    /**
     * Consumes 12 bytes. The state is reported as a name string rather than as its numeric code.
     */
    private static void readVirCpuCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         * defines virCpuCounters {
         * state unsigned int,
         * cpuTime unsigned int,
         * nrVirtCpu unsigned int
         * }
         */
        int cpuState = buf.getInt();
        int cpuTime = buf.getInt();
        int nrVirtCpu = buf.getInt();
        counters.gauge(names, agent, ifIndex, portName, "vir_cpu_state", domainStateName(cpuState), dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "vir_cpu_utilization", cpuTime, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "vir_cpu_num", nrVirtCpu, dsName, firstSample);
    }

    /**
     * Consumes two 8-byte fields, 16 bytes.
     */
    private static void readVirMemCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         * defines virMemoryCounter {
         * memory hyper,
         * maxMemory hyper
         * }
         */
        long memory = buf.getLong();
        long maxMemory = buf.getLong();
        counters.gauge(names, agent, ifIndex, portName, "vir_mem_used", memory, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "vir_mem_total", maxMemory, dsName, firstSample);
        // A maxMemory of zero or below skips free memory and utilization, which avoids dividing by
        // zero. For example 2 GiB used of 8 GiB gives 6 GiB free and 25.0 utilization.
        if (maxMemory > 0) {
            counters.gauge(names, agent, ifIndex, portName, "vir_mem_free", maxMemory - memory, dsName, firstSample);
            // The division is done in float, so very large byte counts lose precision in the
            // percentage. The free-memory figure above stays exact.
            counters.gauge(names, agent, ifIndex, portName, "vir_mem_utilization", 100.0 * ((float) memory / (float) maxMemory), dsName, firstSample);
        }
    }

    /**
     * Layout: three 8-byte values, then int/long pairs for reads and writes, then a 4-byte error
     * count, 52 bytes in all. Ints and longs alternate here, so each read width must match its
     * field.
     */
    private static void readVirDiskCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         *   defines virDiskCounters {
         *                 capacity hyper, -- logical size in bytes
         *                 allocation hyper, -- current allocation in bytes
         *                 available hyper, -- remaining free bytes
         *                 rd_req unsigned int, -- number of read requests
         *                 rd_bytes hyper, -- number of read bytes
         *                 wr_req unsigned int, -- number of write requests
         *                 wr_bytes hyper, -- number of written bytes
         *                 errs unsigned int -- read/write errors
         *              }
         */
        long capacity = buf.getLong();
        long allocation = buf.getLong();
        long available = buf.getLong();
        int rd_req = buf.getInt();
        long rd_bytes = buf.getLong();
        int wr_req = buf.getInt();
        long wr_bytes = buf.getLong();
        int errs = buf.getInt();

        counters.gauge(names, agent, ifIndex, portName, "vir_disk_capacity", capacity, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "vir_disk_allocation", allocation, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "vir_disk_physical", available, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_reads", rd_req, dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "vir_bytes_read", rd_bytes, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_writes", wr_req, dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "vir_bytes_written", wr_bytes, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_errors", errs, dsName, firstSample);
    }

    /**
     * Layout: 8-byte rx_bytes, three 4-byte counts, 8-byte tx_bytes, three 4-byte counts, 40 bytes
     * in all.
     */
    private static void readVirNetCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         * defines virt network stats
         *   {
         *                 rx_bytes hyper, -- total bytes received, from first to last boot
         *                 rx_packets unsigned int, -- total packets received, from first to last boot
         *                 rx_errs unsigned int, -- total receive errors, from first to last boot
         *                 rx_drop unsigned int, -- total receive drops, from first to last boot
         *                 tx_bytes hyper, -- total bytes transmitted, from first to last boot
         *                 tx_packets unsigned int, -- total packets transmitted, from first to last boot
         *                 tx_errs unsigned int, -- total transmission errors, from first to last boot
         *                 tx_drop unsigned int -- total transmission drops, from first to last boot
         *              }
         */
        long rx_bytes = buf.getLong();
        int rx_packets = buf.getInt();
        int rx_errs = buf.getInt();
        int rx_drop = buf.getInt();
        long tx_bytes = buf.getLong();
        int tx_packets = buf.getInt();
        int tx_errs = buf.getInt();
        int tx_drop = buf.getInt();
        counters.rateCounter(names, agent, ifIndex, portName, "vir_bytes_in", rx_bytes, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_pkts_in", rx_packets, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_errs_in", rx_errs, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_drops_in", rx_drop, dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "vir_bytes_out", tx_bytes, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_pkts_out", tx_packets, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_errs_out", tx_errs, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "vir_drops_out", tx_drop, dsName, firstSample);
    }

    /**
     * Reads three strings, each a four-byte length followed by the bytes returned by
     * readPaddedBytes. The limits are 64 for the name and 32 for vendor and version. A length
     * above its limit throws before its bytes are read, leaving the buffer just past that length
     * word with the rest of the structure unread.
     */
    private static void readJvmInfo(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) throws Exception {
        int vmNameLen = buf.getInt();
        if (vmNameLen > 64) {
            throw new Exception("vmNameLen = " + vmNameLen);
        }
        byte[] vmName = readPaddedBytes(buf, vmNameLen);

        int vendorLen = buf.getInt();
        if (vendorLen > 32) {
            throw new Exception("vendorLen = " + vendorLen);
        }
        byte[] vendor = readPaddedBytes(buf, vendorLen);

        int vmVersionLen = buf.getInt();
        if (vmVersionLen > 32) {
            throw new Exception("versionLen = " + vmVersionLen);
        }
        byte[] vmVersion = readPaddedBytes(buf, vmVersionLen);

        // Every Java platform must support US-ASCII, so this catch is not reached. Bytes outside
        // ASCII decode to the replacement character instead of failing.
        try {
            counters.gauge(names, agent, ifIndex, portName, "jvm_name", new String(vmName, "US-ASCII"), dsName, firstSample);
            counters.gauge(names, agent, ifIndex, portName, "jvm_vendor", new String(vendor, "US-ASCII"), dsName, firstSample);
            counters.gauge(names, agent, ifIndex, portName, "jvm_version", new String(vmVersion, "US-ASCII"), dsName, firstSample);
        } catch (UnsupportedEncodingException ex) {
        }
    }

    /**
     * Layout: eight 8-byte values, then eleven 4-byte values, 108 bytes in all. classesTotal comes
     * before classesUnloaded on the wire, even though they are reported in the other order.
     */
    private static void readJvmCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        long heapInitial = buf.getLong();
        long heapUsed = buf.getLong();
        long heapCommitted = buf.getLong();
        long heapMax = buf.getLong();
        long nonHeapInitial = buf.getLong();
        long nonHeapUsed = buf.getLong();
        long nonHeapCommitted = buf.getLong();
        long nonHeapMax = buf.getLong();
        int gcCount = buf.getInt();
        int gcTime = buf.getInt();
        int classesLoaded = buf.getInt();
        int classesTotal = buf.getInt();
        int classesUnloaded = buf.getInt();
        int compilationTime = buf.getInt();
        int threadLive = buf.getInt();
        int threadDaemon = buf.getInt();
        int threadStarted = buf.getInt();
        int fdsOpen = buf.getInt();
        int fdsMax = buf.getInt();
        counters.gauge(names, agent, ifIndex, portName, "jvm_heap_initial", heapInitial, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_heap_used", heapUsed, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_heap_committed", heapCommitted, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_heap_max", heapMax, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_non_heap_initial", nonHeapInitial, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_non_heap_used", nonHeapUsed, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_non_heap_committed", nonHeapCommitted, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_non_heap_max", nonHeapMax, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "jvm_gc_count", gcCount, dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "jvm_gc_utilization", gcTime, dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "jvm_compilation_utilization", compilationTime, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "jvm_classes_loaded", classesLoaded, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "jvm_classes_unloaded", classesUnloaded, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_classes_total", classesTotal, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_thread_live", threadLive, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_thread_daemon", threadDaemon, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "jvm_thread_started", threadStarted, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_fds_open", fdsOpen, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "jvm_fds_max", fdsMax, dsName, firstSample);
    }

    /**
     * Consumes fifteen 4-byte fields, 60 bytes: nine method counts, then six status counts.
     */
    private static void readHttpCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         *   defines httpCounters {
         * 	method_option_count unsigned int;
         * 	method_get_count unsigned int;
         * 	method_head_count unsigned int;
         * 	method_post_count unsigned int;
         * 	method_put_count unsigned int;
         * 	method_delete_count unsigned int;
         * 	method_trace_count unsigned int;
         * 	method_connect_count unsigned int;
         * 	method_other_count unsigned int;
         * 	status_1XX_count unsigned int;
         * 	status_2XX_count unsigned int;
         * 	status_3XX_count unsigned int;
         * 	status_4XX_count unsigned int;
         * 	status_5XX_count unsigned int;
         * 	status_other_count unsigned int;
         *   }
         */
        int option_count = buf.getInt();
        int get_count = buf.getInt();
        int head_count = buf.getInt();
        int post_count = buf.getInt();
        int put_count = buf.getInt();
        int delete_count = buf.getInt();
        int trace_count = buf.getInt();
        int connect_count = buf.getInt();
        int method_other_count = buf.getInt();
        // Only the nine method counts are summed; the status counts are read after this line and
        // are not part of the total. For example get 10, post 5 and the rest 0 give 15. The int
        // sum wraps on overflow.
        int requests = option_count + get_count + head_count + post_count
                + put_count + delete_count + trace_count + connect_count + method_other_count;
        int S_1XX_count = buf.getInt();
        int S_2XX_count = buf.getInt();
        int S_3XX_count = buf.getInt();
        int S_4XX_count = buf.getInt();
        int S_5XX_count = buf.getInt();
        int status_other_count = buf.getInt();
        counters.counter(names, agent, ifIndex, portName, "http_method_option", option_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_get", get_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_head", head_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_post", post_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_put", put_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_delete", delete_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_trace", trace_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_connect", connect_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_method_other", method_other_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_status_1xx", S_1XX_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_status_2xx", S_2XX_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_status_3xx", S_3XX_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_status_4xx", S_4XX_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_status_5xx", S_5XX_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_status_other", status_other_count, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "http_requests", requests, dsName, firstSample);
    }

    /**
     * The application name is length-prefixed with a limit of 32. A longer length throws before
     * the name or any of the eleven status counts are read.
     */
    private static void readAppCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) throws Exception {
        /*
         *  defines extendedAppCounters: application resource usage counters extending on the opaque_flow_data:
         * app_name string<32>; -- application name
         * status appStatus;
         */

        int appNameLen = buf.getInt();
        if (appNameLen > 32) {
            throw new Exception("appNameLen = " + appNameLen);
        }
        byte[] appName = readPaddedBytes(buf, appNameLen);

        int success = buf.getInt();
        int other = buf.getInt();
        int timeout = buf.getInt();
        int internal_error = buf.getInt();
        int bad_request = buf.getInt();
        int forbidden = buf.getInt();
        int too_large = buf.getInt();
        int not_implemented = buf.getInt();
        int not_found = buf.getInt();
        int unavailable = buf.getInt();
        int unauthorized = buf.getInt();

        // Sums all eleven status counts, so every request appears in exactly one of them. For
        // example 90 success, 6 not_found and 4 timeout give 100 requests. The int sum wraps on
        // overflow in the same way as the individual fields.
        int requests = success + other + timeout + internal_error + bad_request + forbidden
                + too_large + not_implemented + not_found + unavailable + unauthorized;
        // An empty name produces no app_name metric at all, rather than an empty string value.
        if (appName.length > 0) {
            // UTF-8 is a standard charset on every Java platform, so this catch is not reached in
            // practice. Invalid byte sequences decode to replacement characters.
            try {
                counters.gauge(names, agent, ifIndex, portName, "app_name", new String(appName, "UTF-8"), dsName, firstSample);
            } catch (UnsupportedEncodingException ex) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad app_name {0}", ex.toString());
                }
            }
        }
        counters.counter(names, agent, ifIndex, portName, "app_success", success, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_other", other, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_timeout", timeout, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_internal_error", internal_error, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_bad_request", bad_request, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_forbidden", forbidden, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_too_large", too_large, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_not_implemented", not_implemented, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_not_found", not_found, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_unavailable", unavailable, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_unauthorized", unauthorized, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "app_requests", requests, dsName, firstSample);
    }

    /**
     * Consumes 48 bytes: two 4-byte times, two 8-byte memory values, then four 4-byte values.
     */
    private static void readAppResourceCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         * defines resource usage counters extending on the opaque_flow_data: * resourse usage
         * uint32 usrTime;     -- user CPU time (ms)
         * uint32 sysTime;     -- system CPU time (ms)
         * uint64 memUsed;     -- total memory used (bytes)
         * uint64 memMax;      -- maximum memory used (bytes)
         * uint32 fdOpen;      -- current open file descriptors
         * uint32 fdMax;       -- maximum open file descriptors
         * uint32 connOpen;    -- current open connections
         * uint32 connMax;     -- maximum open connections
         */
        int usrTime = buf.getInt();
        int sysTime = buf.getInt();
        long memUsed = buf.getLong();
        long memMax = buf.getLong();
        int fdOpen = buf.getInt();
        int fdMax = buf.getInt();
        int connOpen = buf.getInt();
        int connMax = buf.getInt();
        counters.rateCounter(names, agent, ifIndex, portName, "app_usertime", usrTime, dsName, firstSample);
        counters.rateCounter(names, agent, ifIndex, portName, "app_systemtime", sysTime, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "app_mem_used", memUsed, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "app_mem_max", memMax, dsName, firstSample);
        // Each utilization percentage is reported only when its maximum is above zero. For example
        // 256 open descriptors of 1024 give 25.0.
        if (memMax > 0) {
            counters.gauge(names, agent, ifIndex, portName, "app_mem_utilization", (float) (100.0 * ((float) memUsed / (float) memMax)), dsName, firstSample);
        }
        counters.gauge(names, agent, ifIndex, portName, "app_fd_open", fdOpen, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "app_fd_max", fdMax, dsName, firstSample);
        if (fdMax > 0) {
            counters.gauge(names, agent, ifIndex, portName, "app_fd_utilization", (float) (100.0 * ((float) fdOpen / (float) fdMax)), dsName, firstSample);
        }
        counters.gauge(names, agent, ifIndex, portName, "app_conn_open", connOpen, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "app_conn_max", connMax, dsName, firstSample);
        if (connMax > 0) {
            counters.gauge(names, agent, ifIndex, portName, "app_conn_utilization", (float) (100.0 * ((float) connOpen / (float) connMax)), dsName, firstSample);
        }
    }

    /**
     * Consumes five 4-byte fields, 20 bytes.
     */
    private static void readWorkerCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         *   defines extendedWorkerCounters: application worker/thread pool usage counters extending on the opaque_flow_data:
         *    workers_active uint32; -- current active threads/processes
         *    workers_idle uint32; -- current idle threads/processes
         *    workers_max uint32; -- maximum thread/process limit
         *    req_delayed uint32; -- number of requests that had to queue (waiting for a worker)
         *    req_dropped uint32; -- number of requests that were dropped (worker queue full)
         */
        int activeWorkers = buf.getInt();
        int idleWorkers = buf.getInt();
        int maxWorkers = buf.getInt();
        int delayedReq = buf.getInt();
        int droppedReq = buf.getInt();
        counters.gauge(names, agent, ifIndex, portName, "workers_active", activeWorkers, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "workers_idle", idleWorkers, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "workers_max", maxWorkers, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "req_delayed", delayedReq, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "req_dropped", droppedReq, dsName, firstSample);
        // Skipped when maxWorkers is zero or below, which avoids dividing by zero. For example 12
        // active of 48 gives 25.0.
        if (maxWorkers > 0) {
            counters.gauge(names, agent, ifIndex, portName, "workers_utilization", (float) (100.0 * ((float) activeWorkers / (float) maxWorkers)), dsName, firstSample);
        }
    }

    /**
     * Consumes six 4-byte fields, 24 bytes.
     */
    private static void readOvsDpCounters(ByteBuffer buf, long dsName, AgentAddress agent, SnmpIfNameCache names, int ifIndex, String portName, CounterSampler counters, boolean firstSample) {
        /*
         *   defines ovsDpCounters {
         *           hits unsigned int;
         *           misses unsigned int;
         *           lost unsigned int;
         *           mask_hits unsigned int;
         *           flows unsigned int;
         *           masks unsigned int;
         *  }
         */
        int hits = buf.getInt();
        int misses = buf.getInt();
        int lost = buf.getInt();
        int mask_hits = buf.getInt();
        int flows = buf.getInt();
        int masks = buf.getInt();
        // The lost count is not part of the lookup total. For example hits 90 and misses 10 give
        // 100 lookups, so the hit ratio is 90 of 100 and the miss ratio is 10 of 100.
        int lookups = hits + misses;
        counters.counter(names, agent, ifIndex, portName, "ovs_dp_hits", hits, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "ovs_dp_misses", misses, dsName, firstSample);
        counters.counter(names, agent, ifIndex, portName, "ovs_dp_lost", lost, dsName, firstSample);
        counters.ratio(names, agent, ifIndex, portName, "ovs_dp_hitrate", hits, lookups, dsName, firstSample);
        counters.ratio(names, agent, ifIndex, portName, "ovs_dp_missrate", misses, lookups, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "ovs_dp_flows", flows, dsName, firstSample);
        counters.gauge(names, agent, ifIndex, portName, "ovs_dp_masks", masks, dsName, firstSample);
        // Mask hits and hits per packet are reported only when at least one mask exists. mask_hits
        // is still read above in either case, so the buffer position does not depend on this
        // check.
        if (masks > 0) {
            counters.counter(names, agent, ifIndex, portName, "ovs_mask_hits", mask_hits, dsName, firstSample);
            counters.ratio(names, agent, ifIndex, portName, "ovs_dp_maskhitsperpacket", mask_hits, lookups, false, dsName, firstSample);
        }
    }

}
