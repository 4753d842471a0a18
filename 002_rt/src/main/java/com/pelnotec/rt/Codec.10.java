/*
 * Decodes fixed-layout binary counter records for host CPU, memory, disk, network interface, IP,
 * ICMP, TCP and UDP stats, hypervisor node stats and virtual machine CPU, memory and disk from a
 * ByteBuffer. Each private report method reads its fields from the buffer's current position,
 * advancing it, and then passes every field to a CounterState that records it into a MetricStore.
 * Every record goes under the caller's agent address, data-source index and name, timestamp t0 and
 * trusted flag. The caller must position the buffer at the start of the matching record, and the
 * buffer is left just past it. Some methods also derive values such as used memory, utilization
 * percentages and per-CPU load; the class also holds shared constants, lookup tables and an id
 * pattern.
 */
package com.pelnotec.rt;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class Codec {
    /**
     * Process-wide counter starting at 0; being an AtomicLong, it can be incremented from several
     * threads without extra locking.
     */
    static final AtomicLong flowCounter = new AtomicLong(0);
    static final String TOPOLOGY_NAME = "TOPOLOGY";
    public static final String OS_RELEASE = "os_release";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";
    /**
     * Read once, when the class is initialised: true only if the "prometheus.type" setting equals
     * "yes" in any letter case; a missing setting falls back to "no", which gives false.
     */
    private static final boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getSetting("prometheus.type", "no"));
    public static final String COUNTER_TYPE = "counter";
    private static final int NO_VALUE = -1;
    /**
     * Status names in a fixed order, so a name can be looked up by its array index, from 0 for
     * "SUCCESS" to 10 for "UNAUTHORIZED".
     */
    private static final String[] STATUS_NAMES = {"SUCCESS","OTHER","TIMEOUT","INTERNAL_ERROR","BAD_REQUEST","FORBIDDEN","TOO_LARGE","NOT_IMPLEMENTED","NOT_FOUND","UNAVAILABLE","UNAUTHORIZED"};

    /**
     * Duplex mode names indexed from 0 ("unknown") to 4 ("out").
     */
    private static final String[] duplexModes = {"unknown","full-duplex","half-duplex","in","out"};
    /**
     * Matches exactly three dot-separated parts: a non-empty name with no dots, then two parts of
     * exactly 25 non-dot characters each, exposed as the named groups name, uid1 and uid2. A
     * string with a fourth part, or a 24- or 26-character part, does not match.
     */
    private static final Pattern UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

    /**
     * Reads a host CPU record: 3 floats and 14 ints (68 bytes), then up to 3 optional ints. Here
     * length is compared with buffer.position(), so it acts as the buffer index where this record
     * ends, not as a byte count. Every field is read before anything is recorded, so if the buffer
     * runs short, ByteBuffer throws BufferUnderflowException and nothing from this record reaches
     * the store.
     */
    private static void reportHostCpu(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                      MetricStore store, int dsIndex, String dsName,
                                      CounterState cs, boolean trusted, int length) throws Exception {

        float load_one = buffer.getFloat();
        float load_five = buffer.getFloat();
        float load_fifteen = buffer.getFloat();
        int proc_run = buffer.getInt();
        int proc_total = buffer.getInt();
        int cpu_num = buffer.getInt();
        int cpu_speed = buffer.getInt();
        int uptime = buffer.getInt();
        int cpu_user = buffer.getInt();
        int cpu_nice = buffer.getInt();
        int cpu_system = buffer.getInt();
        int cpu_idle = buffer.getInt();
        int cpu_wio = buffer.getInt();
        int cpu_intr = buffer.getInt();
        int cpu_sintr = buffer.getInt();
        int interrupts = buffer.getInt();
        int contexts = buffer.getInt();

        // optional trailing fields, -1 when the record is too short to hold them
        int cpu_steal = -1;
        int cpu_guest = -1;
        int cpu_guest_nice = -1;
        // Each optional field is read only if at least 4 bytes remain before the record end,
        // checked again after each read. A record ending right after contexts leaves all three at
        // -1; one with 4 extra bytes sets only cpu_steal.
        if((length - buffer.position()) >= 4) cpu_steal = buffer.getInt();
        if((length - buffer.position()) >= 4) cpu_guest = buffer.getInt();
        if((length - buffer.position()) >= 4) cpu_guest_nice = buffer.getInt();

        cs.record(store, agentAddress, dsIndex, dsName, "load_one", load_one, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "load_five", load_five, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "load_fifteen", load_fifteen, t0, trusted);

        cs.recordInt(store, agentAddress, dsIndex, dsName, "proc_run", proc_run, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "proc_total", proc_total, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "cpu_num", cpu_num, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "cpu_speed", cpu_speed, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "uptime", uptime, t0, trusted);

        // Example with all fields present: user 100, nice 0, system 50, wio 10, intr 5, sintr 5
        // and steal 30 give utilized 200; with idle 800, capacity is 1000. That same capacity goes
        // with every CPU-time field below and with utilized itself.
        int utilized = cpu_user + cpu_nice + cpu_system + cpu_wio + cpu_intr + cpu_sintr + cpu_steal;
        int capacity = utilized + cpu_idle;
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_user", cpu_user, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_nice", cpu_nice, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_system", cpu_system, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_idle", cpu_idle, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_wio", cpu_wio, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_intr", cpu_intr, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_sintr", cpu_sintr, capacity, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "cpu_utilization", utilized, capacity, t0, trusted);
        // interrupts and contexts are recorded without the capacity argument, unlike the CPU-time
        // fields around them.
        cs.record(store, agentAddress, dsIndex, dsName, "interrupts", interrupts, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "contexts", contexts, t0, trusted);
        // Optional fields are recorded only when they were read; the -1 default marks one that was
        // absent.
        if (cpu_steal != -1) cs.record(store, agentAddress, dsIndex, dsName, "cpu_steal", cpu_steal, capacity, t0, trusted);
        if (cpu_guest != -1) cs.record(store, agentAddress, dsIndex, dsName, "cpu_guest", cpu_guest, capacity, t0, trusted);
        if (cpu_guest_nice != -1) cs.record(store, agentAddress, dsIndex, dsName, "cpu_guest_nice", cpu_guest_nice, capacity, t0, trusted);

        // The guard keeps the float divisions below from running with a zero divisor, which would
        // record Infinity or NaN instead of throwing.
        if(cpu_num > 0) {
            // Converting cpu_num to float makes the division floating point: load_one 2.0 with
            // cpu_num 4 records 0.5 for load_one_per_cpu.
            float perCPU = cpu_num;
            cs.record(store, agentAddress, dsIndex, dsName, "load_one_per_cpu", load_one /  perCPU, t0, trusted);
            cs.record(store, agentAddress, dsIndex, dsName, "load_five_per_cpu", load_five / perCPU, t0, trusted);
            cs.record(store, agentAddress, dsIndex, dsName, "load_fifteen_per_cpu", load_fifteen / perCPU, t0, trusted);
        }
    }

    /**
     * Reads a 72-byte memory record: 7 longs followed by 4 ints, in this order. The longs go
     * through recordLong, and the paging and swap counts go through record.
     */
    private static void reportMemory(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                     MetricStore store, int dsIndex, String dsName,
                                     CounterState cs, boolean trusted) {
        long mem_total = buffer.getLong();
        long mem_free = buffer.getLong();
        long mem_shared = buffer.getLong();
        long mem_buffers = buffer.getLong();
        long mem_cached = buffer.getLong();
        long swap_total = buffer.getLong();
        long swap_free = buffer.getLong();

        int page_in = buffer.getInt();
        int page_out = buffer.getInt();
        int swap_in = buffer.getInt();
        int swap_out = buffer.getInt();

        cs.recordLong(store, agentAddress, dsIndex, dsName, "mem_total", mem_total, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "mem_free", mem_free, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "mem_shared", mem_shared, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "mem_buffers", mem_buffers, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "mem_cached", mem_cached, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "swap_total", swap_total, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "swap_free", swap_free, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "page_in", page_in, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "page_out", page_out, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "swap_in", swap_in, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "swap_out", swap_out, t0, trusted);

        // mem_used leaves out free, buffer and cache memory. Example: total 16000, free 4000,
        // buffers 1000 and cached 3000 give 8000.
        long mem_used = mem_total - mem_free - mem_buffers - mem_cached;
        cs.recordLong(store, agentAddress, dsIndex, dsName, "mem_used", mem_used, t0, trusted);
        // mem_utilization is recorded only when the total is positive, which avoids dividing by
        // zero. With the example above it is 100.0 * 8000 / 16000 = 50.0.
        if(mem_total > 0) {
            // The division is done in float precision and then widened to double for the
            // multiplication by 100.0.
            double pcnt = 100.0 * ((float)mem_used / mem_total);
            cs.record(store, agentAddress, dsIndex, dsName, "mem_utilization", pcnt, t0, trusted);
        }
    }

    /**
     * Reads a 52-byte disk record: two longs and an int, then an int, long and int for reads, then
     * the same three for writes.
     */
    private static void reportDiskStats(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                        MetricStore store, int dsIndex, String dsName,
                                        CounterState cs, boolean trusted) {
        long disk_total = buffer.getLong();
        long disk_free = buffer.getLong();
        // The wire int is scaled by 0.01, so 4250 becomes 42.5.
        float part_max_used = 0.01f * buffer.getInt();

        int reads = buffer.getInt();
        long bytes_read = buffer.getLong();
        int read_time = buffer.getInt();

        int writes = buffer.getInt();
        long bytes_written = buffer.getLong();
        int write_time = buffer.getInt();

        cs.recordLong(store, agentAddress, dsIndex, dsName, "disk_total", disk_total, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "disk_free", disk_free, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "part_max_used", part_max_used, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "reads", reads, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "bytes_read", bytes_read, t0, trusted);
        // read_time is recorded with the reads count and a false flag, using a record overload the
        // plain counters don't use; write_time is handled the same way with writes.
        cs.record(store, agentAddress, dsIndex, dsName, "read_time", read_time, reads, false, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "writes", writes, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "bytes_written", bytes_written, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "write_time", write_time, writes, false, t0, trusted);

        // disk_utilization is the used share of disk_total, skipped when the total is not
        // positive. Example: total 1000 and free 250 give 100.0 * 750 / 1000 = 75.0.
        if(disk_total > 0) {
            double pcnt = 100.0 * ((float)(disk_total - disk_free) / disk_total);
            cs.record(store, agentAddress, dsIndex, dsName, "disk_utilization", pcnt, t0, trusted);
        }
    }

    /**
     * Reads a 40-byte interface record: for the inbound side and then the outbound side, one long
     * byte count followed by three int counts. All eight values go to the plain record call.
     */
    private static void reportNetIo(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                    MetricStore store, int dsIndex, String dsName,
                                    CounterState cs, boolean trusted) {
        long bytes_in = buffer.getLong();
        int pkts_in = buffer.getInt();
        int errs_in = buffer.getInt();
        int drops_in = buffer.getInt();

        long bytes_out = buffer.getLong();
        int pkts_out = buffer.getInt();
        int errs_out = buffer.getInt();
        int drops_out = buffer.getInt();

        cs.record(store, agentAddress, dsIndex, dsName, "bytes_in", bytes_in, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "pkts_in", pkts_in, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "errs_in", errs_in, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "drops_in", drops_in, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "bytes_out", bytes_out, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "pkts_out", pkts_out, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "errs_out", errs_out, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "drops_out", drops_out, t0, trusted);
    }

    /**
     * Reads 19 ints (76 bytes) in this exact order. ip_forwarding and ip_defaultttl go through
     * recordInt, and the remaining seventeen go through record.
     */
    private static void reportIpStats(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                      MetricStore store, int dsIndex, String dsName,
                                      CounterState cs, boolean trusted) {
        int ip_forwarding = buffer.getInt();
        int ip_defaultttl = buffer.getInt();

        int ip_inreceives = buffer.getInt();
        int ip_inhdrerrors = buffer.getInt();
        int ip_inaddrerrors = buffer.getInt();
        int ip_forwdatagrams = buffer.getInt();
        int ip_inunknownprotos = buffer.getInt();
        int ip_indiscards = buffer.getInt();
        int ip_indelivers = buffer.getInt();

        int ip_outrequests = buffer.getInt();
        int ip_outdiscards = buffer.getInt();
        int ip_outnoroutes = buffer.getInt();

        int ip_reasmtimeout = buffer.getInt();
        int ip_reasmreqds = buffer.getInt();
        int ip_reasmoks = buffer.getInt();
        int ip_reasmfails = buffer.getInt();
        int ip_fragoks = buffer.getInt();
        int ip_fragfails = buffer.getInt();
        int ip_fragcreates = buffer.getInt();

        cs.recordInt(store, agentAddress, dsIndex, dsName, "ip_forwarding", ip_forwarding, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "ip_defaultttl", ip_defaultttl, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "ip_inreceives", ip_inreceives, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_inhdrerrors", ip_inhdrerrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_inaddrerrors", ip_inaddrerrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_forwdatagrams", ip_forwdatagrams, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_inunknownprotos", ip_inunknownprotos, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_indiscards", ip_indiscards, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_indelivers", ip_indelivers, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "ip_outrequests", ip_outrequests, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_outdiscards", ip_outdiscards, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_outnoroutes", ip_outnoroutes, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "ip_reasmtimeout", ip_reasmtimeout, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_reasmreqds", ip_reasmreqds, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_reasmoks", ip_reasmoks, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_reasmfails", ip_reasmfails, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "ip_fragoks", ip_fragoks, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_fragfails", ip_fragfails, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "ip_fragcreates", ip_fragcreates, t0, trusted);
    }

    /**
     * Reads 25 ints (100 bytes): 12 inbound counts, then 13 outbound counts. The outbound side has
     * a timestamp-reply field that the inbound side lacks, so the two blocks are not mirror
     * images. Every value goes to record.
     */
    private static void reportIcmpStats(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                        MetricStore store, int dsIndex, String dsName,
                                        CounterState cs, boolean trusted) {
        int icmp_inmsgs = buffer.getInt();
        int icmp_inerrors = buffer.getInt();
        int icmp_indestunreachs = buffer.getInt();
        int icmp_intimeexcds = buffer.getInt();
        int icmp_inparamprobs = buffer.getInt();
        int icmp_insrcquenchs = buffer.getInt();
        int icmp_inredirects = buffer.getInt();
        int icmp_inechos = buffer.getInt();
        int icmp_inechoreps = buffer.getInt();
        int icmp_intimestamps = buffer.getInt();
        int icmp_inaddrmasks = buffer.getInt();
        int icmp_inaddrmaskreps = buffer.getInt();

        int icmp_outmsgs = buffer.getInt();
        int icmp_outerrors = buffer.getInt();
        int icmp_outdestunreachs = buffer.getInt();
        int icmp_outtimeexcds = buffer.getInt();
        int icmp_outparamprobs = buffer.getInt();
        int icmp_outsrcquenchs = buffer.getInt();
        int icmp_outredirects = buffer.getInt();
        int icmp_outechos = buffer.getInt();
        int icmp_outechoreps = buffer.getInt();
        int icmp_outtimestamps = buffer.getInt();
        int icmp_outtimestampreps = buffer.getInt();
        int icmp_outaddrmasks = buffer.getInt();
        int icmp_outaddrmaskreps = buffer.getInt();

        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inmsgs", icmp_inmsgs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inerrors", icmp_inerrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_indestunreachs", icmp_indestunreachs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_intimeexcds", icmp_intimeexcds, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inparamprobs", icmp_inparamprobs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_insrcquenchs", icmp_insrcquenchs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inredirects", icmp_inredirects, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inechos", icmp_inechos, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inechoreps", icmp_inechoreps, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_intimestamps", icmp_intimestamps, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inaddrmasks", icmp_inaddrmasks, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_inaddrmaskreps", icmp_inaddrmaskreps, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outmsgs", icmp_outmsgs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outerrors", icmp_outerrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outdestunreachs", icmp_outdestunreachs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outtimeexcds", icmp_outtimeexcds, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outparamprobs", icmp_outparamprobs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outsrcquenchs", icmp_outsrcquenchs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outredirects", icmp_outredirects, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outechos", icmp_outechos, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outechoreps", icmp_outechoreps, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outtimestamps", icmp_outtimestamps, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outtimestampreps", icmp_outtimestampreps, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outaddrmasks", icmp_outaddrmasks, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "icmp_outaddrmaskreps", icmp_outaddrmaskreps, t0, trusted);
    }

    /**
     * Reads 15 ints (60 bytes). The first four and tcp_currestab go through recordInt; the other
     * ten go through record.
     */
    private static void reportTcpStats(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                       MetricStore store, int dsIndex, String dsName,
                                       CounterState cs, boolean trusted) {
        int tcp_rtoalgorithm = buffer.getInt();
        int tcp_rtomin = buffer.getInt();
        int tcp_rtomax = buffer.getInt();
        int tcp_maxconn = buffer.getInt();
        int tcp_activeopens = buffer.getInt();
        int tcp_passiveopens = buffer.getInt();
        int tcp_attemptfails = buffer.getInt();
        int tcp_estabresets = buffer.getInt();
        int tcp_currestab = buffer.getInt();
        int tcp_insegs = buffer.getInt();
        int tcp_outsegs = buffer.getInt();
        int tcp_retranssegs = buffer.getInt();
        int tcp_inerrs = buffer.getInt();
        int tcp_outrsts = buffer.getInt();
        int tcp_incsumerrs = buffer.getInt();

        cs.recordInt(store, agentAddress, dsIndex, dsName, "tcp_rtoalgorithm", tcp_rtoalgorithm, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "tcp_rtomin", tcp_rtomin, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "tcp_rtomax", tcp_rtomax, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "tcp_maxconn", tcp_maxconn, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "tcp_activeopens", tcp_activeopens, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_passiveopens", tcp_passiveopens, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_attemptfails", tcp_attemptfails, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_estabresets", tcp_estabresets, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "tcp_currestab", tcp_currestab, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "tcp_insegs", tcp_insegs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_outsegs", tcp_outsegs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_retranssegs", tcp_retranssegs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_inerrs", tcp_inerrs, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_outrsts", tcp_outrsts, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "tcp_incsumerrs", tcp_incsumerrs, t0, trusted);
    }

    /**
     * Reads 7 ints (28 bytes), all recorded with the plain record call.
     */
    private static void reportUdpStats(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                       MetricStore store, int dsIndex, String dsName,
                                       CounterState cs, boolean trusted) {
        int udp_indatagrams = buffer.getInt();
        int udp_noports = buffer.getInt();
        int udp_inerrors = buffer.getInt();
        int udp_outdatagrams = buffer.getInt();
        int udp_rcvbuferrors = buffer.getInt();
        int udp_sndbuferrors = buffer.getInt();
        int udp_incsumerrors = buffer.getInt();

        cs.record(store, agentAddress, dsIndex, dsName, "udp_indatagrams", udp_indatagrams, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "udp_noports", udp_noports, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "udp_inerrors", udp_inerrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "udp_outdatagrams", udp_outdatagrams, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "udp_rcvbuferrors", udp_rcvbuferrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "udp_sndbuferrors", udp_sndbuferrors, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "udp_incsumerrors", udp_incsumerrors, t0, trusted);
    }

    /**
     * Reads a 28-byte node record laid out as int, int, long, long, int. Each field goes through
     * the recordInt or recordLong overload that matches its width.
     */
    private static void reportNodeStats(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                        MetricStore store, int dsIndex, String dsName,
                                        CounterState cs, boolean trusted) {
        int node_cpu_mhz = buffer.getInt();
        int node_cpus = buffer.getInt();
        long node_mem_total = buffer.getLong();
        long node_mem_free = buffer.getLong();
        int node_domains = buffer.getInt();

        cs.recordInt(store, agentAddress, dsIndex, dsName, "node_cpu_mhz", node_cpu_mhz, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "node_cpus", node_cpus, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "node_mem_total", node_mem_total, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "node_mem_free", node_mem_free, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "node_domains", node_domains, t0, trusted);
    }

    /**
     * Domain state names indexed by the state number carried on the wire, from 0 ("nostate") to 7
     * ("pmsuspended").
     */
    private static final String[] vmStates = {"nostate","running","blocked","paused","shutdown","shutoff","crashed","pmsuspended"};

    /**
     * Turns a state number into its name from vmStates. A number at or past the table length gives
     * a text fallback: 9 becomes "unknown(9)".
     */
    private static String domainStateName(int domain_state) {
        String stateName;
        if(domain_state < vmStates.length) stateName = vmStates[domain_state];
        else stateName = "unknown(" + domain_state + ")";

        return stateName;
    }


    /**
     * Reads 3 ints (12 bytes). The state is recorded as its name string rather than as a number,
     * and the int utilization is widened to long for recordLong.
     */
    private static void reportVmCpu(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                    MetricStore store, int dsIndex, String dsName,
                                    CounterState cs, boolean trusted) {

        int domain_state = buffer.getInt();
        int cpu_util = buffer.getInt();
        int cpu_num = buffer.getInt();

        cs.record(store, agentAddress, dsIndex, dsName, "vir_cpu_state", domainStateName(domain_state), t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_cpu_utilization", cpu_util, t0, trusted);
        cs.recordInt(store, agentAddress, dsIndex, dsName, "vir_cpu_num", cpu_num, t0, trusted);
    }

    /**
     * Reads a 16-byte record: used memory first, then total.
     */
    private static void reportVmMemory(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                       MetricStore store, int dsIndex, String dsName,
                                       CounterState cs, boolean trusted) {

        long mem_used = buffer.getLong();
        long mem_total = buffer.getLong();

        cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_mem_used", mem_used, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_mem_total", mem_total, t0, trusted);

        // Free memory and the utilization percentage are recorded only when the total is positive.
        // Example: used 3000 and total 4000 give vir_mem_free 1000 and vir_mem_utilization 75.0.
        if(mem_total > 0) {
            cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_mem_free", mem_total - mem_used, t0, trusted);
            double pcnt = 100.0 * ((float)mem_used / mem_total);
            cs.record(store, agentAddress, dsIndex, dsName, "vir_mem_utilization", pcnt, t0, trusted);
        }
    }

    /**
     * Reads a 52-byte record: three size longs, then an int count and long bytes for reads, the
     * same for writes, and a final int error count. The sizes go through recordLong, and the
     * counts and byte totals go through record.
     */
    private static void reportVmDisk(ByteBuffer buffer, long t0, AgentAddress agentAddress,
                                     MetricStore store, int dsIndex, String dsName,
                                     CounterState cs, boolean trusted) {

        long disk_capacity = buffer.getLong();
        long disk_allocation = buffer.getLong();
        long disk_physical = buffer.getLong();

        int reads = buffer.getInt();
        long bytes_read = buffer.getLong();

        int writes = buffer.getInt();
        long bytes_written = buffer.getLong();

        int errors = buffer.getInt();

        cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_disk_capacity", disk_capacity, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_disk_allocation", disk_allocation, t0, trusted);
        cs.recordLong(store, agentAddress, dsIndex, dsName, "vir_disk_physical", disk_physical, t0, trusted);

        cs.record(store, agentAddress, dsIndex, dsName, "vir_reads", reads, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "vir_bytes_read", bytes_read, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "vir_writes", writes, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "vir_bytes_written", bytes_written, t0, trusted);
        cs.record(store, agentAddress, dsIndex, dsName, "vir_errors", errors, t0, trusted);
    }

}
