package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.MacAddress;
import com.pelnotec.rt.store.MetricSeries;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;

/**
 * Static decoders for sFlow counter structures. Each one reads its fields from buf in buf's byte
 * order and reads every field, even ones it does not report, so the buffer position ends right
 * after the structure. Values are passed to the sampler under fixed metric names. A too-short
 * buffer throws BufferUnderflowException, and any gauges already set for that structure stay set.
 */
public final class SflowCounterDecoder {
    /**
     * Defaults to on. Only "yes", in any letter case, keeps it on; any other property value turns
     * it off.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(
            Main.getProperty("sflow.dsentitytoport", "yes"));
    /**
     * Works out to ceil(133.333...) / 100 = 134 / 100 = 1.34.
     */
    public static final double CEIL_FACTOR = Math.ceil(133.33333333333334) / 100.0;

    private static final LongAdder decodeCount = new LongAdder();
    /**
     * Read once when the class loads; defaults to 2 when the property is not set.
     */
    static final int MAX_OUT_OF_ORDER = Main.getIntProperty("seqno.maxoutoforder", 2, SflowCounterDecoder.LOG);
    public static final char NAME_SEPARATOR = '.';
    public static final String VERSION = "2.1";
    public static final String UUID_KEY = "uuid";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";

    /**
     * Defaults to off, and only "yes" in any letter case turns it on.
     */
    private static final boolean PROMETHEUS_ENABLED = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));
    private static final int UNSET = -1;

    private static final String[] ENCODING_NAMES = {"OTHER", "ASCII", "BINARY"};

    private static final String[] STATUS_NAMES2 = {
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
     * Matches a name with no dots, one dot, then exactly 12 lowercase hex digits, e.g.
     * "sw1.0a1b2c3d4e5f". Uppercase hex or a second dot anywhere fails the match.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    // ifType names indexed by IANA ifType number; index 0 is unassigned
    private static final String[] IF_TYPE_NAMES = {null, "other", "regular1822", "hdh1822", "ddnX25", "rfc877x25",
            "ethernetCsmacd", "iso88023Csmacd", "iso88024TokenBus", "iso88025TokenRing", "iso88026Man", "starLan",
            "proteon10Mbit", "proteon80Mbit", "hyperchannel", "fddi", "lapb", "sdlc", "ds1", "e1", "basicISDN",
            "primaryISDN", "propPointToPointSerial", "ppp", "softwareLoopback", "eon", "ethernet3Mbit", "nsip", "slip",
            "ultra", "ds3", "sip", "frameRelay", "rs232", "para", "arcnet", "arcnetPlus", "atm", "miox25", "sonet",
            "x25ple", "iso88022llc", "localTalk", "smdsDxi", "frameRelayService", "v35", "hssi", "hippi", "modem",
            "aal5", "sonetPath", "sonetVT", "smdsIcip", "propVirtual", "propMultiplexor", "ieee80212", "fibreChannel",
            "hippiInterface", "frameRelayInterconnect", "aflane8023", "aflane8025", "cctEmul", "fastEther", "isdn",
            "v11", "v36", "g703at64k", "g703at2mb", "qllc", "fastEtherFX", "channel", "ieee80211", "ibm370parChan",
            "escon", "dlsw", "isdns", "isdnu", "lapd", "ipSwitch", "rsrb", "atmLogical", "ds0", "ds0Bundle", "bsc",
            "async", "cnr", "iso88025Dtr", "eplrs", "arap", "propCnls", "hostPad", "termPad", "frameRelayMPI", "x213",
            "adsl", "radsl", "sdsl", "vdsl", "iso88025CRFPInt", "myrinet", "voiceEM", "voiceFXO", "voiceFXS",
            "voiceEncap", "voiceOverIp", "atmDxi", "atmFuni", "atmIma", "pppMultilinkBundle", "ipOverCdlc",
            "ipOverClaw", "stackToStack", "virtualIpAddress", "mpc", "ipOverAtm", "iso88025Fibre", "tdlc",
            "gigabitEthernet", "hdlc", "lapf", "v37", "x25mlp", "x25huntGroup", "transnpHdlc", "interleave", "fast",
            "ip", "docsCableMaclayer", "docsCableDownstream", "docsCableUpstream", "a12MppSwitch", "tunnel", "coffee",
            "ces", "atmSubInterface", "l2vlan", "l3ipvlan", "l3ipxvlan", "digitalPowerline", "mediaMailOverIp", "dtm",
            "dcn", "ipForward", "msdsl", "ieee1394", "if-gsn", "dvbRccMacLayer", "dvbRccDownstream", "dvbRccUpstream",
            "atmVirtual", "mplsTunnel", "srp", "voiceOverAtm", "voiceOverFrameRelay", "idsl", "compositeLink",
            "ss7SigLink", "propWirelessP2P", "frForward", "rfc1483", "usb", "ieee8023adLag", "bgppolicyaccounting",
            "frf16MfrBundle", "h323Gatekeeper", "h323Proxy", "mpls", "mfSigLink", "hdsl2", "shdsl", "ds1FDL", "pos",
            "dvbAsinln", "dvbAsiOut", "plc", "nfas", "tr008", "gr303RDT", "gr303IDT", "isup",
            "propDocsWirelessMaclayer", "propDocsWirelessDownstream", "propDocsWirelessUpstream", "hiperlan2",
            "propBWAp2Mp", "sonetOverheadChannel", "digitalWrapperOverheadChannel", "aal2", "radioMAC", "atmRadio",
            "imt", "mvl", "reachDSL", "frDlciEndPt", "atmVciEndPt", "opticalChannel", "opticalTransport", "propAtm",
            "voiceOverCable", "infiniband", "teLink", "q2931", "virtualTg", "sipTg", "sipSig",
            "docsCableUpstreamChannel", "econet", "pon155", "pon622", "bridge", "linegroup", "voiceEMFGD",
            "voiceFGDEANA", "voiceDID", "mpegTransport", "sixToFour", "gtp", "pdnEtherLoop1", "pdnEtherLoop2",
            "opticalChannelGroup", "homepna", "gfp", "ciscoISLvlan", "actelisMetaLOOP", "fcipLink", "rpr", "qam", "lmp",
            "cblVectaStar", "docsCableMCmtsDownstream", "adsl2", "macSecControlledIF", "macSecUncontrolledIF",
            "aviciOpticalEther", "atmbond", "voiceFGDOS", "mocaVersion1", "ieee80216WMAN", "adsl2plus",
            "dvbRcsMacLayer", "dvbTdm", "dvbRcsTdma", "x86Laps", "wwanPP", "wwanPP2", "voiceEBS", "ifPwType", "ilan",
            "pip", "aluELP", "gpon"};

    /**
     * Types past the end of the table, or negative ones, become "unknown(n)". Type 0 returns the
     * null table entry, which makes the caller skip the iftype gauge.
     */
    private static String ifTypeName(int type) {
        String name;
        if (type >= 0 && type < IF_TYPE_NAMES.length) {
            name = IF_TYPE_NAMES[type];
        } else {
            name = "unknown(" + type + ")";
        }
        return name;
    }

    private static final String[] IF_DIRECTION_NAMES = {"unknown", "full-duplex", "half-duplex", "in", "out"};

    /**
     * Direction values 0 to 4 map to names; any other value becomes "unknown(n)".
     */
    private static String ifDirectionName(int direction) {
        String name;
        if (direction >= 0 && direction < IF_DIRECTION_NAMES.length) {
            name = IF_DIRECTION_NAMES[direction];
        } else {
            name = "unknown(" + direction + ")";
        }
        return name;
    }

    /**
     * Reads an 88-byte structure: 13 ints and 3 longs plus the unreported promiscuous-mode int.
     * The reads must stay in this order, since they follow the wire layout.
     */
    private static void decodeGenericInterface(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int ifIndex = buf.getInt();
        int ifType = buf.getInt();
        long ifSpeed = buf.getLong();
        int ifDirection = buf.getInt();
        int ifStatus = buf.getInt();
        long ifInOctets = buf.getLong();
        int ifInUcastPkts = buf.getInt();
        int ifInMulticastPkts = buf.getInt();
        int ifInBroadcastPkts = buf.getInt();
        int ifInDiscards = buf.getInt();
        int ifInErrors = buf.getInt();
        int ifInUnknownProtos = buf.getInt();
        long ifOutOctets = buf.getLong();
        int ifOutUcastPkts = buf.getInt();
        int ifOutMulticastPkts = buf.getInt();
        int ifOutBroadcastPkts = buf.getInt();
        int ifOutDiscards = buf.getInt();
        int ifOutErrors = buf.getInt();
        // promiscuous mode, not reported
        buf.getInt();
        // The index is passed through unsignedInt before being turned into decimal text. That text
        // is the key used both for the cache and for the ifindex gauge.
        String ifIndexName = Long.toString(unsignedInt(ifIndex));
        cache.putIfIndex(agent, ifIndexName, now);
        String ifTypeText = ifTypeName(ifType);
        sampler.setGauge(cache, agent, sourceId, dataSource, "ifindex", ifIndexName, now, emit);
        if (ifTypeText != null) {
            sampler.setGauge(cache, agent, sourceId, dataSource, "iftype", ifTypeText, now, emit);
        }
        sampler.setGauge(cache, agent, sourceId, dataSource, "ifspeed", Long.valueOf(ifSpeed), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "ifdirection", ifDirectionName(ifDirection), now, emit);
        // Bit 0 of the status is the admin state and bit 1 is the oper state. For example, 3 is
        // up/up, 1 is admin up but oper down, and 0 is down/down.
        sampler.setGauge(cache, agent, sourceId, dataSource, "ifadminstatus", (ifStatus & 1) == 0 ? "down" : "up", now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "ifoperstatus", (ifStatus & 2) == 0 ? "down" : "up", now, emit);
        sampler.setCounter64(cache, agent, sourceId, dataSource, "ifinoctets", ifInOctets, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifinucastpkts", ifInUcastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifinmulticastpkts", ifInMulticastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifinbroadcastpkts", ifInBroadcastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifindiscards", ifInDiscards, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifinerrors", ifInErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifinunknownprotos", ifInUnknownProtos, now, emit);
        sampler.setCounter64(cache, agent, sourceId, dataSource, "ifoutoctets", ifOutOctets, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifoutucastpkts", ifOutUcastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifoutmulticastpkts", ifOutMulticastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifoutbroadcastpkts", ifOutBroadcastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifoutdiscards", ifOutDiscards, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifouterrors", ifOutErrors, now, emit);
        // Speed 0 skips both utilization gauges, so there is no division by zero. These lines read
        // the series at now, so they must stay after the setCounter64 calls above that record this
        // sample.
        if (ifSpeed > 0L) {
            // utilization in percent: bytes/s * 8 bits * 100 / speed
            MetricSeries inOctets = cache.getMetric(dataSource, "ifinoctets");
            // Skipped when the series does not exist yet or has no numeric value at now. For
            // example, a value of 12,500,000 on a 1,000,000,000 link gives 12,500,000 * 800 / 1e9
            // = 10.0.
            if (inOctets != null && inOctets.valueAt(now) instanceof Number number) {
                sampler.setGauge(cache, agent, sourceId, dataSource, "ifinutilization", number.doubleValue() * 800.0 / ifSpeed, now, emit);
            }
            MetricSeries outOctets = cache.getMetric(dataSource, "ifoutoctets");
            if (outOctets != null && outOctets.valueAt(now) instanceof Number number1) {
                sampler.setGauge(cache, agent, sourceId, dataSource, "ifoututilization", number1.doubleValue() * 800.0 / ifSpeed, now, emit);
            }
        }
        // The three int counters are added with int arithmetic, which wraps silently on overflow.
        // The total therefore stays a 32-bit value, like the counters it sums.
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifinpkts", ifInUcastPkts + ifInMulticastPkts + ifInBroadcastPkts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "ifoutpkts", ifOutUcastPkts + ifOutMulticastPkts + ifOutBroadcastPkts, now, emit);
    }

    /**
     * Reads 13 ints (52 bytes) in wire order, all reported as 32-bit counters.
     */
    private static void decodeEthernet(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int alignmentErrors = buf.getInt();
        int fcsErrors = buf.getInt();
        int singleCollisions = buf.getInt();
        int multipleCollisions = buf.getInt();
        int sqeTestErrors = buf.getInt();
        int deferredTx = buf.getInt();
        int lateCollisions = buf.getInt();
        int excessiveCollisions = buf.getInt();
        int internalMacTxErrors = buf.getInt();
        int carrierSenseErrors = buf.getInt();
        int frameTooLongs = buf.getInt();
        int internalMacRxErrors = buf.getInt();
        int symbolErrors = buf.getInt();
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_alignmenterrors", alignmentErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_fcserrors", fcsErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_singlecollisions", singleCollisions, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_multiplecollisions", multipleCollisions, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_sqetesterrors", sqeTestErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_deferredtx", deferredTx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_latecollisions", lateCollisions, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_excessivecollisions", excessiveCollisions, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_internalmactxerrors", internalMacTxErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_carriersenseerrors", carrierSenseErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_toolongs", frameTooLongs, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_internalmacrxerrors", internalMacRxErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "eth_symbolerrors", symbolErrors, now, emit);
    }

    /**
     * Reads 20 ints (80 bytes) in wire order.
     */
    private static void decodeWifi(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int txFragments = buf.getInt();
        int txMulticasts = buf.getInt();
        int failures = buf.getInt();
        int retries = buf.getInt();
        int multiRetries = buf.getInt();
        int duplicates = buf.getInt();
        int rtsSuccesses = buf.getInt();
        int rtsFailures = buf.getInt();
        int ackFailures = buf.getInt();
        int rxFragments = buf.getInt();
        int rxMulticasts = buf.getInt();
        int fcsErrors = buf.getInt();
        int txFrames = buf.getInt();
        int wepUnencryptable = buf.getInt();
        int qosDiscardedFragments = buf.getInt();
        int associations = buf.getInt();
        int qosCfPollsReceived = buf.getInt();
        int qosCfPollsUnused = buf.getInt();
        int qosCfPollsUnusable = buf.getInt();
        int qosCfPollsLost = buf.getInt();
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_txfragments", txFragments, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_txmulticasts", txMulticasts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_failures", failures, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_retries", retries, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_multiretries", multiRetries, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_duplicates", duplicates, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_rtssuccesses", rtsSuccesses, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_rtsfailures", rtsFailures, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_ackfailures", ackFailures, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_rxfragments", rxFragments, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_rxmulticasts", rxMulticasts, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_fcserrors", fcsErrors, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_txframes", txFrames, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_wepunencryptable", wepUnencryptable, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_qosdiscardedfragments", qosDiscardedFragments, now, emit);
        // Associations is a current count rather than a running total, so it is reported as a
        // gauge, not a counter.
        sampler.setGauge(cache, agent, sourceId, dataSource, "wifi_associations", Integer.valueOf(associations), now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_qoscfprx", qosCfPollsReceived, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_qoscfpunused", qosCfPollsUnused, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_qoscfpunuseable", qosCfPollsUnusable, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "wifi_qoscfplost", qosCfPollsLost, now, emit);
    }

    /**
     * Reads two MAC addresses, an int, four single-byte state fields and eight ints, in wire
     * order.
     */
    private static void decodeLag(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        MacAddress actorSystemId = readMac(buf);
        MacAddress partnerSystemId = readMac(buf);
        int attachedAggId = buf.getInt();
        // State bytes are widened with unsignedByte so that a state with the top bit set is not
        // handled as a negative int.
        int actorAdminState = unsignedByte(buf.get());
        int actorOperState = unsignedByte(buf.get());
        int partnerAdminState = unsignedByte(buf.get());
        int partnerOperState = unsignedByte(buf.get());
        int lacpdusRx = buf.getInt();
        int markerPdusRx = buf.getInt();
        int markerResponsePdusRx = buf.getInt();
        int unknownRx = buf.getInt();
        int illegalRx = buf.getInt();
        int lacpdusTx = buf.getInt();
        int markerPdusTx = buf.getInt();
        int markerResponsePdusTx = buf.getInt();
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_actorsystemid", actorSystemId.toString(), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_partneropersystemid", partnerSystemId.toString(), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_attachedaggid", Long.toString(unsignedInt(attachedAggId)), now, emit);
        // Each state is reported as text formatted over 8 bits, not as a number.
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_actoradminstate", formatBits(actorAdminState, 8), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_actoroperstate", formatBits(actorOperState, 8), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_partneradminstate", formatBits(partnerAdminState, 8), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "agg_partneroperstate", formatBits(partnerOperState, 8), now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_lacpdusrx", lacpdusRx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_markerpdusrx", markerPdusRx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_markerresponsepdusrx", markerResponsePdusRx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_unknownrx", unknownRx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_illegalrx", illegalRx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_lacpdustx", lacpdusTx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_markerpdustx", markerPdusTx, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "agg_markerresponsepdustx", markerResponsePdusTx, now, emit);
    }

    /**
     * Reads the module fields and the lane count, then a 40-byte block of 10 ints for each lane.
     * Module id and lane count go through unsignedInt; voltage and temperature are passed as
     * signed ints.
     */
    private static void decodeOptical(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int moduleId = buf.getInt();
        int moduleLanes = buf.getInt();
        int moduleVoltage = buf.getInt();
        int moduleTemperature = buf.getInt();
        sampler.setGauge(cache, agent, sourceId, dataSource, "opt_module_id", unsignedInt(moduleId), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "opt_module_lanes", unsignedInt(moduleLanes), now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "opt_module_voltage", moduleVoltage, now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "opt_module_temperature", moduleTemperature, now, emit);
        // The lane count comes straight from the data. A count of zero or less runs no lanes.
        int numLanes = buf.getInt();
        sampler.setGauge(cache, agent, sourceId, dataSource, "opt_num_lanes", numLanes, now, emit);
        // If the count is larger than the lanes actually present, reading fails partway through,
        // after the earlier lanes' gauges are already set.
        for (int lane = 0; lane < numLanes; lane++) {
            int laneIndex = buf.getInt();
            int txBiasCurrent = buf.getInt();
            int txPower = buf.getInt();
            int txPowerMin = buf.getInt();
            int txPowerMax = buf.getInt();
            int txWavelength = buf.getInt();
            int rxPower = buf.getInt();
            int rxPowerMin = buf.getInt();
            int rxPowerMax = buf.getInt();
            int rxWavelength = buf.getInt();
            // Names end with the loop position, not with laneIndex, e.g. "opt_tx_power_0" for the
            // first lane whatever index it reports.
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_index_" + lane, laneIndex, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_tx_bias_current_" + lane, txBiasCurrent, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_tx_power_" + lane, txPower, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_tx_power_min_" + lane, txPowerMin, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_tx_power_max_" + lane, txPowerMax, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_tx_wavelength_" + lane, txWavelength, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_rx_power_" + lane, rxPower, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_rx_power_min_" + lane, rxPowerMin, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_rx_power_max_" + lane, rxPowerMax, now, emit);
            sampler.setGauge(cache, agent, sourceId, dataSource, "opt_rx_wavelength_" + lane, rxWavelength, now, emit);
        }
    }

    /**
     * Reads 5 ints (20 bytes) in wire order.
     */
    private static void decodePfc(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int requests = buf.getInt();
        int indications = buf.getInt();
        int pauseDuration = buf.getInt();
        int stormDetected = buf.getInt();
        int stormRestored = buf.getInt();
        sampler.setCounter32(cache, agent, sourceId, dataSource, "pfc_requests", requests, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "pfc_indications", indications, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "pfc_pause_duration", pauseDuration, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "pfc_storm_detected", stormDetected, now, emit);
        sampler.setCounter32(cache, agent, sourceId, dataSource, "pfc_storm_restored", stormRestored, now, emit);
    }

    /**
     * Reads 3 ints and 2 longs (28 bytes) before any range check, so a skipped CPU value still
     * consumes its bytes.
     */
    private static void decodeProcessor(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int cpu5s = buf.getInt();
        int cpu1m = buf.getInt();
        int cpu5m = buf.getInt();
        long memTotal = buf.getLong();
        long memFree = buf.getLong();
        // CPU values are hundredths of a percent; skip values outside 0-100%
        if (cpu5s <= 10000 && cpu5s >= 0) {
            // For example, 2550 becomes 25.5.
            sampler.setGauge(cache, agent, sourceId, dataSource, "cpu_5sec", cpu5s / 100.0, now, emit);
        }
        if (cpu1m <= 10000 && cpu1m >= 0) {
            sampler.setGauge(cache, agent, sourceId, dataSource, "cpu_1min", cpu1m / 100.0, now, emit);
        }
        if (cpu5m <= 10000 && cpu5m >= 0) {
            sampler.setGauge(cache, agent, sourceId, dataSource, "cpu_5min", cpu5m / 100.0, now, emit);
        }
        sampler.setGauge(cache, agent, sourceId, dataSource, "mem_free", memFree, now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "mem_total", memTotal, now, emit);
        // A total of 0 or less skips the gauge, so there is no division by zero. For example,
        // total 8000 and free 2000 give 75.0. Free greater than total gives a negative value.
        if (memTotal > 0L) {
            // The ratio is computed in float, so very large memory sizes lose some precision in
            // the result.
            sampler.setGauge(cache, agent, sourceId, dataSource, "mem_utilization", (float) (100.0 * ((float) (memTotal - memFree) / memTotal)), now, emit);
        }
    }

    private static void decodeRadio(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        int elapsedTime = buf.getInt();
        int onChannelTime = buf.getInt();
        int onChannelBusyTime = buf.getInt();
        // Elapsed time comes first on the wire but is passed as the second argument, after the
        // on-channel time.
        sampler.setRatio(cache, agent, sourceId, dataSource, "radio_on_channel", onChannelTime, elapsedTime, now, emit);
        sampler.setRatio(cache, agent, sourceId, dataSource, "radio_on_channel_busy", onChannelBusyTime, elapsedTime, now, emit);
    }

    /**
     * Lowercase digits; toHex output depends on this order.
     */
    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase hex characters per byte; an empty array gives "".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < bytes.length; idx++) {
            byte value = bytes[idx];
            // Masking before the shift stops a negative byte from sign-extending into a negative
            // index. For example, byte -1 (0xff) gives "ff".
            builder.append(HEX_DIGITS[(value & 0xf0) >> 4]);
            builder.append(HEX_DIGITS[value & 0xf]);
        }
        return builder.toString();
    }

    /**
     * Reads an 8-byte datapath id followed by a 4-byte port number, 12 bytes in all.
     */
    private static void decodeOpenFlowPort(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean emit) throws Exception {
        byte[] datapathIdBytes = new byte[8];
        buf.get(datapathIdBytes);
        int portNo = buf.getInt();
        // The datapath id always becomes 16 hex characters. The port is turned into decimal text
        // through unsignedInt.
        String datapathId = toHex(datapathIdBytes);
        String port = Long.toString(unsignedInt(portNo));
        sampler.setGauge(cache, agent, sourceId, dataSource, "of_dpid", datapathId, now, emit);
        sampler.setGauge(cache, agent, sourceId, dataSource, "of_port", port, now, emit);
        // The cache entry is stored after both gauges are set, using the same datapath id and port
        // strings.
        cache.putOpenFlowPort(agent, dataSource, datapathId, port, now);
    }
}
