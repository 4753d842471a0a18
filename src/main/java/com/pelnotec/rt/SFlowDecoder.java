/*
 * Decodes sFlow counter records from a ByteBuffer, with one static reader per record kind. Each
 * reader consumes its fields in wire order and hands every value by name to a CounterSampler,
 * along with the sender, data source index and name, sample time and reset flag. Text fields are
 * length-prefixed and read through readPaddedBytes: a length above a hard limit aborts the record
 * by exception, while a moderately oversized one is only logged. The host name reader also derives
 * container, pod, namespace, service and swarm names from virtual host names, and stores
 * non-virtual host names and interface names in the SnmpIfNameCache. Every reader advances the
 * shared buffer, so the caller must call the reader matching the record's type with the buffer at
 * that record's first field.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.MacAddress;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static com.pelnotec.rt.SflowCounterDecoder.*;

// Readers that turn sFlow counter blocks for interfaces, host names, CPU, memory, disks, network
// and the IP and ICMP statistics into named values, with the shared constants and name tables they use.
public final class SFlowDecoder {

    /**
     * Only FINE and FINER messages are written here, each guarded by isLoggable so the message
     * text is built only when that level is enabled.
     */
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    
    public static final float LOAD_FACTOR = 0.75f;
    /**
     * Rounds 100 / LOAD_FACTOR up to a whole number before scaling back down: with 0.75 that is
     * ceil(133.33) = 134, giving 1.34.
     */
    public static final double CEIL_FACTOR = Math.ceil(100.0 / LOAD_FACTOR) / 100.0;
    public static final char NAME_SEPARATOR = '.';
    public static final String TOPOLOGY_TYPE = "TOPOLOGY";
    public static final String EDGE_TYPE = "EDGE";
    public static final String VIR_HOST_NAME = "vir_host_name";
    /**
     * Marks an optional CPU field that the record did not carry; a field whose value really is -1
     * is handled the same way as a missing one.
     */
    private static final int UNSET = -1;
    private static final String[] ENCODING_NAMES = new String[]{"OTHER","ASCII","BINARY"};
    private static final String[] STATUS_NAMES = new String[]{"SUCCESS","OTHER","TIMEOUT","INTERNAL_ERROR","BAD_REQUEST","FORBIDDEN","TOO_LARGE","NOT_IMPLEMENTED","NOT_FOUND","UNAVAILABLE","UNAUTHORIZED"};
   
    /**
     * Reads one length-prefixed interface name and, when its length is positive, publishes it as
     * the ifname gauge and stores it in the cache as both name and label for this sender and data
     * source. A length of zero or less reads nothing after the prefix and leaves the cache
     * untouched. A length above 512 throws before any byte of the name is read, leaving the buffer
     * just past the prefix.
     */
    static void readIfName(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) throws Exception {
        // The prefix is a signed 4-byte int; ByteBuffer.getInt throws BufferUnderflowException if
        // fewer than four bytes remain.
        int ifnameLen = buffer.getInt();
        // lengths over 255 are only logged, lengths over 512 are rejected
        if(ifnameLen > 255) {
            // So a length of 300 is logged at FINE and still decoded, while 600 throws an
            // exception whose message carries the length.
            if(ifnameLen > 512) throw new Exception("ifnameLen="+ifnameLen);
            if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad ifname length {0} > 255", ifnameLen);            
            }
        }            
        if(ifnameLen > 0) {
            byte[] ifname = readPaddedBytes(buffer, ifnameLen);
            try {
                // The String constructor replaces any byte outside US-ASCII with a replacement
                // character rather than failing, so odd bytes still yield a name.
                String ifname_utf = new String(ifname,"US-ASCII");
                // The gauge is emitted before the cache is updated, and the label is stored last,
                // passing whatever getIfName returns for dsName after the new name has been put.
                sampler.gauge(snmpCache, sender, dsIndex, dsName, "ifname", ifname_utf, time, reset);
                snmpCache.putIfName(sender, dsName, ifname_utf, time);
                snmpCache.putIfLabel(sender, dsName, ifname_utf, snmpCache.getIfName(dsName), time);
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ifname {0}", uee.toString());
                }                
            }
        }        
    }
    
    /**
     * Indexed directly by the machine type code from the host record; codes outside the table are
     * formatted by machineTypeName instead.
     */
    private static final String[] ARCH_NAMES = {"unknown","other","x86","x86_64","ia64","sparc","alpha","powerpc","m68k","mips","arm","hppa","s390"};
    
    private static String machineTypeName(int machineType) {
        // A negative or too-large code yields unknown(n): with thirteen entries, 13 gives
        // unknown(13) and -1 gives unknown(-1), while 0 maps to the plain table entry unknown.
        return machineType >= 0 && machineType < ARCH_NAMES.length ? ARCH_NAMES[machineType] : "unknown("+machineType+")";
    }
    
    /**
     * Indexed directly by the OS type code from the host record, with out-of-range codes handled
     * by osName.
     */
    private static final String[] OS_NAMES = {"unknown","other","linux","windows","darwin","hpux","aix","dragonfly","freebsd","netbsd","openbsd","osf","solaris","java"};

    private static String osName(int osType) {
        // With fourteen entries, 14 gives unknown(14); any code from 0 to 13 returns its table
        // entry.
        return osType >= 0 && osType < OS_NAMES.length ? OS_NAMES[osType] : "unknown("+osType+")";
    }
    
    /**
     * Matches a dot-free name followed by exactly two dot-free segments of 25 characters each;
     * only the name group is read.
     */
    private static final Pattern SWARM_NAME_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");
    /**
     * Matches a dot-free name followed by a 12-character lowercase hex suffix, so
     * agent.0123456789ab yields the name group agent.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");
    
    /**
     * Accepts lowercase letters and digits except a, e, i, o, u, y, 0, 1 and 3, and rejects
     * uppercase letters and punctuation; so b and 2 pass while a, 1 and B fail. The pod name
     * checks below use it to recognise generated suffixes.
     */
    private static boolean isUidChar(char c) {
        switch(c) {
            case 'a': case 'e': case 'i': case 'o': case 'u': case 'y': 
            case '0': case '1': case '3':
                return false;
        }
        return ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9'));
    }
    
    /**
     * Reads a host record: name, a 16-byte UUID, machine type, OS type and OS release. All of
     * these are consumed before anything is emitted, so the buffer ends past the record even when
     * the name is empty. Data sources whose name starts with 3. count as virtual: their values get
     * vir_ names and their host name is parsed for container details. Other host names become the
     * cache's system name.
     */
    static void readHostName(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset   
            ) throws Exception {
        
        int hostnameLen = buffer.getInt();
        // lengths over 64 are only logged, lengths over 512 are rejected
        if(hostnameLen > 64) {
            if(hostnameLen > 512) throw new Exception("hostnameLen="+hostnameLen);
            if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad host_name length {0} > 64", hostnameLen);
            }
        }            
        // Unlike readIfName, this reads even when the length is zero; the name is used below only
        // if the returned array is nonempty.
        byte[] hostname = readPaddedBytes(buffer, hostnameLen);
        // The UUID arrives as two longs, most significant first, which is the argument order of
        // the UUID(long, long) constructor used at the end.
        long uuidHi = buffer.getLong();
        long uuidLow = buffer.getLong();
        int machineType = buffer.getInt();
        int osType = buffer.getInt();
        int osReleaseLen = buffer.getInt();
        // lengths over 32 are only logged, lengths over 512 are rejected
        if(osReleaseLen > 32) {
            if(osReleaseLen > 512) throw new Exception("osReleaseLen="+osReleaseLen);
            if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad os_release length {0} > 32", osReleaseLen);
            }
        }            
        byte[] osRelease = readPaddedBytes(buffer, osReleaseLen);                      
        // The virtual test looks only at the data source name, never at the decoded host record.
        boolean isVirtual = dsName.startsWith("3.");
        
        if(hostname.length > 0) {
            try {
                String hostname_utf = new String(hostname,"US-ASCII");
                sampler.gauge(snmpCache, sender, dsIndex, dsName, isVirtual ? "vir_host_name" : "host_name", hostname_utf, time, reset);
                if(isVirtual) {
                    // Three naming forms are tried in turn: k8s_ names, systemd .service names,
                    // then the swarm and agent patterns.
                    if(hostname_utf.startsWith("k8s_")) {
                        // k8s_csi-node-driver-registrar_csi-node-xyz_kube-system_1447dd0d-cb93-42c0-734d-882eafe8a00d_95
                        // k8s_POD_csi-node-xyz_kube-system_1447dd0d-cb93-42c0-734d-882eafe8a00d_0
                        // dockerd-7467fd94b6-lfx4g
                        String[] nameParts = hostname_utf.split("_");
                        // A k8s name needs at least four underscore-separated parts: part 1 is the
                        // container, 2 the pod and 3 the namespace. For the first example above
                        // these are csi-node-driver-registrar, csi-node-xyz and kube-system.
                        if(nameParts.length > 3) {
                            String container = nameParts[1];
                            String pod = nameParts[2];
                            String namespace = nameParts[3];
                            // trim generated suffixes from the pod name
                            int podUidPosition = -1;
                            // For web-7467fd94b6-lfx4g, the last dash is at 14 and lfx4g is five
                            // uid characters, so the cut goes to 14. The previous dash is at 3 and
                            // 7467fd94b6 is ten uid characters, so the cut moves to 3. No dash
                            // comes before that, so the pod becomes web. csi-node-xyz keeps its
                            // whole name because xyz is only three characters.
                            int podHashPosition = pod.lastIndexOf('-');
                            // First check: length minus the dash index must be six, meaning
                            // exactly five characters follow the last dash, and all of them must
                            // be uid characters.
                            boolean isPodName = ( podHashPosition != -1 ) 
                                    && ( pod.length() - podHashPosition == 6 );
                            if( isPodName ) {
                                for(int i = podHashPosition + 1; isPodName &&  i < pod.length(); i++) {
                                    isPodName = isUidChar(pod.charAt(i));
                                }
                                // Second check: the segment before the first suffix must be 8 to
                                // 10 uid characters; if it passes, the cut moves to the dash in
                                // front of it.
                                if( isPodName ) {
                                    podUidPosition = podHashPosition;
                                    podHashPosition = pod.lastIndexOf('-', podHashPosition - 1);
                                    if(podHashPosition != -1) {
                                        int length = podUidPosition - podHashPosition - 1;
                                        isPodName = length <= 10 && length >= 8;
                                        for(int i = podHashPosition + 1; isPodName &&  i < podUidPosition; i++) {
                                            isPodName = isUidChar(pod.charAt(i));
                                        }
                                        // Third check: a nonempty segment before that, made only
                                        // of digits, is cut as well, so app-12-7467fd94b6-lfx4g
                                        // becomes app.
                                        if(isPodName) {
                                            podUidPosition = podHashPosition;
                                            podHashPosition = pod.lastIndexOf('-', podHashPosition - 1);
                                            if( podHashPosition != -1 && (podUidPosition - podHashPosition - 1) >= 1 ) {
                                                isPodName = pod.charAt(podHashPosition) != '0';
                                                for(int i = podHashPosition + 1; isPodName &&  i < podUidPosition; i++) {
                                                    char c = pod.charAt(i);
                                                    isPodName = c >= '0' && c <= '9';
                                                }
                                                if(isPodName) {
                                                    podUidPosition = podHashPosition;
                                                }
                                            }
                                        }
                                    }
                                }
                                // If only the first check passed, just the five-character suffix
                                // is cut, so web-abc-lfx4g becomes web-abc.
                                if(podUidPosition != -1) {
                                    pod = pod.substring(0, podUidPosition);
                                }
                            }
                            // Each of the three values is emitted only when nonempty; an empty
                            // part arises from adjacent underscores in the host name.
                            if(!container.isEmpty()) {
                                sampler.gauge(snmpCache, sender, dsIndex, dsName, "k8s_container", container, time, reset);
                            }
                            if(!pod.isEmpty()) {
                                sampler.gauge(snmpCache, sender, dsIndex, dsName, "k8s_name", pod, time, reset);
                            }
                            if(!namespace.isEmpty()) {
                                sampler.gauge(snmpCache, sender, dsIndex, dsName, "k8s_namespace", namespace, time, reset);
                            }
                        }
                    } else if(hostname_utf.endsWith(".service")) {
                        // The split on literal dots gives two parts only for names with a single
                        // dot: nginx.service yields nginx, while a.b.service yields three parts
                        // and emits nothing.
                        String[] nameParts = hostname_utf.split("\\.");
                        if(nameParts.length == 2) {
                            sampler.gauge(snmpCache, sender, dsIndex, dsName, "systemd_service", nameParts[0], time, reset);
                        }
                    } else {
                        // The swarm form is tried before the agent form. A name that matches
                        // neither is published only as the vir_host_name gauge already emitted
                        // above.
                        Matcher matcher = SWARM_NAME_PATTERN.matcher(hostname_utf);
                        if(matcher.matches()) {
                            sampler.gauge(snmpCache, sender, dsIndex, dsName, "swarm_name", matcher.group("name"), time, reset);
                        } else {
                            matcher = AGENT_ID_PATTERN.matcher(hostname_utf);
                            if(matcher.matches()) {
                                sampler.gauge(snmpCache, sender, dsIndex, dsName, "docker_name", matcher.group("name"), time, reset);
                            }
                        }
                   }
                } else {
                    // Non-virtual host names become the cache's system name; no other values are
                    // derived from them.
                    snmpCache.setSysName(hostname_utf, time);
                }
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad host_name {0}", uee.toString());
                }                
            }
        }
        if(osRelease.length > 0) {
            try {
                String release_utf = new String(osRelease,"US-ASCII");
                sampler.gauge(snmpCache,sender, dsIndex, dsName, isVirtual ? "vir_os_release" : "os_release", release_utf, time, reset);
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad os_release {0}", uee.toString());
                }                
            }
        }
        // These three gauges are emitted even when the name and release were empty, using vir_
        // names for virtual data sources.
        sampler.gauge(snmpCache, sender, dsIndex, dsName, isVirtual ? "vir_uuid" : "uuid", new UUID(uuidHi, uuidLow).toString(), time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, isVirtual ? "vir_machine_type" : "machine_type", machineTypeName(machineType), time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, isVirtual ? "vir_os_name" : "os_name", osName(osType), time, reset);
    }
    
    /**
     * Reads a list of adapters and passes each MAC to HostLocator.learnHostMac, together with the
     * sender, data source name, the adapter's ifIndex and the time. A count of zero or less skips
     * its loop. Unlike the other readers, this one takes no reset flag.
     */
    static void readHostAdapters(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler) {
        // Each adapter carries its ifIndex and a MAC count, and that count is passed with every
        // MAC of the adapter.
        int adapterCount = buffer.getInt();
        for(int i = 0; i < adapterCount; i++) {
            int ifIndex = buffer.getInt();
            int macCount = buffer.getInt();
            for(int j = 0; j < macCount; j++) {
                HostLocator.learnHostMac(readMacAddress(buffer), sender, snmpCache, dsName, sampler, ifIndex, macCount, time);
            }
        }
    }


    /**
     * Reads two ints, container type then index, and emits them as a single host_parent gauge
     * built by formatPair.
     */
    static void readHostParent(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) {
        int container_type=buffer.getInt(); 
        int container_index=buffer.getInt();   
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "host_parent", formatPair(container_type, container_index), time, reset);
    }
    
    /**
     * Reads 68 fixed bytes (three floats and fourteen ints), then up to three optional ints. It
     * emits gauges for load, processes, CPU count, speed and uptime; per-state CPU ratios;
     * interrupt and context counters; and per-CPU load.
     */
    static void readHostCpu(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset,
            int recordLen
            ) throws Exception {
        float load1 = buffer.getFloat();  // 1 minute load
        float load5 = buffer.getFloat();  // 5 minute load
        float load15 = buffer.getFloat(); // 15 minute load
        int procRun = buffer.getInt();   // total running processes
        int procTotal = buffer.getInt();  // total processes
        int cpuNum = buffer.getInt();     // num cpus
        int cpuSpeed = buffer.getInt();   // cpu speed
        int uptime = buffer.getInt();     // uptime
        int cpuUser = buffer.getInt();    // user time
        int cpuNice = buffer.getInt();    // nice time
        int cpuSystem = buffer.getInt();  // system time
        int cpuIdle = buffer.getInt();    // idle time
        int cpuWio = buffer.getInt();     // io wait time
        int cpuIntr = buffer.getInt();    // interrupt time
        int cpuSintr = buffer.getInt();   // soft interrupt time
        int interrupts = buffer.getInt();
        int contexts = buffer.getInt();
        
        // the last three fields are optional, read only while the record has room for them
        int remaining = recordLen - buffer.position();
        // recordLen is compared with the absolute buffer position, so it must be the position
        // where this record ends, not its size. If the record ends at 200 and the position is 196
        // after contexts, only cpuSteal is read and the other two stay UNSET.
        int cpuSteal = remaining >= 4 ? buffer.getInt() : UNSET;
        remaining = recordLen - buffer.position();
        int cpuGuest = remaining >= 4 ? buffer.getInt() : UNSET;
        remaining = recordLen - buffer.position();
        int cpuGuestNice = remaining >= 4 ? buffer.getInt() : UNSET;
        
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "load_one", load1, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "load_five", load5, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "load_fifteen", load15, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "proc_run", procRun, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "proc_total", procTotal, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "cpu_num", cpuNum, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "cpu_speed", cpuSpeed, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "uptime", uptime, time, reset);
        // busy excludes idle, guest and guest nice but adds steal when present. For user 10, nice
        // 0, system 5, wio 2, intr 1, sintr 2 and no steal, busy is 20; with idle 80, total is
        // 100, so cpu_utilization is passed 20 of 100.
        int busy = cpuUser + cpuNice + cpuSystem + cpuWio + cpuIntr + cpuSintr + (cpuSteal != UNSET ? cpuSteal : 0);
        int total = busy + cpuIdle; 
        // Each CPU state is passed together with total as its base.
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_user", cpuUser, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_nice", cpuNice, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_system", cpuSystem, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_idle", cpuIdle, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_wio", cpuWio, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_intr", cpuIntr, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_sintr", cpuSintr, total, true, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_utilization", busy, total, true, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "interrupts", interrupts, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "contexts", contexts, time, reset);
        // The optional states are emitted only when they were read, against the same total; since
        // guest and guest nice are not part of that total, they are shares beside it.
        if(cpuSteal != UNSET) {
            sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_steal", cpuSteal, total, true, time, reset);
        }
        if(cpuGuest != UNSET) {
            sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_guest", cpuGuest, total, true, time, reset);
        }
        if(cpuGuestNice != UNSET) {
            sampler.ratio(snmpCache, sender, dsIndex, dsName, "cpu_guest_nice", cpuGuestNice, total, true, time, reset);
        }
        // Per-CPU load is skipped when the CPU count is zero or negative. Otherwise it is float
        // division, so a one-minute load of 4.0 on 8 CPUs gives 0.5.
        if(cpuNum > 0) {
            sampler.gauge(snmpCache, sender, dsIndex, dsName, "load_one_per_cpu", load1/cpuNum, time, reset);
            sampler.gauge(snmpCache, sender, dsIndex, dsName, "load_five_per_cpu", load5/cpuNum, time, reset);
            sampler.gauge(snmpCache, sender, dsIndex, dsName, "load_fifteen_per_cpu", load15/cpuNum, time, reset);
        }
    }

    /**
     * Reads 72 bytes: seven longs of memory and swap sizes, then four int paging counts. Sizes
     * become gauges and paging counts become counters.
     */
    static void readMemory(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) {
        long total = buffer.getLong();  // total memory
        long free = buffer.getLong();   // free memory
        long shared = buffer.getLong(); // shared memory
        long buff = buffer.getLong();   // buffer memory
        long cached = buffer.getLong(); // cached memory
        long swapTotal = buffer.getLong(); // swap memory
        long swapFree = buffer.getLong();  // free swap memory
        int pageIn = buffer.getInt();      // page in count
        int pageOut = buffer.getInt();     // page out count
        int swapIn = buffer.getInt();      // swap in count
        int swapOut = buffer.getInt();     // swap out count
        // used subtracts free, buffer and cached memory from the total, and shared and swap play
        // no part. With total 16000, free 4000, buffers 1000 and cached 3000, used is 8000.
        long used = total - free - buff - cached;
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_total", total, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_free", free, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_shared", shared, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_buffers", buff, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_cached", cached, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "swap_total", swapTotal, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "swap_free", swapFree, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "page_in", pageIn, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "page_out", pageOut, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "swap_in", swapIn, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "swap_out", swapOut, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_used", used, time, reset);
        // The total check avoids dividing by zero. The ratio is taken in float and then scaled, so
        // 8000 of 16000 gives 50.0.
        if(total > 0) {
            sampler.gauge(snmpCache, sender, dsIndex, dsName, "mem_utilization", 100.0 * ((float)used / (float)total), time, reset);
        }
    }


    /**
     * Reads 52 bytes: disk size and free space as longs, a partition usage int, then read and
     * write counts, byte totals and times. Sizes become gauges, byte totals 64-bit counters and
     * counts 32-bit counters.
     */
    static void readDiskIo(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) {
        long disk_total = buffer.getLong();  // total disk size
        long disk_free = buffer.getLong();   // total disk free
        // The raw int is scaled by 0.01, so 8523 becomes 85.23.
        float part_max_used = buffer.getInt() * 0.01f; // utilization of most utilized partition
        int reads = buffer.getInt();         // reads issued
        long bytes_read = buffer.getLong();  // bytes read
        int read_time = buffer.getInt();     // read time
        int writes = buffer.getInt();        // writes completed
        long bytes_written = buffer.getLong();     // bytes written
        int write_time = buffer.getInt();    // write time
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "disk_total", disk_total, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "disk_free", disk_free, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "part_max_used", part_max_used, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "reads", reads, time, reset);
        sampler.counter64(snmpCache, sender, dsIndex, dsName, "bytes_read", bytes_read, time, reset);
        // Read time is passed with the read count as its base and false where the CPU ratios pass
        // true; write time below is paired with writes in the same way.
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "read_time", read_time, reads, false, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "writes", writes, time, reset);
        sampler.counter64(snmpCache, sender, dsIndex, dsName, "bytes_written", bytes_written, time, reset);
        sampler.ratio(snmpCache, sender, dsIndex, dsName, "write_time", write_time, writes, false, time, reset);
        // Skipped for a zero or negative size; with total 500 and free 125, the gauge is 75.0.
        if(disk_total > 0) {
            sampler.gauge(snmpCache, sender, dsIndex, dsName, "disk_utilization", 100.0 * ((float)(disk_total - disk_free) / (float)disk_total), time, reset);
        }
    }


    /**
     * Reads 40 bytes in order: bytes, packets, errors and drops in, then the same four out. The
     * two byte totals are longs on the wire and go to counter64; the other six are ints and go to
     * counter.
     */
    static void readNetIo(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) {
        long bytes_in = buffer.getLong();  // total bytes in
        int pkts_in = buffer.getInt();     // total packets in
        int errs_in = buffer.getInt();     // total errors in
        int drops_in = buffer.getInt();    // total drops in
        long bytes_out = buffer.getLong(); // total bytes out
        int pkts_out = buffer.getInt();    // total packets out
        int errs_out = buffer.getInt();    // total errors out
        int drops_out = buffer.getInt();   // total drops out
        sampler.counter64(snmpCache, sender, dsIndex, dsName, "bytes_in", bytes_in, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "pkts_in", pkts_in, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "errs_in", errs_in, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "drops_in", drops_in, time, reset);
        sampler.counter64(snmpCache, sender, dsIndex, dsName, "bytes_out", bytes_out, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "pkts_out", pkts_out, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "errs_out", errs_out, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "drops_out", drops_out, time, reset);
    }

    /**
     * Reads 76 bytes, nineteen ints in the order listed, and emits them under ip_ names.
     * Forwarding and default TTL are settings rather than running totals, so they are gauges; the
     * other seventeen are passed as counters.
     */
    static void readIpCounters(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) {
        int Forwarding = buffer.getInt();     // forwarding or not
        int DefaultTTL = buffer.getInt();     // default time to live
        int InReceives = buffer.getInt();     // total received
        int InHdrErrors = buffer.getInt();    // header error packets
        int InAddrErrors = buffer.getInt();   // address error packets
        int ForwDatagrams = buffer.getInt();  // packets passed to out
        int InUnknownProtos = buffer.getInt(); // protocol errors
        int InDiscards = buffer.getInt();     // packets dropped in
        int InDelivers = buffer.getInt();     // packets delivered
        int OutRequests = buffer.getInt();   //packets sent
        int OutDiscards = buffer.getInt();    // packets dropped out
        int OutNoRoutes = buffer.getInt();    // packet routes not found
        int ReasmTimeout = buffer.getInt();   // IP fragmentation timeout
        int ReasmReqds = buffer.getInt();  // re-assemblies required
        int ReasmOKs = buffer.getInt();    // re-assemblies OK
        int ReasmFails = buffer.getInt();  // frags failed to re-assemble
        int FragOKs = buffer.getInt();     // frags fragmented OK
        int FragFails = buffer.getInt();   // frag failed
        int FragCreates = buffer.getInt(); // frags created
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "ip_forwarding", Forwarding, time, reset);
        sampler.gauge(snmpCache, sender, dsIndex, dsName, "ip_defaultttl", DefaultTTL, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_inreceives", InReceives, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_inhdrerrors", InHdrErrors, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_inaddrerrors", InAddrErrors, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_forwdatagrams", ForwDatagrams, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_inunknownprotos", InUnknownProtos, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_indiscards", InDiscards, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_indelivers", InDelivers, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_outrequests", OutRequests, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_outdiscards", OutDiscards, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_outnoroutes", OutNoRoutes, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_reasmtimeout", ReasmTimeout, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_reasmreqds", ReasmReqds, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_reasmoks", ReasmOKs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_reasmfails", ReasmFails, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_fragoks", FragOKs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_fragfails", FragFails, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "ip_fragcreates", FragCreates, time, reset);
    }
    
    /**
     * Reads 100 bytes (twelve incoming and thirteen outgoing message counts as ints) and passes
     * each to counter under an icmp_ name, in the same order. If fewer bytes remain, getInt throws
     * partway through, after earlier fields have been consumed but before any value is emitted.
     */
    static void readIcmpCounters(
            ByteBuffer buffer,
            long time,
            AgentAddress sender,
            SnmpIfNameCache snmpCache,
            int dsIndex,
            String dsName,
            CounterSampler sampler,
            boolean reset
            ) {
        int InMsgs = buffer.getInt();
        int InErrors = buffer.getInt();
        int InDestUnreachs = buffer.getInt();
        int InTimeExcds = buffer.getInt();
        int InParamProbs = buffer.getInt();
        int InSrcQuenchs = buffer.getInt();
        int InRedirects = buffer.getInt();
        int InEchos = buffer.getInt();       // ping requests received
        int InEchoReps = buffer.getInt();    // ping replies received
        int InTimestamps = buffer.getInt();
        int InAddrMasks = buffer.getInt();
        int InAddrMaskReps = buffer.getInt();
        int OutMsgs = buffer.getInt();
        int OutErrors = buffer.getInt();
        int OutDestUnreachs = buffer.getInt();
        int OutTimeExcds = buffer.getInt();
        int OutParamProbs = buffer.getInt();
        int OutSrcQuenchs = buffer.getInt();
        int OutRedirects = buffer.getInt();
        int OutEchos = buffer.getInt();      // ping requests sent
        int OutEchoReps = buffer.getInt();   // ping replies sent
        int OutTimestamps = buffer.getInt();
        int OutTimestampReps = buffer.getInt();
        int OutAddrMasks = buffer.getInt();
        int OutAddrMaskReps = buffer.getInt();
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inmsgs", InMsgs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inerrors", InErrors, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_indestunreachs", InDestUnreachs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_intimeexcds", InTimeExcds, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inparamprobs", InParamProbs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_insrcquenchs", InSrcQuenchs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inredirects", InRedirects, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inechos", InEchos, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inechoreps", InEchoReps, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_intimestamps", InTimestamps, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inaddrmasks", InAddrMasks, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_inaddrmaskreps", InAddrMaskReps, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outmsgs", OutMsgs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outerrors", OutErrors, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outdestunreachs", OutDestUnreachs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outtimeexcds", OutTimeExcds, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outparamprobs", OutParamProbs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outsrcquenchs", OutSrcQuenchs, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outredirects", OutRedirects, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outechos", OutEchos, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outechoreps", OutEchoReps, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outtimestamps", OutTimestamps, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outtimestampreps", OutTimestampReps, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outaddrmasks", OutAddrMasks, time, reset);
        sampler.counter(snmpCache, sender, dsIndex, dsName, "icmp_outaddrmaskreps", OutAddrMaskReps, time, reset);
    }
}
