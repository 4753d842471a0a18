/*
 * Decodes fixed-layout binary records from a ByteBuffer into named host and interface values,
 * passing each one through CounterState.put/putInt/putLong together with the agent, data source
 * number and host id. Each add method reads its fields in wire order, which moves the buffer
 * position, so the caller's next read depends on every method consuming exactly its record.
 * Length-prefixed strings are checked against a soft limit that only logs and a hard limit of 512
 * that throws. indexSources is the one method that keeps state between calls: it builds cacheMap,
 * a shared concurrent map from MAC-based AgentSourceKey to AgentData, which is capped at
 * MAX_ENTRIES2 entries.
 */
package com.pelnotec.rt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Codec {
    /**
     * Shared by every reader here; each FINE or FINER message is built only after an isLoggable
     * check, so skipped levels cost no formatting.
     */
    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /**
     * Written from indexSources, possibly by several threads at once, hence the concurrent map;
     * entries are created on first sight of a MAC and never removed in this class. Initial
     * capacity is 100 with load factor 0.75, and the concurrency level comes from Limits.
     */
    static final Map<AgentSourceKey, AgentData> cacheMap = new ConcurrentHashMap<>(100,
            0.75f, Limits.CONCURRENCY_LEVEL);

    /**
     * Read once when the class loads from the seqno.maxoutoforder property, with 2 as the default.
     */
    static final int maxOutOfOrder = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

    static final String TOPOLOGY_NAME = "TOPOLOGY";
    static final String edgeType = "EDGE";

    static final String UNKNOWN_VALUE = "unknown";
    static final String INGRESS = "ingress";
    /**
     * Upper bound on cacheMap size; once reached, indexSources still updates known MACs but adds
     * no new ones.
     */
    static final int MAX_ENTRIES2 = 100000;

    /**
     * Key names used for physical hosts; addHostInfo switches to the vir_ variants, including
     * VIR_MACHINE_TYPE, for virtual hosts.
     */
    public static final String KEY_OS_NAME = "os_name";
    public static final String UUID_KEY = "uuid";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    /**
     * Reads twenty consecutive 32-bit counters and stores them under wifi_ keys in the same order
     * they were read; reordering the getInt calls would shift every value onto the wrong key.
     */
    private static void addWifiCounters(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump,
                                        int ds, String hostID, CounterState topo, boolean hasContext) throws Exception {
        int cntTxFragments = buf.getInt();
        int cntTxMulticasts = buf.getInt();
        int cntFailures = buf.getInt();
        int cntRetries = buf.getInt();
        int cntMultiRetries = buf.getInt();
        int cntFrameDuplicates = buf.getInt();
        int cntRTSSuccesses = buf.getInt();
        int cntRTSFailures = buf.getInt();
        int cntACKFailures = buf.getInt();
        int cntRxFragments = buf.getInt();
        int cntRxMulticasts = buf.getInt();
        int cntFCSErrors = buf.getInt();
        int cntTxFrames = buf.getInt();
        int cntWEPUnencryptable = buf.getInt();
        int cntQoSDiscardedFragments = buf.getInt();
        int cntAssociations = buf.getInt();
        int cntQoSCFPolls_ReceivedCFAck = buf.getInt();
        int cntQoSCFPolls_ReceivedCFAckNoData = buf.getInt();
        int cntQoSCFPolls_UnusedCFAck = buf.getInt();
        int cntQoSCFPolls_UnusedCFAckNoData = buf.getInt();

        topo.put(dump, agent, ds, hostID, "wifi_txfragments", cntTxFragments, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_txmulticasts", cntTxMulticasts, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_failures", cntFailures, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_retries", cntRetries, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_multiretries", cntMultiRetries, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_duplicates", cntFrameDuplicates, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_rtssuccesses", cntRTSSuccesses, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_rtsfailures", cntRTSFailures, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_ackfailures", cntACKFailures, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_rxfragments", cntRxFragments, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_rxmulticasts", cntRxMulticasts, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_fcserrors", cntFCSErrors, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_txframes", cntTxFrames, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_wepunencryptable", cntWEPUnencryptable, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_qosdiscardedfragments", cntQoSDiscardedFragments, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_associations", Integer.valueOf(cntAssociations), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_qoscfprx", cntQoSCFPolls_ReceivedCFAck, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_qoscfpunused", cntQoSCFPolls_ReceivedCFAckNoData, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_qoscfpunuseable", cntQoSCFPolls_UnusedCFAck, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "wifi_qoscfplost", cntQoSCFPolls_UnusedCFAckNoData, curTime, hasContext);
    }

    /**
     * The record holds two MAC addresses, an aggregate id, four one-byte state fields and eight
     * 32-bit counters, read strictly in that order.
     */
    private static void addAggCounters(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                               String hostID, CounterState topo, boolean hasContext) throws Exception {
        AgentSourceKey actorSystemID = readMacAddress(buf);
        AgentSourceKey partnerSystemID = readMacAddress(buf);
        int attachedAggID = buf.getInt();
        // Each state byte is widened as unsigned so that set high bits stay positive in the range
        // 0 to 255, and is later rendered by toBinaryBits with a width of 8.
        int actorAdminState = toUnsignedByte(buf.get());
        int actorOperState = toUnsignedByte(buf.get());
        int partnerAdminState = toUnsignedByte(buf.get());
        int partnerOperState = toUnsignedByte(buf.get());
        int LACPDUsRx = buf.getInt();
        int markerPDUsRx = buf.getInt();
        int markerResponsePDUsRx = buf.getInt();
        int unknownRx = buf.getInt();
        int illegalRx = buf.getInt();
        int LACPDUsTx = buf.getInt();
        int markerPDUsTx = buf.getInt();
        int markerResponsePDUsTx = buf.getInt();

        // The MAC keys are stored as text through their toString form rather than as numbers.
        topo.put(dump, agent, ds, hostID, "agg_actorsystemid", actorSystemID.toString(), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_partneropersystemid", partnerSystemID.toString(), curTime, hasContext);
        // The aggregate id is converted by toUnsignedInt before formatting, so a set high bit is
        // not printed as a negative sign.
        topo.put(dump, agent, ds, hostID, "agg_attachedaggid", Long.toString(toUnsignedInt(attachedAggID)), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_actoradminstate", toBinaryBits(actorAdminState,8), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_actoroperstate", toBinaryBits(actorOperState,8), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_partneradminstate", toBinaryBits(partnerAdminState,8), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_partneroperstate", toBinaryBits(partnerOperState,8), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_lacpdusrx", LACPDUsRx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_markerpdusrx", markerPDUsRx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_markerresponsepdusrx", markerResponsePDUsRx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_unknownrx", unknownRx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_illegalrx", illegalRx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_lacpdustx", LACPDUsTx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_markerpdustx", markerPDUsTx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "agg_markerresponsepdustx", markerResponsePDUsTx, curTime, hasContext);
    }

    /**
     * Four module header ints come first, then a lane count and ten ints per lane. With numLanes =
     * 2, the loop consumes 2 * 10 * 4 = 80 more bytes; a zero or negative count reads nothing, and
     * a count larger than the remaining data ends in the ByteBuffer underflow exception.
     */
    private static void addOptCounters(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                               String hostID, CounterState topo, boolean hasContext) throws Exception {
        int moduleID = buf.getInt();
        int numSerialLanes = buf.getInt();
        int moduleVoltage = buf.getInt();
        int moduleTemp = buf.getInt();

        // The id and serial lane count go through putLong after the unsigned conversion, while
        // voltage and temperature stay signed ints.
        topo.putLong(dump, agent, ds, hostID, "opt_module_id", toUnsignedInt(moduleID), curTime, hasContext);
        topo.putLong(dump, agent, ds, hostID, "opt_module_lanes", toUnsignedInt(numSerialLanes), curTime, hasContext);
        topo.putInt(dump, agent, ds, hostID, "opt_module_voltage", moduleVoltage, curTime, hasContext);
        topo.putInt(dump, agent, ds, hostID, "opt_module_temperature", moduleTemp, curTime, hasContext);

        int numLanes = buf.getInt();
        topo.putInt(dump, agent, ds, hostID, "opt_num_lanes", numLanes, curTime, hasContext);
        for (int i = 0; i < numLanes; i++) {
            int index = buf.getInt();
            int txBias = buf.getInt();
            int txPwr = buf.getInt();
            int txPwrMin = buf.getInt();
            int txPwrMax = buf.getInt();
            int txWavelen = buf.getInt();
            int rxPwr = buf.getInt();
            int rxPwrMin = buf.getInt();
            int rxPwrMax = buf.getInt();
            int rxWavelen = buf.getInt();

            // Key suffixes come from the loop position i, not from the index field read off the
            // wire, so lane keys always run from _0 upward.
            topo.putInt(dump, agent, ds, hostID, "opt_index_" + i, index, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_tx_bias_current_" + i, txBias, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_tx_power_" + i, txPwr, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_tx_power_min_" + i, txPwrMin, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_tx_power_max_" + i, txPwrMax, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_tx_wavelength_" + i, txWavelen, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_rx_power_" + i, rxPwr, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_rx_power_min_" + i, rxPwrMin, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_rx_power_max_" + i, rxPwrMax, curTime, hasContext);
            topo.putInt(dump, agent, ds, hostID, "opt_rx_wavelength_" + i, rxWavelen, curTime, hasContext);
        }
    }

    /**
     * Reads five 32-bit values and stores them under pfc_ keys in exactly the order they were
     * read.
     */
    private static void addPfcCounters(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                               String hostID, CounterState topo, boolean hasContext) throws Exception {
        int pfcFrames_rx = buf.getInt();
        int pfcFrames_tx = buf.getInt();
        int pfcOctets_rx = buf.getInt();
        int pfcOctets_tx = buf.getInt();
        int pfcOctets_transmitted_xon = buf.getInt();

        topo.put(dump, agent, ds, hostID, "pfc_requests", pfcFrames_rx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "pfc_indications", pfcFrames_tx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "pfc_pause_duration", pfcOctets_rx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "pfc_storm_detected", pfcOctets_tx, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "pfc_storm_restored", pfcOctets_transmitted_xon, curTime, hasContext);
    }

    /**
     * Reads three CPU ints followed by two 64-bit memory values; the memory reads must come after
     * the CPU reads to stay aligned.
     */
    private static void addCpuMemCounters(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                                  String hostID, CounterState topo, boolean hasContext) throws Exception {
        int cpu5s = buf.getInt();
        int cpu1m = buf.getInt();
        int cpu5m = buf.getInt();
        long memTotal = buf.getLong();
        long memFree = buf.getLong();
        // values are hundredths of a percent; out of range values are not reported
        if(cpu5s <= (100 * 100) && cpu5s >= 0) {
            // For example, a raw 2550 becomes 25.5, while 10001 or -1 fails the range check and
            // produces no cpu_5sec value.
            topo.put(dump, agent, ds, hostID, "cpu_5sec", (float)cpu5s / 100.0, curTime, hasContext);
        }
        if(cpu1m <= (100 * 100) && cpu1m >= 0) {
            topo.put(dump, agent, ds, hostID, "cpu_1min", (float)cpu1m / 100.0, curTime, hasContext);
        }
        if(cpu5m <= (100 * 100) && cpu5m >= 0) {
            topo.put(dump, agent, ds, hostID, "cpu_5min", (float)cpu5m / 100.0, curTime, hasContext);
        }
        topo.putLong(dump, agent, ds, hostID, "mem_free", memFree, curTime, hasContext);
        topo.putLong(dump, agent, ds, hostID, "mem_total", memTotal, curTime, hasContext);
        // Guards the division: a total of 0 would otherwise give NaN or an infinite utilization.
        // For example, a total of 8000 and 2000 free gives 100 * 6000 / 8000 = 75.0.
        if(memTotal > 0) {
            topo.put(dump, agent, ds, hostID, "mem_utilization", (float)(100.0 * ((float)(memTotal - memFree)/memTotal)), curTime, hasContext);
        }
    }

    /**
     * Reads an index followed by two time counters and stores both counters against that index,
     * keeping separate values per radio.
     */
    private static void addRadioCounters(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                                 String hostID, CounterState topo, boolean hasContext) throws Exception {

        int ds_index = buf.getInt();
        int cnt_radio_onChannelTime = buf.getInt();
        int cnt_radio_onChannelBusyTime = buf.getInt();

        // ds_index is passed as the sub index
        topo.put(dump, agent, ds, hostID, "radio_on_channel", cnt_radio_onChannelTime, ds_index, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "radio_on_channel_busy", cnt_radio_onChannelBusyTime, ds_index, curTime, hasContext);
    }

    /**
     * Lowercase digits, so toHex output is always lowercase.
     */
    final static char[] HEX_DIGITS = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };

    /**
     * Writes two characters per byte, high nibble first. Masking before the shift keeps negative
     * bytes in range: byte -1 gives (v & 0xF0) >> 4 = 15 and v & 0x0F = 15, so "ff".
     */
    static private String toHex(byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        for(int pos = 0; pos < bytes.length; pos++) {
            int v = bytes[pos];
            result.append(HEX_DIGITS[(v & 0xF0) >> 4]);
            result.append(HEX_DIGITS[v & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Reads an 8-byte datapath id, which becomes 16 hex characters, and a port number converted as
     * unsigned. Both are stored as values and also passed to the dump through setOpenFlowPort.
     */
    private static void addOpenFlowPort(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                                String hostID, CounterState topo, boolean hasContext) throws Exception {
        byte[] dpid = new byte[8];
        buf.get(dpid);
        int portNumber = buf.getInt();

        String dpidStr = toHex(dpid);
        String portStr = Long.toString(toUnsignedInt(portNumber));

        topo.put(dump, agent, ds, hostID, "of_dpid", dpidStr, curTime, hasContext);
        topo.put(dump, agent, ds, hostID, "of_port", portStr, curTime, hasContext);

        dump.setOpenFlowPort(agent, hostID, dpidStr, portStr, curTime);
    }

    private static void addIfName(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                          String hostID, CounterState topo, boolean hasContext) throws Exception {
        // The prefix is a byte count. Lengths from 256 to 512 only log and are still read, lengths
        // above 512 abort the record, and zero or negative lengths read no bytes.
        int len = buf.getInt();
        if(len > 255) {
            // Implausible ifname length
            if(len > 512) throw new Exception("ifnameLen=" + len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad ifname length {0} > 255", len);
        }
        if(len > 0) {
            byte[] bytes = readBytes(buf, len);
            try {
                String ifname = new String(bytes, "US-ASCII");
                topo.put(dump, agent, ds, hostID, "ifname", ifname, curTime, hasContext);
                // The same name is both stored as a value and handed to the dump, so both views
                // stay consistent.
                dump.setIfName(agent, hostID, ifname, curTime);
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad ifname {0}", uee.toString());
            }
        }
    }

    /**
     * Indexed directly by the machine type number from the record, so the order of entries must
     * not change.
     */
    private final static String[] ARCH_NAMES = {
        "unknown",
        "other",
        "x86",
        "x86_64",
        "ia64",
        "sparc",
        "alpha",
        "powerpc",
        "m68k",
        "mips",
        "arm",
        "hppa",
        "s390"
    };

    private static String archName(int arch) {
        // Numbers outside the table keep their raw value in the text; with these 13 entries, 13
        // gives "unknown(13)" and -1 gives "unknown(-1)".
        return (arch >= 0 && arch < ARCH_NAMES.length) ? ARCH_NAMES[arch] : "unknown(" + arch + ")";
    }

    /**
     * Indexed directly by the OS number from the record; its 14 entries mean 14 maps to
     * "unknown(14)" in osName.
     */
    private final static String[] OS_NAMES = {
        "unknown",
        "other",
        "linux",
        "windows",
        "darwin",
        "hpux",
        "aix",
        "dragonfly",
        "freebsd",
        "netbsd",
        "openbsd",
        "osf",
        "solaris",
        "java"
    };

    private static String osName(int os) {
        return (os >= 0 && os < OS_NAMES.length) ? OS_NAMES[os] : "unknown(" + os + ")";
    }

    /**
     * Matches the whole name as a dot-free name, then two dot-separated segments of exactly 25
     * non-dot characters. For "web.<25 chars>.<25 chars>", the name group is "web".
     */
    private final static Pattern UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

    /**
     * Accepts only lowercase letters and digits outside the excluded set, so uppercase letters and
     * '-' fail. It is used to decide whether a dash-separated suffix looks generated.
     */
    private static boolean isHostNameChar(char c) {
        // exclude: '0', '1', '3', 'a', 'e', 'i', 'o', 'u', 'y'
        switch(c) {
            case '0': case '1': case '3':
            case 'a': case 'e': case 'i': case 'o': case 'u': case 'y':
            return false;
        }
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    private static void addHostInfo(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                            String hostID, CounterState topo, boolean hasContext) throws Exception {
        // The record layout is: host name length and bytes, two longs forming a UUID, machine
        // type, OS number, then release length and bytes. Host names have a soft limit of 64 and a
        // hard limit of 512 bytes.
        int len1 = buf.getInt();
        if(len1 > 64) {
            // Implausible host_name length
            if(len1 > 512) throw new Exception("hostnameLen=" + len1);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad host_name length {0} > 64", len1);
        }
        byte[] hostnameBytes = readBytes(buf, len1);

        long uuid1 = buf.getLong();
        long uuid2 = buf.getLong();
        int machineTypeNum = buf.getInt();
        int osNameNum = buf.getInt();

        int len2 = buf.getInt();
        // The OS release uses a soft limit of 32 bytes and the same hard limit of 512.
        if(len2 > 32) {
            // Implausible os_release length
            if(len2 > 512) throw new Exception("osReleaseLen=" + len2);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad os_release length {0} > 32", len2);
        }
        byte[] osReleaseBytes = readBytes(buf, len2);

        // A host id beginning with "3." selects the vir_ key names and keeps the name out of
        // setHostName.
        boolean vir = hostID.startsWith("3.");

        if(hostnameBytes.length > 0) {
            try {
                String hostname = new String(hostnameBytes, "US-ASCII");
                topo.put(dump, agent, ds, hostID, vir ? "vir_host_name" : "host_name", hostname, curTime, hasContext);

                if(vir) {
                    // virtual host names are not indexed as host names
                    if(hostname.startsWith("k8s_")) {
                        // A name such as "k8s_app_web-7d4b9c8f6d-x2kq9_prod_..." splits into at
                        // least four parts; parts 1 to 3 are taken as container, name and
                        // namespace.
                        String[] nparts = hostname.split("_");
                        if(nparts.length > 3) {
                            String container = nparts[1];
                            String name = nparts[2];
                            String namespace = nparts[3];
                            // strip the suffixes appended to the controller name:
                            // a 5 character pod suffix, an 8 to 10 character replica set suffix
                            // and a numeric segment before them
                            int idx = -1;
                            // Worked trace: "web-7d4b9c8f6d-x2kq9" has a 5-character last segment,
                            // "x2kq9", whose characters all pass, then a 10-character segment that
                            // passes, so the name is cut to "web". For "web-2-7d4b9c8f6d-x2kq9",
                            // the all-digit "2" is also removed, giving "web".
                            int l = name.lastIndexOf('-');
                            if(l != -1 && name.length() - l == 6) {
                                boolean nameth = true;
                                for(int p = l + 1; nameth && p < name.length(); p++) {
                                    char c = name.charAt(p);
                                    nameth = isHostNameChar(c);
                                }
                                // If only the 5-character suffix qualifies, idx stays at that dash
                                // and only it is removed; for example, "db-x2kq9" becomes "db".
                                if(nameth) {
                                    idx = l;
                                    l = name.lastIndexOf('-', l - 1);
                                    if(l != -1) {
                                        int len = idx - l - 1;
                                        if(len <= 10 && len >= 8) {
                                            for(int p = l + 1; nameth && p < idx; p++) {
                                                char c = name.charAt(p);
                                                nameth = isHostNameChar(c);
                                            }

                                            if(nameth) {
                                                idx = l;
                                                l = name.lastIndexOf('-', l - 1);
                                                // reject missing or zero length segments
                                                if(l != -1 && idx - l - 1 >= 1 && name.charAt(l) != '0') {
                                                    for(int p = l + 1; nameth && p < idx; p++) {
                                                        char ch = name.charAt(p);
                                                        nameth = (ch >= '0' && ch <= '9');
                                                    }
                                                    if(nameth) idx = l;
                                                }
                                            }
                                        }
                                    }
                                }

                                if(idx != -1) {
                                    name = name.substring(0, idx);
                                }
                            }
                            // Empty parts, as in "k8s__web_prod", are not stored.
                            if(!container.isEmpty()) topo.put(dump, agent, ds, hostID, "k8s_container", container, curTime, hasContext);
                            if(!name.isEmpty()) topo.put(dump, agent, ds, hostID, "k8s_name", name, curTime, hasContext);
                            if(!namespace.isEmpty()) topo.put(dump, agent, ds, hostID, "k8s_namespace", namespace, curTime, hasContext);
                        }
                    } else {
                        // Virtual names without the k8s_ prefix are tried against UID_PATTERN
                        // first, then against the ".service" form.
                        Matcher uidmatcher = UID_PATTERN.matcher(hostname);
                        if(uidmatcher.matches()) {
                            topo.put(dump, agent, ds, hostID, "swarm_name", uidmatcher.group("name"), curTime, hasContext);
                        } else if(hostname.endsWith(".service")) {
                            String[] nparts = hostname.split("\\.");
                            // Only a two-part name counts: "nginx.service" stores "nginx", while
                            // "a.b.service" splits into three parts and is ignored.
                            if(nparts.length == 2) {
                                topo.put(dump, agent, ds, hostID, "systemd_service", nparts[0], curTime, hasContext);
                            }
                        }
                    }
                } else {
                    // Only non-virtual hosts update the dump's host name.
                    dump.setHostName(hostname, curTime);
                }
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad host_name {0}", uee.toString());
            }
        }
        if(osReleaseBytes.length > 0) {
            try {
                String osRelease = new String(osReleaseBytes, "US-ASCII");
                topo.put(dump, agent, ds, hostID, vir ? "vir_os_release" : "os_release", osRelease, curTime, hasContext);
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad os_release {0}", uee.toString());
            }
        }
        // The first long read becomes the most significant half of the UUID and the second the
        // least significant half.
        UUID uuid = new UUID(uuid1, uuid2);
        topo.put(dump, agent, ds, hostID, vir ? "vir_uuid" : UUID_KEY, uuid.toString(), curTime, hasContext);
        // Machine type and OS are stored as names from the tables, never as raw numbers.
        topo.put(dump, agent, ds, hostID, vir ? VIR_MACHINE_TYPE : "machine_type", archName(machineTypeNum), curTime, hasContext);
        topo.put(dump, agent, ds, hostID, vir ? "vir_os_name" : KEY_OS_NAME, osName(osNameNum), curTime, hasContext);
    }

    /**
     * Reads a group count; each group has a slots value and a MAC count followed by that many
     * MACs. Every MAC is read before any check, so skipped entries still leave the buffer aligned
     * for the next one.
     */
    private static void indexSources(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                             String hostID, CounterState topo) {
        int numCntrSrc = buf.getInt();
        for(int i = 0; i < numCntrSrc; i++) {
            int slots = buf.getInt();
            int numCntrSrc1 = buf.getInt();
            for(int j = 0; j < numCntrSrc1; j++) {
                AgentSourceKey macKey = readMacAddress(buf);
                // Multicast and all-zero addresses are never cached. Each accepted MAC passes its
                // group's slots and MAC count to AgentData.update.
                if(!macKey.isMulticast() && !macKey.isZero()) {
                    AgentData origin = cacheMap.get(macKey);
                    if(origin == null) {
                        // At the cap, an unseen MAC is dropped without error, while known MACs in
                        // the same group are still updated.
                        if(cacheMap.size() >= MAX_ENTRIES2) continue;
                        origin = new AgentData();
                        cacheMap.put(macKey, origin);
                    }
                    origin.update(agent, dump, hostID, topo, slots, numCntrSrc1, curTime);
                }
            }
        }
    }

    /**
     * Reads the parent's data source number and index, and formatIdPair combines them into the
     * single host_parent value.
     */
    private static void addHostParent(ByteBuffer buf, long curTime, AgentAddress agent, MetricStore dump, int ds,
                              String hostID, CounterState topo, boolean hasContext) {
        int parent_ds = buf.getInt();
        int parent_ds_index = buf.getInt();
        topo.put(dump, agent, ds, hostID, "host_parent", formatIdPair(parent_ds, parent_ds_index), curTime, hasContext);
    }

    private static final String[] vmStates = new String[] {
        "nostate",
        "running",
        "blocked",
        "paused",
        "shutdown",
        "shutoff",
        "crashed",
        "pmsuspended"
    };
}
