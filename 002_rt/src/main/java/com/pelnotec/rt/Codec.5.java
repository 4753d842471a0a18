/*
 * Decodes sFlow datagrams from agents into per-agent field tables, and prints the numeric values
 * held in those tables as metric lines. parseHeader reads the version and agent address and
 * returns a DatagramHeader whose offset marks where the body starts. decodeDatagram later rewinds
 * to that offset and sends the body to the v2/v4 or the v5 decoder. Each decoded sample is stored
 * in the FieldTable for its agent, kept in the shared concurrent agents map and created the first
 * time the agent is seen. processFlowSample feeds a single raw packet into the same tables.
 * writeMetrics reads the tables under the same per-table lock the decoders take, so output never
 * interleaves with a half-applied datagram.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.FlowTypes.Dataset;
import com.pelnotec.rt.FlowTypes.FlowValue;
import com.pelnotec.rt.FlowTypes.LongValue;
import com.pelnotec.rt.FlowTypes.SampleContext;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static state and static methods, so every decoder thread and every metrics request
 * shares the same agent tables and counters.
 */
public class Codec {

    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /**
     * Maps each agent address to its FieldTable. The decoders and writeMetrics synchronize on the
     * table value, not on the map, so work on different agents runs in parallel.
     */
    static final Map<IpAddress, FieldTable> agents = new ConcurrentHashMap<IpAddress, FieldTable>(500, 0.75f, Concurrency.LEVEL);

    static final Map<IpAddress, HostCache> agentEntries = new ConcurrentHashMap<IpAddress, HostCache>(100, 0.75f, Concurrency.LEVEL);

    /**
     * Incremented by parseHeader once for every datagram it is handed, whether or not the header
     * parses.
     */
    static final AtomicLong datagramCounter = new AtomicLong(0);
    /**
     * Grows by the buffer limit of each datagram, so it counts the whole datagram rather than the
     * bytes left unread.
     */
    static final AtomicLong byteCount = new AtomicLong(0);
    /**
     * Counts headers with an unknown address type, headers that throw while being read, and
     * datagram bodies that throw while being decoded.
     */
    static final AtomicLong dropCounter = new AtomicLong(0);
    /**
     * parseHeader increments this when a datagram carries a version other than 2, 4 or 5.
     */
    static final AtomicLong flowCounter = new AtomicLong(0);
    /**
     * Boxed once and reused as the "frames" count that processFlowSample records for each packet.
     */
    static final Integer ONE = 1;

    static final int MAX_ENTRIES2 = 100000;

    public final static String HOST_NAME = "host_name";
    public final static String UUID_KEY = "uuid";
    public final static String OS_RELEASE = "os_release";
    public final static String VIR_MACHINE_TYPE = "vir_machine_type";

