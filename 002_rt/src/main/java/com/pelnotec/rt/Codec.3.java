/*
 * Answers flow queries over the per-agent metric stores held in the shared agents map and over the
 * per-metric edge datasets. getTopFlows collects the series of one metric from every selected
 * agent and merges them per flow key. It merges non-edge metrics by sum, average, maximum or flag
 * union, depending on scope and separator, prunes low entries as it goes and returns the n
 * largest. getFlowValues lists one value per data source, with link or node details, and
 * getFlowMetric reads a single value addressed as dataSource.metricName. Every read of a
 * MetricStore or an edge dataset is done while holding that object's monitor.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Metric.MetricKind;
import com.pelnotec.rt.Dataset;
import com.pelnotec.rt.FlowValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked","unused"})
public class Codec {

    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    // Shared registry from agent address to that agent's MetricStore; each query method below
    // looks stores up here. The map being concurrent only covers lookups, so each method then
    // locks the store itself before reading its contents.
    final static Map<AgentAddress,MetricStore> agents = new ConcurrentHashMap<>(500, 0.75f, Table.CONCURRENCY);

    final static Map<AgentSourceKey,AgentData> cacheMap = new ConcurrentHashMap<>(100, 0.75f, Table.CONCURRENCY);

    final static Map<AgentAddress,AgentData> agentEntries = new ConcurrentHashMap<>(100, 0.75f, Table.CONCURRENCY);

    // Read once when the class loads, from the seqno.maxoutoforder property, with 2 as the
    // default.
    final static int maxOutOfOrder = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

    final static String TOPOLOGY_NAME = "TOPOLOGY";
    final static String UNKNOWN_VALUE = "unknown";

    final static int MAX_ENTRIES2 = 100000;

    public final static String VERSION_PREFIX = "3.";
    public final static String HOST_NAME = "host_name";
    public final static String UUID_KEY = "uuid";
    public final static String OS_RELEASE = "os_release";
    public final static String VIR_MACHINE_TYPE = "vir_machine_type";

    // True only when the prometheus.type property equals yes in any letter case; the default value
    // no leaves it false.
    private final static boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));
    public final static String COUNTER_TYPE = "counter";
    private final static int UNDEFINED = -1;

    private final static String[] MEMCACHE_PROTOCOLS = {"OTHER", "ASCII", "BINARY"};

    private final static String[] MEMCACHE_STATUS = {"UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR", "STORED", "NOT_STORED",
            "EXISTS", "NOT_FOUND", "DELETED"};

    private final static String[] MACHINE_TYPES = {"unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha", "powerpc", "m68k",
            "mips", "arm", "hppa", "s390"};

    // Matches a dot-free name followed by two dot-separated groups of exactly 25 non-dot
    // characters, captured as name, uid1 and uid2; one more dot anywhere makes the match fail.
    private final static Pattern NAME_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

    private final static String[] VIR_DOMAIN_STATES = {"nostate", "running", "blocked", "paused", "shutdown", "shutoff", "crashed",
            "pmsuspended"};

    // Returns at most n flows of metricName as maps built by ValueEntry.toMap, ordered by
    // descending value. minval drops single readings below it, and separator picks how readings
    // from several agents merge. An empty list comes back for a null agent or metric, an unknown
    // metric, a filter with the wrong number of parts, or a scope whose topology data is missing.
    public static List<Map<String,Object>> getTopFlows(String agent, String metricName, int n, double minval, String separator, String filter) {
        List<Map<String,Object>> topFlows = new ArrayList<>();
        if(agent == null || metricName == null) return topFlows;
        Metric metric = Metric.lookup(metricName);
        if(metric == null) return topFlows;
        String[] parts = null;
        // The filter is split on metric.keySeparator into exactly one part per key name; with two
        // key names and separator ",", the filter "a,b" gives parts a and b, which matchesWildcard
        // later compares against each flow key.
        if(filter != null) {
            parts = new String[metric.keyNames.length];
            int idx = 0;
            for(int i = 0; i < parts.length; i++) {
                int next = filter.indexOf(metric.keySeparator, idx);
                if(next == -1) {
                    parts[i] = filter.substring(idx);
                    // Fewer separators than key names: with two key names, the filter "a" runs out
                    // at the first part, so no flow key can line up with it.
                    if(i < parts.length - 1) {
                        return topFlows;
                    }
                }
                else {
                    parts[i] = filter.substring(idx, next);
                    // A separator after the last expected part means too many parts, as with
                    // "a,b,c" for two key names, so nothing is returned.
                    if(i == parts.length - 1) {
                        return topFlows;
                    }
                }
                // When the last part ended with no separator, next is -1 and idx becomes
                // meaningless, but the loop ends there, so idx is never read again.
                idx = next + metric.keySeparator.length();
            }
        }
        TenantIndex tenants = TenantIndex.getInstance();
        // Per-flow-key accumulator shared across all agents visited. sum holds the running total,
        // maximum or flag count, flowN counts contributing series, and value is what ranking and
        // pruning use. agent and dataSource are set only in maximum mode; values is also set in
        // the edge-dataset branch.
        class ValueEntry {
            AgentAddress agent = null;
            String dataSource = null;
            double value = 0.0D;
            double sum = 0.0D;
            double[] values = null;
            /**
             * Union of accumulator flags, used only when COUNT metrics are merged.
             */
            long flags = 0;
            int flowN = 0;

            /**
             * Builds one result row; agent, dataSource and values appear only when set, and the
             * values array is copied into a List of Double.
             */
            Map<String,Object> toMap(String flowKey) {
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("key", flowKey);
                map.put("value", value);
                map.put("flowN", flowN);
                if(agent != null) map.put("agent", agent.toString());
                if(dataSource != null) map.put("dataSource", dataSource);
                if(values != null) {
                    List<Double> val = new ArrayList<Double>(values.length);
                    for(int i = 0; i < values.length; i++) val.add(i, values[i]);
                    map.put("values", val);
                }
                return map;
            }
        }
        // Keyed by flow key, so series with the same key from different agents or data sources
        // merge into one entry.
        Map<String,ValueEntry> flows = new HashMap<>();
        double threshold = 0; // used to discard flows that are known to be below the cut off
        AgentAlias alias = null;
        // Non-edge metrics: the scope word comes from the agent argument, through an alias when
        // parseScope finds one, and a non-null separator overrides it.
        if(MetricKind.EDGE != metric.getScope()) {
            alias = parseScope(agent);
            String scope = (null == alias ? agent : alias.getName());
            // With a null separator and scope CORE, agentScope, fabricScope and coreScope are all
            // true, which gives averages over core sources. With separator SUM and scope CORE,
            // only fabricScope and coreScope hold, which gives sums. With a null separator and any
            // other scope, all four are false, so the maximum reading wins.
            boolean agentScope = "AVG".equalsIgnoreCase(separator) || "CORE".equalsIgnoreCase(separator) ||
                (separator == null && "CORE".equalsIgnoreCase(scope));
            boolean fabricScope = agentScope || "SUM".equalsIgnoreCase(separator) ||
                (separator == null && "EDGE".equalsIgnoreCase(scope));
            boolean edgeScope = "EDGE".equalsIgnoreCase(separator) || (separator == null && "EDGE".equalsIgnoreCase(scope));
            boolean coreScope = "CORE".equalsIgnoreCase(separator) || ((separator == null || "AVG".equalsIgnoreCase(separator) || "SUM".equalsIgnoreCase(separator)) &&
                "CORE".equalsIgnoreCase(scope));
            // COUNT metrics carry accumulators whose flags are merged instead of readings added.
            boolean sumEntries = metric.kind == Dataset.Kind.COUNT;
            if((edgeScope || coreScope) && (tenants == null)) return topFlows; // need topology data for per port flowkeys
            // Agent-scoped metrics are read from agentFlows, which has no data-source keys to
            // split into edge and core, so these combinations yield nothing.
            if(MetricKind.AGENT == metric.getScope() && (edgeScope || coreScope)) return topFlows;
            Set<AgentAddress> targetAddrs = selectAgents(agent, tenants, alias);
            if(targetAddrs.isEmpty()) return topFlows;
            // size0 is n clamped to 5..10, and size2 is the map size that triggers pruning. With n
            // = 3, size0 = 5, 11 samples and size2 = max(3, 11) * 10 = 110; with n = 50, size0 =
            // 10 and size2 = 500.
            int size0 = Math.min(10, Math.max(5, n));
            int size2 = Math.max(n, size0 * 2 + 1) * 10;
            double[] thresholds = new double[size0 * 2 + 1];
            for(AgentAddress agentAddr : targetAddrs) {
                MetricStore store = agents.get(agentAddr);
                if(store == null) continue;
                // In edge scope, agents that the tenant index does not include are skipped
                // entirely.
                if(edgeScope && !tenants.includes(agentAddr, store)) continue;
                // The store stays locked for all reads below, and now is taken once so every
                // series of this agent is evaluated at the same instant.
                synchronized(store) {
                    long now = nowMillis();
                    if(MetricKind.AGENT == metric.getScope()) {
                        // Agent-scoped metrics hold a single dataset per agent, and its source is
                        // reported as Metric.AGENT_SOURCE.
                        Dataset flow = store.agentFlows.get(metricName);
                        if(flow == null) continue;
                        // COUNT metrics merged across the fabric: each agent's accumulator flags
                        // are ORed into val.flags, and val.sum is recomputed from that union
                        // rather than added to. In average mode it is then divided by flowN.
                        if(sumEntries && fabricScope) {
                            for(Map.Entry<String,Dataset.Series> foremd : flow.entries.entrySet()) {
                                String flowKey = foremd.getKey();
                                if(parts != null && !matchesWildcard(flowKey,parts,metric.keySeparator)) continue;
                                ValueEntry val = flows.get(flowKey);
                                if(val != null) {
                                    Dataset.Accumulator acc = (Dataset.Accumulator)foremd.getValue().getGauge();
                                    val.flags |= acc.getFlags(now);
                                    val.flowN++;
                                    val.sum = (double)Dataset.Accumulator.toCount(val.flags);
                                    if(agentScope) {
                                        val.value = val.sum / val.flowN;
                                    }
                                    else {
                                        val.value = val.sum;
                                    }
                                }
                                else {
                                    val = new ValueEntry();
                                    val.flags = ((Dataset.Accumulator)foremd.getValue().getGauge()).getFlags(now);
                                    val.flowN = 1;
                                    val.sum = (double)Dataset.Accumulator.toCount(val.flags);
                                    if(agentScope) {
                                        val.value = val.sum / val.flowN;
                                    }
                                    else {
                                        val.value = val.sum;
                                    }
                                    // New keys are kept only above the current pruning threshold,
                                    // which starts at 0, so a zero or negative first value is
                                    // never stored.
                                    if(val.value > threshold) flows.put(flowKey,val);
                                }
                            }
                            // Skips the reading loop below, which must not process the same
                            // dataset a second time.
                            continue;
                        }
                        for(Map.Entry<String,Dataset.Series> emd : flow.entries.entrySet()) {
                            Dataset.Series md = emd.getValue();
                            double value = md.getValue(now);
                            // Readings below minval and exact zeros are dropped before any merge.
                            if(value < minval || value == 0) continue;
                            String flowKey = emd.getKey();
                            if(parts != null && !matchesWildcard(flowKey,parts,metric.keySeparator)) continue;
                            ValueEntry val = flows.get(flowKey);
                            if(val != null) {
                                val.flowN++;
                                // Fabric and edge modes add readings. Otherwise the highest
                                // reading wins and its agent, source and series values are kept,
                                // so readings 4 and then 6 leave the entry at 6 from the second
                                // agent.
                                if(fabricScope || edgeScope) {
                                    val.sum += value;
                                }
                                else {
                                    if(value > val.sum) {
                                        val.sum = value;
                                        val.agent = agentAddr;
                                        val.dataSource = Metric.AGENT_SOURCE;
                                        val.values = md.getValues(now);
                                    }
                                }
                                // Average mode divides by the number of contributing series:
                                // readings 4 and 6 give sum 10, flowN 2 and value 5.
                                if(agentScope) {
                                    val.value = val.sum / val.flowN;
                                }
                                else {
                                    val.value = val.sum;
                                }
                            }
                            else {
                                val = new ValueEntry();
                                val.sum = value;
                                val.flowN = 1;
                                // Maximum mode records the first contributor, so a key seen on
                                // only one agent still reports where it came from.
                                if(!fabricScope && !edgeScope) {
                                    val.agent = agentAddr;
                                    val.dataSource = Metric.AGENT_SOURCE;
                                    val.values = md.getValues(now);
                                }
                                if(agentScope) {
                                    val.value = val.sum / val.flowN;
                                }
                                else {
                                    val.value = val.sum;
                                }
                                if(val.value > threshold) flows.put(flowKey,val);
                            }
                        }
                        continue;
                    }
                    else {
                        // Other metrics are stored per data source: each entry under metricName
                        // maps a data-source key to its FlowValue, and only Dataset values are
                        // read.
                        Map<String,Object> metricEntry = store.flowMetrics.get(metricName);
                        if(metricEntry != null) {
                            for(Map.Entry<String,Object> emd : metricEntry.entrySet()) {
                                FlowValue fv = (FlowValue)emd.getValue();
                                if(!(fv instanceof Dataset)) continue;
                                // Edge scope keeps data sources with no known link, and core scope
                                // keeps only those the tenant index links.
                                if(edgeScope && tenants.findLink(agentAddr,emd.getKey(), alias) != null) continue;
                                if(coreScope && tenants.findLink(agentAddr,emd.getKey(), alias) == null) continue;
                                Dataset flow = (Dataset)fv;
                                // Unlike the agent branch, edge scope on its own also takes the
                                // flag-union path here.
                                if(sumEntries && (fabricScope || edgeScope)) {
                                    for(Map.Entry<String,Dataset.Series> foremd : flow.entries.entrySet()) {
                                        String flowKey = foremd.getKey();
                                        if(parts != null && !matchesWildcard(flowKey,parts,metric.keySeparator)) continue;
                                        ValueEntry val = flows.get(flowKey);
                                        if(val != null) {
                                            Dataset.Accumulator acc = (Dataset.Accumulator)foremd.getValue().getGauge();
                                            val.flags |= acc.getFlags(now);
                                            val.flowN++;
                                            val.sum = (double)Dataset.Accumulator.toCount(val.flags);
                                            if(agentScope) {
                                                val.value = val.sum / val.flowN;
                                            }
                                            else {
                                                val.value = val.sum;
                                            }
                                        }
                                        else {
                                            val = new ValueEntry();
                                            val.flags = ((Dataset.Accumulator)foremd.getValue().getGauge()).getFlags(now);
                                            val.flowN = 1;
                                            val.sum = (double)Dataset.Accumulator.toCount(val.flags);
                                            if(agentScope) {
                                                val.value = val.sum / val.flowN;
                                            }
                                            else {
                                                val.value = val.sum;
                                            }
                                            if(val.value > threshold) flows.put(flowKey,val);
                                        }
                                    }
                                    continue;
                                }
                                // In edge scope, the annotation for this data source, taken from
                                // the reverse map when metric.reverse is set, can mark the link as
                                // bidirectional.
                                String direction = null;
                                if(edgeScope) {
                                    // determine whether this is a bi-directional link
                                    CounterContext ctx = store.contexts.get(flow.source);
                                    if(ctx != null) {
                                        Annotation annotation = (metric.reverse ? ctx.reverseAnnotations : ctx.annotations).get(emd.getKey());
                                        if(annotation != null) {
                                            direction = annotation.getDirection(now);
                                        }
                                    }
                                }
                                for(Map.Entry<String,Dataset.Series> emd2 : flow.entries.entrySet()) {
                                    Dataset.Series md = emd2.getValue();
                                    double value = md.getValue(now);
                                    if(value < minval || value == 0) continue;
                                    String flowKey = emd2.getKey();
                                    if(parts != null && !matchesWildcard(flowKey,parts,metric.keySeparator)) continue;
                                    // A bidirectional edge link counts each reading at half, so a
                                    // reading of 100 adds 50.
                                    if(edgeScope && "bidirectional".equals(direction)) {
                                        value = value / 2;
                                    }
                                    ValueEntry val = flows.get(flowKey);
                                    if(val != null) {
                                        val.flowN++;
                                        if(fabricScope || edgeScope) {
                                            val.sum += value;
                                        }
                                        else {
                                            if(value > val.sum) {
                                                val.sum = value;
                                                val.agent = agentAddr;
                                                // The reported source is the store key of the
                                                // dataset that gave the maximum.
                                                val.dataSource = emd.getKey();
                                                val.values = md.getValues(now);
                                            }
                                        }
                                        if(agentScope) {
                                            val.value = val.sum / val.flowN;
                                        }
                                        else {
                                            val.value = val.sum;
                                        }
                                    }
                                    else {
                                        val = new ValueEntry();
                                        val.sum = value;
                                        val.flowN = 1;
                                        if(!fabricScope && !edgeScope) {
                                            val.agent = agentAddr;
                                            val.dataSource = emd.getKey();
                                            val.values = md.getValues(now);
                                        }
                                        if(agentScope) {
                                            val.value = val.sum / val.flowN;
                                        }
                                        else {
                                            val.value = val.sum;
                                        }
                                        if(val.value > threshold) flows.put(flowKey,val);
                                    }
                                }
                            }
                        }
                    }
                }
                // Pruning runs after each agent once the map exceeds size2. Because size2 is at
                // least ten times the sample count, the sample array is always filled from the
                // first entries in iteration order.
                if(flows.size() > size2) {
                    int idx = 0;
                    for(Map.Entry<String,ValueEntry> e : flows.entrySet()) {
                        thresholds[idx++] = e.getValue().value;
                        if(idx == thresholds.length) break;
                    }
                    Arrays.sort(thresholds);
                    // Index size0 of 2*size0+1 sorted samples is their median, for example the 6th
                    // of 11 values.
                    threshold = thresholds[size0];
                    for(Iterator<Map.Entry<String,ValueEntry>> it = flows.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String,ValueEntry> e = it.next();
                        double val = e.getValue().value;
                        // Entries at or below the median are removed until n or fewer remain. The
                        // raised threshold then also gates new keys from later agents, while keys
                        // already present keep updating.
                        if(val <= threshold) {
                            it.remove();
                            if(flows.size() <= n) break;
                        }
                    }
                }
            }
        }
        else {
            // metric.getScope() == MetricKind.EDGE

            if(tenants == null) return topFlows;
            // Edge-scoped metrics keep one dataset on the Metric itself, and they need the tenant
            // index. Only the words ALL, TOPOLOGY or EDGE, with a null or EDGE separator, select
            // it by default.
            if((separator == null || "EDGE".equalsIgnoreCase(separator)) &&
               ("ALL".equalsIgnoreCase(agent) ||
                "TOPOLOGY".equalsIgnoreCase(agent) ||
                "EDGE".equalsIgnoreCase(agent))) {
                // default
            }
            else {
                // Any other agent string must parse to Metric.EDGE_AGENT, or the result stays
                // empty.
                AgentAddress agentAddr = AgentAddress.parse(agent);
                if(agentAddr == null || !agentAddr.equals(Metric.EDGE_AGENT)) return topFlows;
            }
            // Edge series bypass the minval and zero filters and the threshold; every key that
            // matches the filter is copied with its current value and series values.
            synchronized(metric.edgeDataset) {
                long now = nowMillis();
                for(Map.Entry<String,Dataset.Series> emd : metric.edgeDataset.entries.entrySet()) {
                    String flowKey = emd.getKey();
                    if(parts != null && !matchesWildcard(flowKey,parts,metric.keySeparator)) continue;
                    ValueEntry val = new ValueEntry();
                    Dataset.Series md = emd.getValue();
                    val.flowN = 1;
                    val.value = md.getValue(now);
                    val.values = md.getValues(now);
                    flows.put(flowKey,val);
                }
            }
        }
        // Orders entries by descending value; passing o2 before o1 to Double.compare puts the
        // largest first.
        class FlowComparator <T extends Comparable<T>> implements Comparator<Map.Entry<String,ValueEntry>> {
            @Override public int compare(Map.Entry<String,ValueEntry> o1, Map.Entry<String,ValueEntry> o2) {
                return Double.compare(o2.getValue().value,o1.getValue().value);
            }
        }
        // With n = 10, 25 entries go through the queue and 15 through a full sort. In the queue
        // case more than n entries exist, so poll never returns null inside the loop.
        if(flows.size() > 2 * n) {
            // constructing a priority queue and taking top n values is more efficient than
            // sorting all values in cases when the flows map is much larger than n
            Set<Map.Entry<String,ValueEntry>> fe = flows.entrySet();
            PriorityQueue<Map.Entry<String,ValueEntry>> pq = new PriorityQueue<>(fe.size(), new FlowComparator());
            pq.addAll(fe);
            for(int i = 0; i < n; i++) {
                Map.Entry<String,ValueEntry> val = pq.poll();
                topFlows.add(val.getValue().toMap(val.getKey()));
            }
        }
        else {
            List<Map.Entry<String,ValueEntry>> flowsList = new ArrayList<>(flows.entrySet());
            Collections.sort(flowsList,new FlowComparator());
            // When fewer entries than n exist, all of them are returned.
            int size = Math.min(flowsList.size(),n);
            for(int i = 0; i < size; i++) {
                Map.Entry<String,ValueEntry> val = flowsList.get(i);
                topFlows.add(val.getValue().toMap(val.getKey()));
            }
        }
        return topFlows;
    }

    // Returns one row per Dataset data source of metricName across the selected agents, with
    // agent, dataSource and value. Link endpoints are added when the tenant index finds a link for
    // the source, and node and port otherwise. Returns null for null arguments, a dotted metric
    // name or an unknown metric, and an empty list when no store yields a value.
    public static List<Map<String,Object>> getFlowValues(String agent, String metricName, String name) {
        if(agent == null || metricName == null) return null;
        if(metricName.lastIndexOf('.') != -1) return null;
        if(Metric.lookup(metricName) == null) return null;
        List<Map<String,Object>> values = new ArrayList<>();
        AgentAlias alias = parseScope(agent);
        String scope = (null == alias ? agent : alias.getName());
        // Scope words are matched case-sensitively here, unlike in getTopFlows.
        boolean edgeScope = "EDGE".equals(scope);
        boolean coreScope = "CORE".equals(scope);
        TenantIndex tenants = TenantIndex.getInstance();
        if((edgeScope || coreScope) && (tenants == null)) return values;  // need topology data for link and port flowkeys
        Set<AgentAddress> targetAddrs = selectAgents(agent, tenants, alias);
        if(targetAddrs.isEmpty()) return values;
        for(AgentAddress agentAddr : targetAddrs) {
            MetricStore store = agents.get(agentAddr);
            if(store == null) continue;
            // Reads happen under the store's lock, with one clock sample per agent.
            synchronized(store) {
                long now = nowMillis();
                Map<String,Object> metricEntry = store.flowMetrics.get(metricName);
                if(metricEntry == null) continue;
                for(Map.Entry<String,Object> emd : metricEntry.entrySet()) {
                    FlowValue fv = (FlowValue)emd.getValue();
                    if(!(fv instanceof Dataset)) continue;
                    if(edgeScope && tenants.findLink(agentAddr,emd.getKey(), alias) != null) continue;
                    if(coreScope && tenants.findLink(agentAddr,emd.getKey(), alias) == null) continue;
                    Double value = null;
                    // With no series name, the whole dataset's value is used; otherwise only that
                    // series' gauge counts. A missing series or gauge leaves value null, so that
                    // source produces no row.
                    if(name == null || name.length() == 0) {
                        Dataset flow = (Dataset)fv;
                        value = (Double)flow.getValue(now);
                    }
                    else {
                        Dataset flow = (Dataset)fv;
                        Dataset.Series fmd = flow.entries.get(name);
                        if(fmd != null) {
                            Dataset.Gauge g = fmd.getGauge();
                            if(g != null) {
                                value = g.getValue(now);
                            }
                        }
                    }
                    if(value != null) {
                        Map<String,Object> row = new HashMap<>();
                        row.put("agent", agentAddr.toString());
                        row.put("dataSource", emd.getKey());
                        row.put("value", value);
                        // Link endpoint fields are added only when each is non-null, so rows can
                        // carry a link name without nodes or ports.
                        if(tenants != null) {
                            LinkInfo linkInfo = tenants.findLink(agentAddr,emd.getKey(),alias);
                            if(linkInfo != null) {
                                row.put("linkname", linkInfo.getLinkName());
                                if(linkInfo.getLocalNode() != null) row.put("localnode", linkInfo.getLocalNode());
                                if(linkInfo.getLocalPort() != null) row.put("localport", linkInfo.getLocalPort());
                                if(linkInfo.getRemoteNode() != null) row.put("remotenode", linkInfo.getRemoteNode());
                                if(linkInfo.getRemotePort() != null) row.put("remoteport", linkInfo.getRemotePort());
                            }
                        }
                        // Node and port details are looked up only when no link was found for this
                        // source.
                        if(tenants != null && row.get("linkname") == null) {
                            NodeInfo nodeInfo = tenants.findNode(agentAddr, (String)emd.getKey());
                            if(nodeInfo != null) {
                                if(nodeInfo.getNode() != null) row.put("node", nodeInfo.getNode());
                                if(nodeInfo.getPort() != null) row.put("port", nodeInfo.getPort());
                            }
                        }
                        values.add(row);
                    }
                }
            }
        }
        return values;
    }

    // Splits flowKey at its last dot into data source and metric name, so "a.b.m" gives source
    // "a.b" and metric "m". Returns the dataset value when name is empty, or the named series'
    // gauge value otherwise. Null comes back whenever the agent, store, source, dataset, series or
    // gauge is missing.
    public static Double getFlowMetric(String agent, String flowKey, String name) {
        if(agent == null || flowKey == null) return null;
        int idx = flowKey.lastIndexOf('.');
        if(idx == -1) return null;
        String dataSource = flowKey.substring(0,idx);
        String metricName = flowKey.substring(idx+1);
        Metric metric = Metric.lookup(metricName);
        if(metric == null) return null;
        AgentAddress agentAddr = AgentAddress.parse(agent);
        if(agentAddr == null) return null;
        // Edge metrics live on the Metric itself and can be addressed only through the edge agent
        // and the agent source name.
        if(MetricKind.EDGE == metric.getScope()) {
            if(!agentAddr.equals(Metric.EDGE_AGENT)) return null;
            if(!dataSource.equals(Metric.AGENT_SOURCE)) return null;

            // The edge dataset is shared by all callers, so it is locked before its entries are
            // read.
            synchronized(metric.edgeDataset) {
                if(name == null || name.length() == 0) {
                    return (Double)metric.edgeDataset.getValue(nowMillis());
                }
                else {
                    Dataset.Series fmd = metric.edgeDataset.entries.get(name);
                    if(fmd == null) return null;
                    Dataset.Gauge gauge = fmd.getGauge();
                    return gauge == null ? null : gauge.getValue(nowMillis());
                }
            }
        }
        else {
            // Agent and per-source metrics require a store registered for this agent address.
            MetricStore store = agents.get(agentAddr);
            if(store == null) return null;
            synchronized(store) {
                // Agent-scoped metrics accept only Metric.AGENT_SOURCE as their data source.
                if(MetricKind.AGENT == metric.getScope()) {
                    if(!dataSource.equals(Metric.AGENT_SOURCE)) return null;
                    Dataset flow = store.agentFlows.get(metricName);
                    if(flow != null) {
                        if(name == null || name.length() == 0) {
                            return (Double)flow.getValue(nowMillis());
                        }
                        else {
                            Dataset.Series fmd = flow.entries.get(name);
                            if(fmd != null) {
                                Dataset.Gauge gauge = fmd.getGauge();
                                return (gauge == null) ? null : (Double)gauge.getValue(nowMillis());
                            }
                        }
                    }
                }
                else {
                    // Per-source metrics are fetched by data source; a null or non-Dataset value
                    // fails the instanceof check and falls through to null.
                    FlowValue fv = store.getFlowValue(dataSource,metricName);
                    if(fv instanceof Dataset) {
                        if(name == null || name.length() == 0) {
                            return (Double)((Dataset)fv).getValue(nowMillis());
                        }
                        else {
                            Dataset flow = (Dataset)fv;
                            Dataset.Series fmd = flow.entries.get(name);
                            if(fmd != null) {
                                Dataset.Gauge gauge = fmd.getGauge();
                                return (gauge == null) ? null : (Double)gauge.getValue(nowMillis());
                            }
                        }
                    }
                }
            }
        }
        // Reached when a lookup under the store lock found no dataset, series or gauge.
        return null;
    }

}
