/*
 * Decodes sFlow counter samples from a ByteBuffer into named per-source metrics, covering both the
 * legacy v2/4 layout and the v5 tagged-record layout. Each sample entry point reads a sequence
 * number and a source id, then finds or creates that source's SampleContext in dataFormat.sources.
 * It uses the sequence check to compute one discontinuity flag, which is passed to every setValue
 * call for that sample. v5 samples then pass through decodeCounterRecords, which sends each record
 * to a per-tag handler and enforces its declared length, before the raw sample is forwarded from
 * its saved start position. The static concurrent maps and counters are shared state, keyed by
 * agent address or MAC address.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.FlowValue;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Codec {

  private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

  /**
   * Per-agent field tables keyed by agent IP, sized for 500 agents with the configured concurrency
   * level so that several decoder threads can update them at once.
   */
  static final Map<IpAddress,FieldTable> agents = new ConcurrentHashMap<IpAddress,FieldTable>(500, 0.75f, ConcurrencyConfig.CONCURRENCY_LEVEL);
  /* Host entries indexed by MAC address */
  static final Map<MacAddress,HostCache> cacheMap = new ConcurrentHashMap<MacAddress,HostCache>(100, 0.75f, ConcurrencyConfig.CONCURRENCY_LEVEL);
  /* Host entries indexed by agent address */
  static final Map<IpAddress,HostCache> agentEntries = new ConcurrentHashMap<IpAddress,HostCache>(100, 0.75f, ConcurrencyConfig.CONCURRENCY_LEVEL);
  /**
   * Shared counter starting at zero; AtomicLong lets concurrent threads increment it without
   * locking.
   */
  static final AtomicLong flowCounter = new AtomicLong(0);
  /**
   * Read once at class load from the "seqno.maxoutoforder" property, with a default of 2.
   */
  static final int maxOutOfOrder = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

  static final String TOPOLOGY_NAME = "TOPOLOGY";
  static final String edgeType = "EDGE";
  static final String UNKNOWN_VALUE = "unknown";
  /**
   * Fixed entry limit of 100000; being static final, it is the same for every user of the class.
   */
  static final int MAX_ENTRIES2 = 100000;

  public static final String UUID_KEY = "uuid";
  public static final String OS_RELEASE = "os_release";
  public static final String VIR_MACHINE_TYPE = "vir_machine_type";


  /**
   * True only when the "prometheus.type" property equals "yes", ignoring case; a missing property
   * falls back to "no" and gives false.
   */
  private static final boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));

  public static final String COUNTER_TYPE = "counter";

  /**
   * Marker of -1 that stands for an absent numeric value.
   */
  private static final int noValue = -1;

  /**
   * Lookup tables are indexed by the numeric code carried on the wire, so each entry's position is
   * its meaning: inserting or reordering entries shifts every later code to a different name.
   */
  private static final String[] MEMCACHE_PROTOCOLS = new String[] { "OTHER", "ASCII", "BINARY" };

  private static final String[] MEMCACHE_STATUS = new String[] { "UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR", "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED" };

  private static final String[] APP_STATUS = new String[] { "SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST", "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED" };

  private static final String[] HTTP_METHODS = new String[] { "OTHER", "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT" };

  private static final String[] MACHINE_TYPES = new String[] { "unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha", "powerpc", "m68k", "mips", "arm", "hppa", "s390" };

  private static final String[] OS_NAMES = new String[] { "unknown", "other", "linux", "windows", "darwin", "hpux", "aix", "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java" };

  // <name>.<25 character id>.<25 character id>
  private static final Pattern TASK_NAME_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

  /**
   * Index i names state code i, so for example 1 maps to "running" and 5 to "shutoff".
   */
  private static final String[] VIR_DOMAIN_STATES = new String[] { "nostate", "running", "blocked", "paused", "shutdown", "shutoff", "crashed", "pmsuspended" };

  /**
   * Always consumes exactly four ints (16 bytes), even when nothing is written, so the buffer
   * stays aligned for the next field.
   */
  private static void addDsEndpoints(ByteBuffer buffer, FieldSink sink) throws Exception {
    int ifIndexInSource = buffer.getInt();
    int dsClassIn = buffer.getInt();
    int ifIndexInDestination = buffer.getInt();
    int dsClassOut = buffer.getInt();
    // A pair is written only if at least one of its halves is nonzero; for example, ifIndex 0 with
    // class 0 adds no "dssource" field, but 0 with class 3 does.
    if(ifIndexInSource != 0 || dsClassIn != 0) {
      sink.put("dssource", (Object)formatIdPair(ifIndexInSource, dsClassIn));
    }
    if(ifIndexInDestination != 0 || dsClassOut != 0) {
      sink.put("dsdestination", (Object)formatIdPair(ifIndexInDestination, dsClassOut));
    }
  }

  /**
   * Legacy v2/4 counter sample: this layout has no per-record length, so the format code alone
   * decides how many bytes to read or skip, and any code it does not recognise cannot be skipped
   * safely.
   */
  private static void decodeLegacyCounters(ByteBuffer buffer, long now, IpAddress agent, FieldTable fields, int subAgentId, DataFormat dataFormat, int sampleLength) throws Exception {
    // The sequence number and the source id must be read before the context lookup, because both
    // feed the discontinuity decision.
    int seqno = buffer.getInt();
    String id = formatId(buffer.getInt());
    SampleContext context = dataFormat.sources.get(id);
    boolean discontinuity = false;
    // The first sample from a source creates its context and counts as continuous; later samples
    // are checked against the stored sequence.
    if(context == null) {
      context = new SampleContext(now, seqno);
      dataFormat.sources.put(id, context);
    }
    else {
      // A rejected sequence number resets the context rather than updating its time, and the true
      // flag is carried into every value written for this sample.
      discontinuity = !context.checkSequence(seqno);
      if(!discontinuity) context.update(now);
      else context.reset();
    }
    // sampling interval (not used)
    buffer.getInt();
    // Format codes 1 to 6 all begin with the generic interface block; they differ only in what
    // follows it.
    int format = buffer.getInt();
    switch(format) {
    case 1:
      decodeIfCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
      break;
    case 2:
      // Ethernet counters sit directly after the interface block with no header between them, so
      // these two calls must stay in this order.
      decodeIfCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
      decodeEthCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
      break;
    // The 18 ints (72 bytes) that follow are stepped over, not decoded, so that the position lands
    // on whatever follows this block.
    case 3:
      {
	decodeIfCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
	// skip over the type specific port counters
	buffer.position(buffer.position() + (4 * 18));
      }
      break;
    case 4:
      decodeIfCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
      break;
    // As in case 3, but the extra block is 20 ints (80 bytes).
    case 5:
      {
	decodeIfCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
	// skip over the type specific port counters
	buffer.position(buffer.position() + (4 * 20));
      }
      break;
    case 6:
      decodeIfCounters(buffer, now, agent, fields, subAgentId, id, context, discontinuity);
      break;
    // This format has no interface block at all; its 7 ints (28 bytes) are skipped whole.
    case 7:
      // skip over this counter block
      buffer.position(buffer.position() + (4 * 7));
      break;
    // An unknown format ends decoding of this sample with an exception, since without a length
    // field the next position cannot be found.
    default:
      throw new Exception("sFlow v2/4 counters_type=" + format);
    }
  }

  /**
   * Reads a count, then that many records, each laid out as a tag, a byte length and a body; every
   * tag is dispatched to its own decoder, all of which read from the same buffer and context.
   */
  private static void decodeCounterRecords(ByteBuffer buffer, long now, IpAddress agent, FieldTable fields, int subAgentId, String sourceId, SampleContext context, boolean discontinuity) throws Exception {
    int count = buffer.getInt();
    for(int j = 0; j < count; j++) {
      int tag = buffer.getInt();
      int length = buffer.getInt();
      // The end position is fixed before the handler runs, so the record length is enforced
      // whatever the handler reads; for example, a record at position 100 with length 88 must end
      // at 188.
      int bufferendpos=buffer.position()+length;
      switch(tag) {
      case 1:
        decodeIfCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
        break;
      case 2:
        decodeEthCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
        break;
      case 6:
	addWifiCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 7:
	addAggCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 10:
	addOptCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 11:
	addPfcCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 1001:
	addCpuMemCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 1002:
	addRadioCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 1004:
	addOpenFlowPort(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 1005:
	addIfName(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2000:
	addHostInfo(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2001:
	// Unlike the other handlers, this call receives no discontinuity flag.
	indexSources(buffer, now, agent, fields, subAgentId, sourceId, context);
	break;
      case 2002:
	addHostParent(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2003:
	// This is the only handler that is given the record end position.
	reportHostCpu(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity, bufferendpos);
	break;
      case 2004:
	reportMemory(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2005:
	reportDiskStats(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2006:
	reportNetIo(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2007:
	reportIpStats(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2008:
	reportIcmpStats(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2009:
	reportTcpStats(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2010:
	reportUdpStats(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2100:
	reportNodeStats(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2101:
	reportVmCpu(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2102:
	reportVmMemory(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2103:
	reportVmDisk(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2104:
	decodeVirNetCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2105:
	decodeVmInfo(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2106:
	decodeJvmCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2201:
	decodeHttpCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2202:
	decodeAppCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2203:
	decodeAppResources(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2204:
	decodeMemcacheCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2206:
	decodeWorkerCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 2207:
	decodeOvsCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 18075651:
	reportBcmCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 23359489:
	decodeNvmlCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      case 167288833:
	decodeVendorCounters(buffer, now, agent, fields, subAgentId, sourceId, context, discontinuity);
	break;
      // Unknown tags are logged only at FINER level and then skipped by jumping straight to the
      // record end, so a new record type does not stop the rest of the sample from decoding.
      default:
	if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "unknown sFlow v5 counter record type {0} agent {1}", new Object[] { tag, agent.toString() });
	buffer.position(bufferendpos);
      }
      // Checks each record's length after its handler returns.
      if(buffer.position() != bufferendpos) {
	// Reading past the declared end means this record's body and its length disagree; this throws
	// rather than going on from a misaligned position.
	if(buffer.position() >= bufferendpos) {
	  throw new Exception("bad record length for counter " + tag);
	}
	else {
	  // A handler that reads fewer bytes than declared leaves trailing data, which is logged and
	  // skipped, so records longer than a handler understands still decode.
	  if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "unknown data in counter record {0} agent {1}", new Object[] { tag, agent.toString() });
	  buffer.position(bufferendpos);
	}
      }
    }
  }

  /**
   * v5 compact counter sample: the source id is a single int, and the raw bytes are forwarded
   * after decoding.
   */
  private static void decodeStandardFlow(ByteBuffer buffer, long now, IpAddress agent, FieldTable fields, int subAgentId, DataFormat dataFormat) throws Exception {
    // Saved before any read so that forwardSample can work on the whole sample from its first
    // byte, whatever position decoding stops at.
    int startPos = buffer.position();
    int seqno = buffer.getInt();
    String id = formatId(buffer.getInt());
    SampleContext context = dataFormat.sources.get(id);
    boolean discontinuity = false;
    if(context == null) {
      context = new SampleContext(now, seqno);
      dataFormat.sources.put(id, context);
    }
    else {
      // Same sequence handling as the legacy path; the flag is computed once here and then shared
      // by every record in this sample.
      discontinuity = !context.checkSequence(seqno);
      if(!discontinuity) context.update(now);
      else context.reset();
    }
    decodeCounterRecords(buffer,now,agent,fields,subAgentId,id,context,discontinuity);
    // Set only after all records decode; if a record throws, the exception leaves this method
    // before this line, so the time is left unchanged.
    context.lastCounterTime = now;

    // The false argument is passed for this compact-id layout; the expanded form passes true.
    CollectorFilters.forwardSample(buffer, startPos, agent, fields, subAgentId, dataFormat, id, context, false, now);
  }

  /**
   * v5 expanded counter sample: identical to the compact form except for how the source id is read
   * and the flag passed when forwarding.
   */
  private static void decodeExpandedFlow(ByteBuffer buffer, long now, IpAddress agent, FieldTable fields, int subAgentId, DataFormat dataFormat) throws Exception {
    int startPos = buffer.position();
    int seqno = buffer.getInt();
    // The source id is made from two ints read in order, the first then the second, so it is a
    // different key from a compact id built from one int.
    String id = formatIdPair(buffer.getInt(), buffer.getInt());
    SampleContext context = dataFormat.sources.get(id);
    boolean discontinuity = false;
    if(context == null) {
      context = new SampleContext(now, seqno);
      dataFormat.sources.put(id, context);
    }
    else {
      discontinuity = !context.checkSequence(seqno);
      if(!discontinuity) context.update(now);
      else context.reset();
    }
    decodeCounterRecords(buffer,now,agent,fields,subAgentId,id,context,discontinuity);
    context.lastCounterTime = now;

    // The buffer is now positioned after the last record, while startPos still marks the start of
    // the sample.
    CollectorFilters.forwardSample(buffer, startPos, agent, fields, subAgentId, dataFormat, id, context, true, now);
  }

  /**
   * Interface type names indexed by code; index 0 is null, so code 0 has no name.
   */
  private static final String[] IF_TYPE_NAMES = new String[] { null, "other", "regular1822", "hdh1822", "ddnX25", "rfc877x25", "ethernetCsmacd", "iso88023Csmacd", "iso88024TokenBus", "iso88025TokenRing", "iso88026Man", "starLan", "proteon10Mbit", "proteon80Mbit", "hyperchannel", "fddi", "lapb", "sdlc", "ds1", "e1", "basicISDN", "primaryISDN", "propPointToPointSerial", "ppp", "softwareLoopback", "eon", "ethernet3Mbit", "nsip", "slip", "ultra", "ds3", "sip", "frameRelay", "rs232", "para", "arcnet", "arcnetPlus", "atm", "miox25", "sonet", "x25ple", "iso88022llc", "localTalk", "smdsDxi", "frameRelayService", "v35", "hssi", "hippi", "modem", "aal5", "sonetPath", "sonetVT", "smdsIcip", "propVirtual", "propMultiplexor", "ieee80212", "fibreChannel", "hippiInterface", "frameRelayInterconnect", "aflane8023", "aflane8025", "cctEmul", "fastEther", "isdn", "v11", "v36", "g703at64k", "g703at2mb", "qllc", "fastEtherFX", "channel", "ieee80211", "ibm370parChan", "escon", "dlsw", "isdns", "isdnu", "lapd", "ipSwitch", "rsrb", "atmLogical", "ds0", "ds0Bundle", "bsc", "async", "cnr", "iso88025Dtr", "eplrs", "arap", "propCnls", "hostPad", "termPad", "frameRelayMPI", "x213", "adsl", "radsl", "sdsl", "vdsl", "iso88025CRFPInt", "myrinet", "voiceEM", "voiceFXO", "voiceFXS", "voiceEncap", "voiceOverIp", "atmDxi", "atmFuni", "atmIma", "pppMultilinkBundle", "ipOverCdlc", "ipOverClaw", "stackToStack", "virtualIpAddress", "mpc", "ipOverAtm", "iso88025Fibre", "tdlc", "gigabitEthernet", "hdlc", "lapf", "v37", "x25mlp", "x25huntGroup", "transnpHdlc", "interleave", "fast", "ip", "docsCableMaclayer", "docsCableDownstream", "docsCableUpstream", "a12MppSwitch", "tunnel", "coffee", "ces", "atmSubInterface", "l2vlan", "l3ipvlan", "l3ipxvlan", "digitalPowerline", "mediaMailOverIp", "dtm", "dcn", "ipForward", "msdsl", "ieee1394", "if-gsn", "dvbRccMacLayer", "dvbRccDownstream", "dvbRccUpstream", "atmVirtual", "mplsTunnel", "srp", "voiceOverAtm", "voiceOverFrameRelay", "idsl", "compositeLink", "ss7SigLink", "propWirelessP2P", "frForward", "rfc1483", "usb", "ieee8023adLag", "bgppolicyaccounting", "frf16MfrBundle", "h323Gatekeeper", "h323Proxy", "mpls", "mfSigLink", "hdsl2", "shdsl", "ds1FDL", "pos", "dvbAsinln", "dvbAsiOut", "plc", "nfas", "tr008", "gr303RDT", "gr303IDT", "isup", "propDocsWirelessMaclayer", "propDocsWirelessDownstream", "propDocsWirelessUpstream", "hiperlan2", "propBWAp2Mp", "sonetOverheadChannel", "digitalWrapperOverheadChannel", "aal2", "radioMAC", "atmRadio", "imt", "mvl", "reachDSL", "frDlciEndPt", "atmVciEndPt", "opticalChannel", "opticalTransport", "propAtm", "voiceOverCable", "infiniband", "teLink", "q2931", "virtualTg", "sipTg", "sipSig", "docsCableUpstreamChannel", "econet", "pon155", "pon622", "bridge", "linegroup", "voiceEMFGD", "voiceFGDEANA", "voiceDID", "mpegTransport", "sixToFour", "gtp", "pdnEtherLoop1", "pdnEtherLoop2", "opticalChannelGroup", "homepna", "gfp", "ciscoISLvlan", "actelisMetaLOOP", "fcipLink", "rpr", "qam", "lmp", "cblVectaStar", "docsCableMCmtsDownstream", "adsl2", "macSecControlledIF", "macSecUncontrolledIF", "aviciOpticalEther", "atmbond", "voiceFGDOS", "mocaVersion1", "ieee80216WMAN", "adsl2plus", "dvbRcsMacLayer", "dvbTdm", "dvbRcsTdma", "x86Laps", "wwanPP", "wwanPP2", "voiceEBS", "ifPwType", "ilan", "pip", "aluELP", "gpon" };

  /**
   * Codes inside the table map to their name, and this returns null for code 0; a negative or
   * too-large code gives "unknown(<code>)", for example 300 gives "unknown(300)".
   */
  private static String ifTypeName(int id) {
    return id >= 0 && id < IF_TYPE_NAMES.length ? IF_TYPE_NAMES[id] : "unknown(" + id + ")";
  }

  /**
   * Index 0 is "unknown", 1 "full-duplex", 2 "half-duplex", 3 "in", 4 "out".
   */
  private static final String[] duplexModes = new String[] { "unknown", "full-duplex", "half-duplex", "in", "out" };

  /**
   * Same bounds rule as ifTypeName; for example, code 7 gives "unknown(7)".
   */
  private static String duplexName(int id) {
    return id >= 0 && id < duplexModes.length ? duplexModes[id] : "unknown(" + id + ")";
  }

  /**
   * Generic interface block: every field is read first, in wire order, and only then written, so
   * the buffer advances by the full fixed block even if a later write throws.
   */
  private static void decodeIfCounters(ByteBuffer buffer, long now, IpAddress agent, FieldTable fields, int subAgentId, String sourceId, SampleContext context, boolean discontinuity) throws Exception {
    int ifIndex = buffer.getInt();
    int ifType = buffer.getInt();
    long ifSpeed = buffer.getLong();
    int ifDirection = buffer.getInt();
    int ifStatus = buffer.getInt();
    long ifInOctets = buffer.getLong();
    int ifInUcastPkts = buffer.getInt();
    int ifInMulticastPkts = buffer.getInt();
    int ifInBroadcastPkts = buffer.getInt();
    int ifInDiscards = buffer.getInt();
    int ifInErrors = buffer.getInt();
    int ifInUnknownProtos = buffer.getInt();
    long ifOutOctets = buffer.getLong();
    int ifOutUcastPkts = buffer.getInt();
    int ifOutMulticastPkts = buffer.getInt();
    int ifOutBroadcastPkts = buffer.getInt();
    int ifOutDiscards = buffer.getInt();
    int ifOutErrors = buffer.getInt();
    int ifPromiscuousMode = buffer.getInt();
    // The index is printed as unsigned, so a wire value of -1 becomes "4294967295" rather than
    // "-1".
    String ifIndexStr = Long.toString(toUnsignedInt(ifIndex));
    // Registers the interface with the agent before its metrics are stored under the same index
    // string.
    fields.addInterface(agent, ifIndexStr, now);
    String ifTypeName = ifTypeName(ifType);
    context.setValue(fields, agent, subAgentId, sourceId, "ifindex", ifIndexStr, now, discontinuity);
    // Skips the type field when the name is null, which is the case for code 0.
    if(ifTypeName != null) {
      context.setValue(fields, agent, subAgentId, sourceId, "iftype", ifTypeName, now, discontinuity);
    }
    context.setValue(fields, agent, subAgentId, sourceId, "ifspeed", Long.valueOf(ifSpeed), now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifdirection", duplexName(ifDirection), now, discontinuity);
    // Bit 0 of the status word gives the admin state and bit 1 the operational state; for example,
    // status 1 gives admin up and oper down, and status 3 gives both up.
    context.setValue(fields, agent, subAgentId, sourceId, "ifadminstatus", (ifStatus & 1) == 0 ? "down" : "up", now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoperstatus", (ifStatus & 2) == 0 ? "down" : "up", now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifinoctets", ifInOctets, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifinucastpkts", ifInUcastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifinmulticastpkts", ifInMulticastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifinbroadcastpkts", ifInBroadcastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifindiscards", ifInDiscards, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifinerrors", ifInErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifinunknownprotos", ifInUnknownProtos, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoutoctets", ifOutOctets, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoutucastpkts", ifOutUcastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoutmulticastpkts", ifOutMulticastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoutbroadcastpkts", ifOutBroadcastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoutdiscards", ifOutDiscards, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifouterrors", ifOutErrors, now, discontinuity);
    // Utilization is derived only for a positive speed; this also avoids dividing by zero.
    if(ifSpeed > 0) {
      // octet values scaled to bits and percent of link speed
      FlowValue metric = fields.getMetric(sourceId, "ifinoctets");
      if(metric != null) {
        Object value = metric.valueAt(now);
        // Anything other than a Number, including a null value at this time, is skipped, and no
        // utilization is written.
        if(value instanceof Number) {
          // The factor 800 is 8 bits per octet times 100 for percent; for example, a value of
          // 12,500,000 against an ifSpeed of 1,000,000,000 gives 10.0.
          double utilization = ((Number)value).doubleValue() * 800.0 / ifSpeed;
          context.setValue(fields, agent, subAgentId, sourceId, "ifinutilization", utilization, now, discontinuity);
        }
      }
      metric = fields.getMetric(sourceId, "ifoutoctets");
      if(metric != null) {
        Object value = metric.valueAt(now);
        if(value instanceof Number) {
          double utilization = ((Number)value).doubleValue() * 800.0 / ifSpeed;
          context.setValue(fields, agent, subAgentId, sourceId, "ifoututilization", utilization, now, discontinuity);
        }
      }
    }
    // Total packets per direction is the sum of the unicast, multicast and broadcast counts,
    // stored as its own metric beside the parts.
    context.setValue(fields, agent, subAgentId, sourceId, "ifinpkts", ifInUcastPkts + ifInMulticastPkts + ifInBroadcastPkts, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "ifoutpkts", ifOutUcastPkts + ifOutMulticastPkts + ifOutBroadcastPkts, now, discontinuity);
  }

  /**
   * Ethernet block of 13 ints (52 bytes), read in wire order and then each written under an "eth_"
   * name with the shared context and discontinuity flag.
   */
  private static void decodeEthCounters(ByteBuffer buffer, long now, IpAddress agent, FieldTable fields, int subAgentId, String sourceId, SampleContext context, boolean discontinuity) throws Exception {
    int ethAlignmentErrors = buffer.getInt();
    int ethFCSErrors = buffer.getInt();
    int ethSingleCollisionFrames = buffer.getInt();
    int ethMultipleCollisionFrames = buffer.getInt();
    int ethSQETestErrors = buffer.getInt();
    int ethDeferredTransmissions = buffer.getInt();
    int ethLateCollisions = buffer.getInt();
    int ethExcessiveCollisions = buffer.getInt();
    int ethInternalMacTransmitErrors = buffer.getInt();
    int ethCarrierSenseErrors = buffer.getInt();
    int ethFrameTooLongs = buffer.getInt();
    int ethInternalMacReceiveErrors = buffer.getInt();
    int ethSymbolErrors = buffer.getInt();
    // The names here must match the metric names that readers of the field table look up, so
    // renaming one changes the stored key.
    context.setValue(fields, agent, subAgentId, sourceId, "eth_alignmenterrors", ethAlignmentErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_fcserrors", ethFCSErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_singlecollisions", ethSingleCollisionFrames, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_multiplecollisions", ethMultipleCollisionFrames, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_sqetesterrors", ethSQETestErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_deferredtx", ethDeferredTransmissions, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_latecollisions", ethLateCollisions, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_excessivecollisions", ethExcessiveCollisions, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_internalmactxerrors", ethInternalMacTransmitErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_carriersenseerrors", ethCarrierSenseErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_toolongs", ethFrameTooLongs, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_internalmacrxerrors", ethInternalMacReceiveErrors, now, discontinuity);
    context.setValue(fields, agent, subAgentId, sourceId, "eth_symbolerrors", ethSymbolErrors, now, discontinuity);
  }

}