    /**
     * Read once when the class loads. A property value of "yes" (any case) makes writeMetrics
     * group samples by metric name and print a type line for each group. Any other value prints
     * each agent's samples as soon as that agent is done.
     */
    private static final boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));
    public final static String COUNTER_TYPE = "counter";

    private final static String[] ifStatusNames = new String[]{"UNKNOWN", "OK", "ERROR", "CLIENT_ERROR",
        "SERVER_ERROR", "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED"};

    private final static String[] archNames = new String[]{"unknown", "other", "x86", "x86_64", "ia64", "sparc",
        "alpha", "powerpc", "m68k", "mips", "arm", "hppa", "s390"};

    private final static String[] vmStates = new String[]{"nostate", "running", "blocked", "paused", "shutdown",
        "shutoff", "crashed", "pmsuspended"};

    /**
     * Writes one line for each numeric value that passes the filters. Agents come from
     * selectAgents for the scope, data sources come from the sources list, and metrics are kept or
     * dropped by the EDGE/CORE link rule and the query-parameter thresholds. Labels for host, OS,
     * interface and service are filled from other values in the same table. On any rejected input
     * the method returns without writing anything.
     */
    public static void writeMetrics(PrintWriter writer, String scope, String sources, Map<String, String[]> queryParams) {
        // A null scope or null sources writes nothing at all, not even an empty group.
        if(scope == null || sources == null)   return;
        
        Set<String> inputSources = null;
        // "ALL" leaves inputSources null, which later means every data source key in each agent
        // table. Any other value is split on commas or semicolons. For example, "3;7" gives
        // {"3","7"}, while "3,2.1" writes nothing because one entry contains a dot.
        if(!"ALL".equals(sources)){
            String[] sourceArr = sources.split("[,;]");
            inputSources = new HashSet<String>();
            for(String source : sourceArr){
                if(source.indexOf(':') != -1){
                    return;
                }
                
                if(source.lastIndexOf('.') != -1){
                    return;
                }               
                inputSources.add(source);
            }
        }
        
        // When the scope parses as an alias, the alias name is compared against EDGE and CORE.
        // Otherwise the raw scope string is compared.
        AgentAlias alias = parseScope(scope);
        String scope2 = (alias == null ? scope : alias.getName());
        boolean withEdge = "EDGE".equals(scope2);
        boolean withCore = "CORE".equals(scope2);
        
        TenantIndex tenants = TenantIndex.getInstance();
        // EDGE and CORE filtering looks up links in the tenant index, so without an index these
        // scopes produce no output.
        if((withEdge || withCore) && tenants == null){
            return;
        }
        
        Set<IpAddress> addresses = selectAgents(scope, tenants, alias);
                    
        if(addresses.isEmpty()) return;
        
        // A null result disables both the per-metric threshold filter and the host-parent pass
        // that follows the main loop.
        Map<String,Object> thresholds = Thresholds.parse(queryParams);
        
        boolean fallbackLookup = FieldTable.isFallbackLookup();
        
        // Exactly one of these two collections is created, chosen by prometheusEnabled. Every
        // later use checks the same flag.
        List<PrometheusMetric> metrics = null;
        Map<String, List<PrometheusMetric>> prommetrics = null;
        if(prometheusEnabled){
            prommetrics = new HashMap<String, List<PrometheusMetric>>();
        } else {
            metrics = new ArrayList<PrometheusMetric>();
        }
        
        for(IpAddress address : addresses){
            // An address can be selected but have no table, for example before its first datagram.
            // Such an address is skipped.
            FieldTable data = agents.get(address);
            if(data == null) continue;
            // Takes the same lock the decoders hold, so values read here belong to whole decoded
            // datagrams.
            synchronized(data){
                // One timestamp per agent is passed to every get call, so all values of an agent
                // are evaluated at the same instant.
                long now = nowMillis();
                String tenant = null;
                TenantIndex ti = TenantIndex.getInstance();
                if(ti != null){
                    // A tenant name is used only when the index holds exactly one name for the
                    // address. Otherwise the table's host name is used and, with fallback lookup,
                    // then the "host_name" value of source "2.1".
                    Set<String> ids = ti.getNames(address);
                    if(ids != null && ids.size() == 1){
                        tenant = (String)ids.toArray()[0];
                    }
                }
                if(tenant == null){
                    tenant = data.getHostName();
                }
                String machineType = null, osName = null, osRelease = null;
                if(fallbackLookup && tenant == null){
                    FlowValue hostname = data.getValue("2.1", "host_name");
                    if(hostname instanceof SampleContext) tenant = (String)((SampleContext)hostname).get(now);
                }
                // These host-wide labels come from source "2.1" and are set only when stored as
                // SampleContext. Any other value type leaves the label null.
                FlowValue maybeMachineType = data.getValue("2.1", "machine_type");
                if(maybeMachineType instanceof SampleContext) machineType = (String)((SampleContext)maybeMachineType).get(now);
                FlowValue maybeOSName = data.getValue("2.1", "os_name");
                if(maybeOSName instanceof SampleContext) osName = (String)((SampleContext)maybeOSName).get(now);
                FlowValue maybeOSRelease = data.getValue("2.1", "os_release");
                if(maybeOSRelease instanceof SampleContext) osRelease = (String)((SampleContext)maybeOSRelease).get(now);
                
                FlowValue hostParentValue = null;
                // dsExists collects sources that produced at least one numeric value.
                // hostParentValue is taken from the first metric key that did, and is never
                // replaced after that.
                Set<String> dsExists = new HashSet<String>();
                for(String dataSource : (inputSources != null ? inputSources : data.metrics.keySet())){
                    Map<String, FlowValue> metricTable = data.metrics.get(dataSource);
                    if(metricTable == null) continue;

                    for(Map.Entry<String, FlowValue> metricEntry : metricTable.entrySet()){
                        
                        // EDGE keeps only metric keys with no link for this address, and CORE
                        // keeps only keys that have one.
                        if((withEdge && tenants.getLink(address, metricEntry.getKey(), alias) != null) || (withCore && tenants.getLink(address, metricEntry.getKey(), alias) == null)){
                            continue;
                        }
                        
                        if(thresholds != null && !Thresholds.matches(address, data, metricEntry.getKey(), now, thresholds)){
                            continue;
                        }
                        
                        String metric = metricEntry.getKey();
                        FlowValue value = metricEntry.getValue();
                        // Null entries, Dataset values and values that read null at now are
                        // skipped. Values that are not numbers are dropped a few lines later.
                        if(value == null) continue;
                        if(value instanceof Dataset) continue;
                        Object o = value.get(now);
                        if(o == null) continue;

                        if(o instanceof Number){
                            // The source is counted as present before the POD check below, so a
                            // source whose only numbers are POD samples still counts toward
                            // dsExists.
                            dsExists.add(dataSource);
                            if(hostParentValue == null) hostParentValue = data.getValue(metricEntry.getKey(), "host_parent");
                            String iface = null;
                            String link = null;
                            String alias_ = null;
                            Long ifSpeed = null;
                            String ifAdminStatus = null, ifOperStatus = null, ifType = null;
                            String service = null, container = null, namespace = null;
                            
                            // A key without a dot is treated as an interface. Its host and name
                            // come from the tenant node info and its link name from the tenant
                            // index.
                            if(metricEntry.getKey().indexOf( '.' ) == -1){
                                // interface data source
                                if(ti != null){
                                    NodeInfo info = ti.getNode(address, metric);
                                    if(info != null){
                                        iface = info.getHost();
                                        alias_ = info.getIfName();
                                    }
                                    LinkInfo linkInfo = tenants.getLink(address, metric, alias);
                                    if(linkInfo != null) link = linkInfo.getName();
                                }
                                // The interface name is tried in three steps: node info, then the
                                // table's stored interface name, then, with fallback lookup, the
                                // "ifname" value.
                                if(alias_ == null) alias_ = data.getIfName(metricEntry.getKey());
                                if(fallbackLookup && alias_ == null){
                                    FlowValue fv = data.getValue(metricEntry.getKey(),"ifname");
                                    if(fv instanceof SampleContext) alias_ = (String)((SampleContext)fv).get(now);
                                }
                                // Speed is set only when stored as LongValue. Type and both status
                                // strings are set only when stored as SampleContext.
                                FlowValue fv = data.getValue(metricEntry.getKey(), "ifspeed");
                                if(fv instanceof LongValue) ifSpeed = (Long)((LongValue)fv).get(now);
                                fv = data.getValue(metricEntry.getKey(), "iftype");
                                if(fv instanceof SampleContext) ifType = (String)((SampleContext)fv).get(now);
                                fv = data.getValue(metricEntry.getKey(), "ifoperstatus");
                                if(fv instanceof SampleContext) ifOperStatus = (String)((SampleContext)fv).get(now);
                                fv = data.getValue(metricEntry.getKey(), "ifadminstatus");
                                if(fv instanceof SampleContext) ifAdminStatus = (String)((SampleContext)fv).get(now);
                            }
                            else if(metricEntry.getKey().startsWith("3.")) {
                                FlowValue fv = data.getValue(metricEntry.getKey(), "k8s_name");
                                if(fv instanceof SampleContext){
                                    container = "k8s";
                                    service = (String)((SampleContext)fv).get(now);
                                    fv = data.getValue(metricEntry.getKey(), "k8s_container");
                                    if(fv != null && fv instanceof SampleContext){
                                        String containerName = (String)((SampleContext)fv).get(now);
                                        // Skips this metric entirely, so no line is written for
                                        // the POD container of a pod.
                                        if("POD".equals(containerName)){
                                            // ignore POD container metric samples
                                            continue;
                                        }
                                        // When a container name is present it replaces the k8s
                                        // name as the service label, and the service type stays
                                        // "k8s".
                                        service = containerName;
                                    }                                        
                                    fv = data.getValue(metricEntry.getKey(), "k8s_namespace");
                                    if(fv instanceof SampleContext){
                                        namespace = (String)((SampleContext)fv).get(now);
                                    }
                                } else {
                                    fv = data.getValue(metricEntry.getKey(), "swarm_name");
                                    if(fv instanceof SampleContext){
                                        container = "swarm";
                                        service = (String)((SampleContext)fv).get(now);
                                    } else {
                                        fv = data.getValue(metricEntry.getKey(), "systemd_service");
                                        if(fv instanceof SampleContext) {
                                            container = "systemd";
                                            service = (String)((SampleContext)fv).get(now);
                                        } else {
                                            fv = data.getValue(metricEntry.getKey(),"vir_host_name");
                                            if(fv instanceof SampleContext){
                                                FlowValue fjv = data.getValue(metricEntry.getKey(), "jvm_name");
                                                // The type is "vm" when no jvm_name value exists and
                                                // "jvm" otherwise. The service name is set only when
                                                // jvm_name is a SampleContext.
                                                container = (fjv == null ? "vm" : "jvm");
                                                if(fjv instanceof SampleContext) service = (String)((SampleContext)fv).get(now);
                                            }
                                        }
                                    }
                                }
                            }
                            // The host label is the interface's node host when one was found.
                            // Otherwise it is the tenant or host name worked out for the agent.
                            PrometheusMetric p = new PrometheusMetric(address, dataSource, metric, (Number)o);
                            if(iface != null) {
                                p.setHost(iface);
                            } else {
                                p.setHost(tenant);
                            }
                            p.setMachineType(machineType);
                            p.setOsName(osName);
                            p.setOsRelease(osRelease);
                            p.setIfName(alias_);
                            p.setLink(link);
                            p.setIfSpeed(ifSpeed);
                            p.setIfAdminStatus(ifAdminStatus);
                            p.setIfOperStatus(ifOperStatus);
                            p.setIfType(ifType);
                            p.setSvcType(container);
                            p.setSvcName(service);
                            p.setSvcNamespace(namespace);
                            if(prometheusEnabled){
                                List<PrometheusMetric> myType = prommetrics.computeIfAbsent(p.metricName, (String k) -> new ArrayList<PrometheusMetric>());
                                myType.add(p);
                            } else {
                                metrics.add(p);
                            }
                        }
                    }
                }
                // Runs only with thresholds and at least one matched source, when all sources were
                // requested or fewer sources matched than were requested. For example, a request
                // for {"3","7"} where only "3" produced numbers gives a dsExists size of 1, which
                // is less than 2, so the values in "7" are written here.
                if(thresholds != null && dsExists.size() > 0 
                        && (inputSources == null || inputSources.size() > dsExists.size())){
                    String hostParent = null;
                    if(hostParentValue != null) hostParent = (String)hostParentValue.get(now);
                    // When no host-parent value was found, or it reads null, the metric name falls
                    // back to "2.1".
                    if(hostParent == null) hostParent = "2.1";
                    for(String dataSource : (inputSources != null ? inputSources : data.metrics.keySet())){
                        Map<String, FlowValue> metricTable = data.metrics.get(dataSource);
                        if(metricTable == null || (inputSources != null && !inputSources.contains(dataSource)) 
                                || dsExists.contains(dataSource)) continue;
                        // This pass applies no threshold or EDGE/CORE filter. It writes every
                        // numeric value of a source that had none in the main pass. Each value is
                        // named by the host-parent string instead of its own key and carries only
                        // the host and OS labels.
                        for(Map.Entry<String,FlowValue> metricEntry : metricTable.entrySet()){
                            Object o = metricEntry.getValue().get(now);
                            if(o instanceof Number){
                                PrometheusMetric p = new PrometheusMetric(address, dataSource, hostParent, (Number)o);
                                p.setHost(tenant);
                                p.setMachineType(machineType);
                                p.setOsName(osName);
                                p.setOsRelease(osRelease);
                                if(prometheusEnabled){
                                    List<PrometheusMetric> myType = prommetrics.computeIfAbsent(p.metricName, (String k) -> new ArrayList<PrometheusMetric>());
                                    myType.add(p);
                                } else {
                                    metrics.add(p);
                                }
                            }
                        }
                    }
                }
            }
            // Prints outside the agent lock and clears the list so the same list can be reused for
            // the next agent.
            if(!prometheusEnabled){
                for(PrometheusMetric pm : metrics) pm.print(writer);
                metrics.clear();
            }
        }
        // Each metric name gets its type line once, followed by all its samples from every agent.
        // Groups print in hash-map order, which is not fixed.
        if(prometheusEnabled){
            for(Map.Entry<String, List<PrometheusMetric>> pe : prommetrics.entrySet()){
                PrometheusMetric.printType(pe.getKey(), writer);
                for(PrometheusMetric pm : pe.getValue()) pm.print(writer);
            }
        }
    }

    /**
     * Stores one raw packet for an agent under the given source id. It creates the agent table if
     * needed and updates the per-tunnel annotation with the flow sequence number. It then records
     * the packet size and a frame count of one before PacketDecoder adds the decoded fields. It
     * returns true whenever it returns normally. Exceptions from decoding are not caught here.
     */
    public static boolean processFlowSample(PacketDecoder.Protocol protocol, ByteBuffer bb, long time, IpAddress address, int sourceId, String tunnelId, int flowSeqNum) {
        FieldTable fieldValues = agents.computeIfAbsent(address, (IpAddress ia) -> {
            if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", address.toString());
            }
            return new FieldTable(time);
        });
        synchronized (fieldValues) {
            fieldValues.updateAgent(address, time);
            DataFormat dataFormat = fieldValues.formats.get(sourceId);
            boolean newDataFormat = (dataFormat == null);
            if (newDataFormat) {
                // A new format starts with sequence -1 because raw packets carry no datagram
                // sequence to check against.
                dataFormat = new DataFormat(time, -1);
                fieldValues.formats.put(sourceId, dataFormat);
            } else {
                dataFormat.lastUpdate = time;
            }

            // Packets reach this method without a datagram header, so the source address is taken
            // from the agent address itself.
            dataFormat.sourceAddress = address.toInetAddress();
            fieldValues.updateTime(address, time);
            Annotation tti = dataFormat.annotations.get(tunnelId);
            if (tti == null) {
                // The first packet on a tunnel creates its annotation seeded with flowSeqNum.
                // Later packets pass the running total plus flowSeqNum to update.
                tti = new Annotation(time, -1, 0, flowSeqNum, 0);
                dataFormat.annotations.put(tunnelId, tti);
            } else {
                tti.update(tti.total + flowSeqNum, flowSeqNum, 0);
            }
            tti.lastUpdate = time;
            FieldSink sink = new FieldSink(time, address, fieldValues, sourceId, dataFormat, false, tti, null);
            // Recorded before decoding because the decoder consumes the buffer and would leave
            // nothing remaining to measure.
            sink.put("bytes", bb.remaining());
            sink.put("frames", ONE);
            new PacketDecoder(bb, sink, protocol).decode();
            // Flush runs after decode so the byte and frame counts and the decoded fields are
            // committed together.
            sink.flush();
        }
        return true;
    }

    /**
     * Returns a header for versions 2, 4 and 5 when the address type is 1 (IPv4) or 2 (IPv6). It
     * returns null for an unknown version, an unknown address type, or a buffer too short to read,
     * and callers must check for null. The header offset is the buffer position right after the
     * agent address, where the body fields begin.
     */
    public static DatagramHeader parseHeader(ByteBuffer bb, InetAddress sender) {
        datagramCounter.incrementAndGet();
        byteCount.addAndGet(bb.limit());
        DatagramHeader header = null;
        try {
            int version = bb.getInt();
            switch (version) {
                // At the header level v5 reads the same fields as v2/v4. The extra sub-agent id is
                // read later by decodeV5Datagram.
                case 5: {
                    int address_type = bb.getInt();
                    IpAddress address = null;
                    switch (address_type) {
                        case 1:
                            address = new Ipv4Address(bb);
                            header = new DatagramHeader(version, address, bb.position(), sender);
                            break;
                        case 2:
                            address = new Ipv6Address(bb);
                            header = new DatagramHeader(version, address, bb.position(), sender);
                            break;
                        default:
                            dropCounter.incrementAndGet();
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, "sFlow header unknown address type: {0}", address_type);
                            }
                    }
                    break;
                }
                case 2:
                case 4: {
                    int address_type = bb.getInt();
                    IpAddress address = null;
                    switch (address_type) {
                        case 1:
                            address = new Ipv4Address(bb);
                            header = new DatagramHeader(version, address, bb.position(), sender);
                            break;
                        case 2:
                            address = new Ipv6Address(bb);
                            header = new DatagramHeader(version, address, bb.position(), sender);
                            break;
                        default:
                            dropCounter.incrementAndGet();
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, "sFlow header unknown address type: {0}", address_type);
                            }
                    }
                    break;
                }
                default:
                    flowCounter.incrementAndGet();
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "sFlow header unknown version: {0} from: {1}", new Object[]{version, sender});
                    }
            }
        } catch (Exception e) {
            dropCounter.incrementAndGet();
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "sFlow header error: {0}", e.getMessage());
            }
        }
        return header;
    }

    /**
     * Catches every exception from body decoding, logs it and counts it as a drop. Samples stored
     * before the failure are not rolled back here.
     */
    public static void decodeDatagram(DatagramHeader header, ByteBuffer bb, long time) {
        try {
            decodeByVersion(header, bb, time);
        } catch (Exception e) {
            if (LOG.isLoggable(java.util.logging.Level.FINER)) {
                String msg = e.getMessage();
                if (msg == null) {
                    // Exceptions with no message, such as an underflow, are located by their first
                    // stack frame inside com.pelnotec.rt instead.
                    StackTraceElement[] stack = e.getStackTrace();
                    for (StackTraceElement el : stack) {
                        String className = el.getClassName();
                        if (className.startsWith("com.pelnotec.rt.")) {
                            LOG.log(Level.FINER, "decode datagram error, {0}", el.toString());
                            break;
                        }
                    }
                } else {
                    LOG.log(Level.FINER, "decode datagram error, {0}", msg);
                }
            } else if (LOG.isLoggable(java.util.logging.Level.FINE)) {
                LOG.log(Level.FINE, "decode datagram error: {0}", e.getMessage());
            }
            dropCounter.incrementAndGet();
        }
    }

    /**
     * Headers from parseHeader only carry versions 2, 4 or 5. Any other version is ignored without
     * counting a drop.
     */
    private static void decodeByVersion(DatagramHeader header, ByteBuffer bb, long time) throws Exception {
        switch (header.getVersion()) {
            case 2:
            case 4:
                decodeV4Datagram(header, bb, time);
                break;
            case 5:
                decodeV5Datagram(header, bb, time);
                break;
            default:
                break;
        }
    }

    /**
     * Version 2/4 bodies carry no sub-agent id, so every sample from an agent shares format slot
     * 0. Rewinding to the header offset lets the body decode even if the buffer was read after
     * parseHeader.
     */
    private static void decodeV4Datagram(DatagramHeader header, ByteBuffer bb, long time) throws Exception {
        IpAddress address = header.getAgent();
        bb.position(header.getOffset());
        int agentId = 0;
        int sequenceNumber = bb.getInt();
        int sysUpTime = bb.getInt();
        int samples = bb.getInt();

        FieldTable fieldValues = agents.computeIfAbsent(address, (IpAddress ia) -> {
            if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", address.toString());
            }
            return new FieldTable(time);
        });
        synchronized (fieldValues) {
            fieldValues.updateAgent(address, time);
            DataFormat dataFormat = fieldValues.formats.get(agentId);
            boolean newDataFormat = (dataFormat == null);
            if (newDataFormat) {
                dataFormat = new DataFormat(time, sequenceNumber);
                fieldValues.formats.put(agentId, dataFormat);
            } else {
                dataFormat.lastUpdate = time;
            }

            fieldValues.updateTime(address, time);
            // A new format accepts the first sequence number as given. An existing one must pass
            // checkSequence, and if it fails the whole datagram's samples are skipped. The source
            // address and uptime are updated only when the sequence is accepted.
            if (newDataFormat || dataFormat.checkSequence(address, fieldValues, agentId, sequenceNumber)) {
                dataFormat.uptime = sysUpTime;
                dataFormat.sourceAddress = header.getSourceAddress();

                for (int s = 0; s < samples; s++) {
                    int sampleType = bb.getInt();
                    // v4 samples are not prefixed with a length,
                    // so unknown types cannot be skipped
                    switch (sampleType) {
                        case 1:
                            decodeFlowSample(bb, time, address, fieldValues, agentId, dataFormat, header.getVersion());
                            break;
                        case 2:
                            decodeV4Counters(bb, time, address, fieldValues, agentId, dataFormat, header.getVersion());
                            break;
                        default:
                            // Throwing abandons the rest of the datagram, and decodeDatagram
                            // counts it as a drop.
                            throw new Exception("sFlow v4 packet_data_type=" + sampleType);
                    }
                }
            }
        }
    }

    /**
     * Decodes a v5 body with its own sub-agent id, so each id gets its own format slot and its own
     * sequence check. Each sample is prefixed by a type and a byte length. The length bounds every
     * sample decoder, which lets unknown types be skipped.
     */
    private static void decodeV5Datagram(DatagramHeader header, ByteBuffer bb, long time) throws Exception {
        IpAddress address = header.getAgent();
        bb.position(header.getOffset());
        int agentId = bb.getInt();
        int sequenceNumber = bb.getInt();
        int sysUpTime = bb.getInt();
        int samples = bb.getInt();

        FieldTable fieldValues = agents.computeIfAbsent(address, (IpAddress ia) -> {
            if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", address.toString());
            }
            return new FieldTable(time);
        });
        synchronized (fieldValues) {
            fieldValues.updateAgent(address, time);
            DataFormat dataFormat = fieldValues.formats.get(agentId);
            boolean newDataFormat = (dataFormat == null);
            if (newDataFormat) {
                dataFormat = new DataFormat(time, sequenceNumber);
                fieldValues.formats.put(agentId, dataFormat);
            } else {
                dataFormat.lastUpdate = time;
            }
            // Unlike the v4 path, the source address is updated before the sequence check, so it
            // changes even for datagrams whose samples are then skipped.
            dataFormat.sourceAddress = header.getSourceAddress();

            fieldValues.updateTime(address, time);
            if (newDataFormat || dataFormat.checkSequence(address, fieldValues, agentId, sequenceNumber)) {
                dataFormat.uptime = sysUpTime;
                for (int s = 0; s < samples; s++) {
                    int sampleType = bb.getInt();
                    int sampleRecordLength = bb.getInt();
                    // recordStart is taken after the length field, so the sample ends at
                    // recordStart plus sampleRecordLength. For example, a start of 40 with a
                    // length of 88 puts the next sample at 128.
                    int recordStart = bb.position();
                    switch (sampleType) {
                        case 1:
                            parseFlowSample(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        case 2:
                            decodeCounterSample(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        case 3:
                            parseExpandedFlowSample(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        case 4:
                            decodeExpandedCounterSample(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        case 5:
                            decodeDiscardSample(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        // enterprise sample types
                        case 17613802:
                            decodeRtMetric(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        case 17613803:
                            decodeRtFlow(bb, time, address, fieldValues, agentId, dataFormat);
                            break;
                        default:
                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.log(Level.FINER, "bad sFlow v5 sample type {0} agent {1}", new Object[]{sampleType, address.toString()});
                            }
                            // Unknown types are skipped by their declared length, so the next
                            // sample is still read.
                            bb.position(recordStart + sampleRecordLength);
                    }
                    // A decoder that read past its record makes the rest of the datagram
                    // unreliable, so an exception is thrown. One that stopped short is moved to
                    // the record's end, with any trailing data ignored.
                    if (bb.position() != (recordStart + sampleRecordLength)) {
                        if (bb.position() >= (recordStart + sampleRecordLength)) {
                            throw new Exception("bad record length for sample " + sampleType);
                        }
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER, "unknown data in sample {0} agent {1}", new Object[]{sampleType, address.toString()});
                        }
                        bb.position(recordStart + sampleRecordLength);
                    }
                }
            }
        }
    }

}
