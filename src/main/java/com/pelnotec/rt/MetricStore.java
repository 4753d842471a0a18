/*
 * Answers read-only queries over counter metric state kept per agent in the shared agents cache,
 * and over EDGE-kind metrics held once per FlowRegistry definition. Each query resolves the metric
 * definition by name, chooses agents through selectAgents and the current Merger (which classifies
 * agents and data sources for EDGE and CORE scoping), and reads counters while holding the lock of
 * the object that owns them: the agent's cache or definition.metric. getMetricSamples and
 * topMetrics walk series across several agents, and topMetrics merges them per data source into
 * FlowAggregate entries before handing them to appendTopEntries. getMetricValue, getMetricDetails,
 * getMetricSummary and matchesFilter address one agent and a metric written as "scope.name". The
 * configuration flags are read from system properties once, when the class is loaded.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.FlowRegistry.MetricKind;
import com.pelnotec.rt.metrics.CounterMetric;
import com.pelnotec.rt.metrics.CounterMetric.SeriesStats;
import com.pelnotec.rt.metrics.FlowAggregate;
import com.pelnotec.rt.metrics.MetricValue;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;
import static com.pelnotec.rt.SflowCounterDecoder.*;


/**
 * Every member is static, and the class keeps no mutable state of its own; it reads what the
 * agents cache and the FlowRegistry definitions hold.
 */
public final class MetricStore {

    /**
     * Read once at class load from the sflow.dsentitytoport property, which defaults to "yes"; any
     * other value, compared without regard to case, turns the flag off.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getSystemProperty("sflow.dsentitytoport", "yes"));

    public static final float LOAD_FACTOR = 0.75f;

    // One cache per agent address: SflowCounterDecoder.agents. Every reader below also locks
    // the cache while reading its inner maps.

    public static final char NAME_SEPARATOR = '.';

    public static final String EDGE_TYPE = "EDGE";
    public static final String UNKNOWN_VALUE = "unknown";
    public static final String VERSION = "2.1";
    public static final String OS_NAME_KEY = "os_name";
    public static final String UUID_KEY = "uuid";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";
    public static final String VIRTUAL_UUID = "vir_uuid";
    public static final String VIR_OS_RELEASE_KEY = "vir_os_release";

    private static final String[] ENCODING_NAMES = new String[]{"OTHER","ASCII","BINARY"};
    private static final String[] HTTP_METHODS = new String[]{"OTHER","OPTIONS","GET","HEAD","POST","PUT","DELETE","TRACE","CONNECT"};
    private static final String[] OS_NAMES = new String[]{UNKNOWN_VALUE,"other","linux","windows","darwin","hpux","aix","dragonfly","freebsd","netbsd","openbsd","osf","solaris","java"};
    /**
     * Matches a dot-free name, one dot, then exactly twelve lowercase hex digits, captured as
     * groups "name" and "uid"; for example "web.0123456789ab" yields name "web", while uppercase
     * hex digits or a dot inside the name fail to match.
     */
    private static final Pattern NAMED_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");
    private static final String[] DOMAIN_STATES = new String[]{"nostate","running","blocked","paused","shutdown","shutoff","crashed","pmsuspended"};

    /**
     * Off unless the prometheus.type property is "yes", compared without regard to case; an absent
     * property counts as "no".
     */
    private static final boolean PROMETHEUS_ENABLED = "yes".equalsIgnoreCase(Main.getSystemProperty("prometheus.type", "no"));

    public static final String COUNTER_TYPE = "counter";
    public static final String GAUGE_TYPE = "gauge";

    public static final String METRIC_PREFIX = "sflow_";

    public static final String ANALYZER_PREFIX = "sflow_analyzer_";
    /**
     * Uses METRIC_PREFIX unless the prometheus.metric.prefix property overrides it; analyzerPrefix
     * below works the same way with ANALYZER_PREFIX.
     */
    private static final String metricPrefix = Main.getSystemProperty("prometheus.metric.prefix", METRIC_PREFIX);

    private static final String analyzerPrefix = Main.getSystemProperty("prometheus.analyzer.prefix", ANALYZER_PREFIX);

    private static final int LARGE_LIMIT = Integer.MAX_VALUE / 2;

    private static final int UNSET = -1;

    /**
     * Builds one record per agent and data-source entry of metricName that currently has a value:
     * agent, dataSource, value, and, when present, the recent values and topology labels. It
     * returns null for a null argument, a dotted name or an unregistered metric, but an empty list
     * when no agent or entry qualifies.
     */
    public static List<Map<String,Object>> getMetricSamples(String agent, String metricName, String dataSource) {
        if(agent == null || metricName == null) return null;
        // Only a bare metric name is accepted here, unlike getMetricValue, which takes
        // "scope.name".
        if(metricName.lastIndexOf(NAME_SEPARATOR) != -1) return null;
        if(FlowRegistry.lookup(metricName) == null) return null;
        List<Map<String,Object>> result = new ArrayList<>();
        // The agent argument may be a scope spec; when it does not parse, the raw string is used
        // as the scope, so "EDGE" and "CORE" switch on topology filtering either way.
        ScopeSpec spec = parseScopeSpec(agent);
        String scope = spec != null ? spec.name() : agent;
        boolean byEdge = EDGE_TYPE.equals(scope);
        boolean byCore = "CORE".equals(scope);
        Merger merger = Merger.current();
        // EDGE and CORE scoping needs a Merger to classify entries; without one, those scopes skip
        // the loop and get the empty list at the end.
        if(!byEdge && !byCore || merger != null) {
            Set<AgentAddress> includedAgents = selectAgents(agent, merger, spec);
            if(includedAgents.isEmpty()) return result;
            for(AgentAddress address : includedAgents) {
                SnmpIfNameCache builder = agents.get(address);
                if(builder == null) continue;
                synchronized(builder) {
                    // The time is taken once per agent inside the lock, so all entries of that
                    // agent are evaluated at the same instant.
                    long now = nowMillis();
                    Map<String,MetricValue> metrics = builder.flowsByGroup.get(metricName);
                    if(metrics != null) {
                        for(Map.Entry<String,MetricValue> entry : metrics.entrySet()) {
                            MetricValue val = entry.getValue();
                            // Entries that are not CounterMetric carry no per-data-source values
                            // and are skipped.
                            if(!(val instanceof CounterMetric counter)) continue;
                            // EDGE keeps the entries that do not match the data-source spec and
                            // CORE keeps those that do; with neither flag set, both halves are
                            // true and every entry passes.
                            if((!byEdge || !merger.matchesDatasourceSpec(address, entry.getKey(), spec))
                                    && (!byCore || merger.matchesDatasourceSpec(address, entry.getKey(), spec))) {
                                Double value;
                                double[] samples = null;
                                // A null dataSource and an empty one both lead to the same call
                                // with an empty key, so callers may use either.
                                if(dataSource != null && dataSource.length() != 0) {
                                    value = counter.valueFor(now, dataSource);
                                    if(value != null) samples = counter.samples(now, dataSource);
                                } else {
                                    value = counter.valueFor(now, "");
                                    if(value != null) samples = counter.samples(now, "");
                                }
                                // A null value means the counter has nothing for this data source
                                // at this time, so no record is made; samples are fetched only
                                // after a non-null value.
                                if(value == null) continue;
                                Map<String,Object> record = new HashMap<>();
                                record.put("agent", address.toString());
                                record.put("dataSource", entry.getKey());
                                record.put("value", value);
                                if(samples != null) {
                                    // The double[] is boxed into a List so that the record holds
                                    // only object values.
                                    List<Double> sampleValues = new ArrayList<>(samples.length);
                                    for(double sample : samples) {
                                        sampleValues.add(sample);
                                    }
                                    record.put("values", sampleValues);
                                }
                                if(merger != null) {
                                    // Link labels take priority; the node and port fields below
                                    // are added only when no link name was stored.
                                    InterfaceLink link = merger.interfaceLink(address, entry.getKey());
                                    if(link != null) {
                                        record.put("linkname", link.linkName());
                                        if(link.localNode() != null) {
                                            record.put("localnode", link.localNode());
                                        }
                                        if(link.localPort() != null) {
                                            record.put("localport", link.localPort());
                                        }
                                        if(link.remoteNode() != null) {
                                            record.put("remotenode", link.remoteNode());
                                        }
                                        if(link.remotePort() != null) {
                                            record.put("remoteport", link.remotePort());
                                        }
                                    }
                                }
                                // This branch also runs when a link exists but its name is null,
                                // so the port fallback covers that case as well.
                                if(merger != null && record.get("linkname") == null) {
                                    NodeInfo info = merger.interfacePort(address, entry.getKey());
                                    if(info != null) {
                                        if(info.node() != null) {
                                            record.put("node", info.node());
                                        }
                                        if(info.port() != null) {
                                            record.put("port", info.port());
                                        }
                                    }
                                }
                                result.add(record);
                            }
                        }
                    }
                }
            }
            // Both returns yield the same list; the final one is reached only for EDGE or CORE
            // scope without a Merger, and the list is then empty.
            return result;
        }
        return result;
    }

    /**
     * Collects aggregates for metricName whose current value is at least minThreshold and nonzero,
     * then hands them to appendTopEntries with limit. A scope of EDGE or CORE restricts the result
     * to topology entries, AVG averages and SUM sums per data source; in any other case each data
     * source is still one key, but each contribution records its agent and group through addFrom.
     * dataSourceFilter is matched segment by segment against the definition's key layout.
     */
    public static List<Map<String,Object>> topMetrics(String agent, String metricName, int limit, double minThreshold, String scope, String dataSourceFilter) {
        // Capacity only; every early exit returns this empty list.
        ArrayList<Map<String,Object>> result = new ArrayList<>(limit);
        if(agent == null || metricName == null) return result;
        FlowRegistry definition = FlowRegistry.lookup(metricName);
        if(definition == null) return result;
        String[] filterSegments = null;
        if(dataSourceFilter != null) {
            // split treats the delimiter as a regular expression. A filter with more segments than
            // the definition has keys cannot match any data source, so the result is empty at
            // once; a filter that splits into no segments leaves filterSegments null and filters
            // nothing.
            String[] parts = dataSourceFilter.split(definition.delimiter);
            if(parts.length > definition.keys.length) return result;
            if(parts.length > 0) {
                filterSegments = parts;
            }
        }
        Merger merger = Merger.current();
        Map<String,FlowAggregate> samples = new HashMap<>();
        // EDGE-kind metrics live in one metric per definition rather than per agent, so they are
        // read once under definition.metric's lock and no agents are selected.
        if(MetricKind.EDGE == definition.kind()) {
            if(merger == null) return result;
            // The request passes when scope is null or EDGE and agent is ALL, TOPOLOGY or EDGE,
            // compared without regard to case; any other combination must name the core agent
            // identifier, otherwise the result is empty.
            if((scope != null && !EDGE_TYPE.equalsIgnoreCase(scope))
                    || (!"ALL".equalsIgnoreCase(agent) && !"TOPOLOGY".equalsIgnoreCase(agent) && !EDGE_TYPE.equalsIgnoreCase(agent))) {
                AgentId otherAgent = AgentId.parse(agent);
                if(otherAgent == null || !otherAgent.equals(FlowRegistry.CORE_KEY)) return result;
            }
            synchronized(definition.metric) {
                long now = nowMillis();
                for(Map.Entry<String,SeriesStats> entry : definition.metric.series.entrySet()) {
                    double value = entry.getValue().valueAt(now);
                    // Zero values are skipped even when minThreshold is zero or negative.
                    if(value < minThreshold || value == 0.0d) continue;
                    String dataSource = entry.getKey();
                    if(filterSegments != null && !matchesSegments(dataSource, filterSegments, definition.delimiter)) continue;
                    // Each series becomes its own aggregate, not averaged, with no agent or group.
                    samples.put(dataSource,
                        new FlowAggregate(definition, null, null, false, entry.getValue(), value, now));
                }
            }
            return appendTopEntries(result, samples, limit);
        }
        ScopeSpec spec = parseScopeSpec(agent);
        String scopeName = spec != null ? spec.name() : agent;
        // Example: scope null with agent "CORE" sets byCore, averaged and aggregateByDataSource;
        // scope "SUM" with agent "CORE" also sets byCore and therefore averaged, so CORE scoping
        // always averages. An explicit scope of EDGE or CORE sets its flag whatever the agent
        // string says.
        boolean byEdge = EDGE_TYPE.equalsIgnoreCase(scope) || (scope == null && EDGE_TYPE.equalsIgnoreCase(scopeName));
        boolean byCore = "CORE".equalsIgnoreCase(scope) || ((scope == null || "AVG".equalsIgnoreCase(scope) || "SUM".equalsIgnoreCase(scope)) && "CORE".equalsIgnoreCase(scopeName));
        boolean averaged = "AVG".equalsIgnoreCase(scope) || byCore;
        boolean aggregateByDataSource = averaged || "SUM".equalsIgnoreCase(scope) || byEdge;
        // Topology scoping needs a Merger, and agent-level metrics have no data-source topology,
        // so EDGE or CORE scoping of them yields nothing.
        if((byEdge || byCore) && merger == null) return result;
        if(MetricKind.AGENT == definition.kind() && (byEdge || byCore)) return result;
        Set<AgentAddress> includedAgents = selectAgents(agent, merger, spec);
        if(includedAgents.isEmpty()) return result;
        // Sizes for the pruning below: limit 3 gives windowFloor 5, windowSize 11 and maxEntries
        // 110; limit 50 gives 10, 21 and 500. The buffer is reused for every agent.
        int windowFloor = Math.min(10, Math.max(5, limit));
        int windowSize = windowFloor * 2 + 1;
        int maxEntries = Math.max(limit, windowSize) * 10;
        double[] buffer = new double[windowSize];
        for(AgentAddress address : includedAgents) {
            SnmpIfNameCache builder = agents.get(address);
            if(builder == null) continue;
            // Under EDGE or CORE scoping the agent itself must match the spec before any of its
            // entries are read.
            if((byEdge || byCore) && !merger.matchesAgentSpec(address, builder, spec)) continue;
            synchronized(builder) {
                long now = nowMillis();
                // Agent-level series are stored in flowStates, not in flowsByGroup.
                if(MetricKind.AGENT == definition.kind()) {
                    CounterMetric metric = builder.flowStates.get(metricName);
                    if(metric != null) {
                        for(Map.Entry<String,SeriesStats> entry : metric.series.entrySet()) {
                            SeriesStats stats = entry.getValue();
                            double value = stats.valueAt(now);
                            if(value < minThreshold || value == 0.0d) continue;
                            String dataSource = entry.getKey();
                            if(filterSegments != null && !matchesSegments(dataSource, filterSegments, definition.delimiter)) continue;
                            if(aggregateByDataSource) {
                                final double observed = value;
                                int size = samples.size();
                                // Comparing the sizes shows whether computeIfAbsent created the
                                // aggregate. If it did, the constructor has already counted this
                                // series, and calling add as well would count it twice; if the key
                                // already existed, add merges the series in.
                                FlowAggregate candidate = samples.computeIfAbsent(dataSource,
                                        key -> new FlowAggregate(definition, null, null, averaged, stats, observed, now));
                                if(samples.size() == size) {
                                    candidate.add(stats, false, observed, now);
                                }
                                continue;
                            }
                            final double observed = value;
                            int size = samples.size();
                            FlowAggregate candidate = samples.computeIfAbsent(dataSource,
                                    key -> new FlowAggregate(definition, address, FlowRegistry.ROOT_KEY, false, stats, observed, now));
                            if(samples.size() == size) {
                                candidate.addFrom(stats, address, FlowRegistry.ROOT_KEY, observed, now);
                            }
                        }
                    }
                    // agent-level metrics skip the pruning step below
                    continue;
                }
                Map<String,MetricValue> metricMap = builder.flowsByGroup.get(metricName);
                if(metricMap != null) {
                    for(Map.Entry<String,MetricValue> entry : metricMap.entrySet()) {
                        if(!(entry.getValue() instanceof CounterMetric counter)) continue;
                        // EDGE skips the entries that match the data-source spec and CORE skips
                        // those that do not, the same split as in getMetricSamples.
                        if((byEdge && merger.matchesDatasourceSpec(address, entry.getKey(), spec))
                                || (byCore && !merger.matchesDatasourceSpec(address, entry.getKey(), spec))) continue;
                        String direction;
                        // Direction is looked up only for EDGE, from the agent state at
                        // counter.index; outbound definitions use notificationSources and the
                        // others use pathStates, keyed by the group name. Any missing step leaves
                        // it null, which gives full weight below.
                        if(byEdge) {
                            AgentState flow = builder.agentStatesByIndex.get(counter.index);
                            if(flow != null) {
                                EsrPathState sampling = (definition.outbound ? flow.notificationSources : flow.pathStates).get(entry.getKey());
                                if(sampling != null) {
                                    direction = sampling.direction(now);
                                } else {
                                    direction = null;
                                }
                            } else {
                                direction = null;
                            }
                        } else {
                            direction = null;
                        }
                        for(Map.Entry<String,SeriesStats> seriesEntry : counter.series.entrySet()) {
                            SeriesStats stats = seriesEntry.getValue();
                            double value = stats.valueAt(now);
                            if(value < minThreshold || value == 0.0d) continue;
                            String dataSource = seriesEntry.getKey();
                            if(filterSegments != null && !matchesSegments(dataSource, filterSegments, definition.delimiter)) continue;
                            if(aggregateByDataSource) {
                                // An edge sample whose direction is exactly "bidirectional" counts half,
                                // the first contribution (the constructor's) as much as later ones.
                                final double observed = byEdge && "bidirectional".equals(direction) ? value / 2 : value;
                                int size = samples.size();
                                FlowAggregate candidate = samples.computeIfAbsent(dataSource,
                                        key -> new FlowAggregate(definition, null, null, averaged, stats, observed, now));
                                if(samples.size() == size) {
                                    candidate.add(stats, false, observed, now);
                                }
                                continue;
                            }
                            final double observed = value;
                            int size = samples.size();
                            // The key is the data source alone, so the same data source from
                            // different groups or agents collapses into one aggregate, and addFrom
                            // records which agent and group each contribution came from.
                            FlowAggregate candidate = samples.computeIfAbsent(dataSource,
                                    key -> new FlowAggregate(definition, address, entry.getKey(),
                                            false, stats, observed, now));
                            if(samples.size() == size) {
                                candidate.addFrom(stats, address, entry.getKey(), observed, now);
                            }
                        }
                    }
                }
            }
            // keep the map bounded: drop entries at or below a threshold taken from a small sample
            if(samples.size() > maxEntries) {
                Iterator<Map.Entry<String,FlowAggregate>> iterator = samples.entrySet().iterator();
                // samples holds more than maxEntries, which is at least ten times windowSize, so
                // the first windowSize entries always exist; they are whatever the HashMap
                // iterates first, not a random draw.
                for(int index = 0; index < windowSize; ++index) {
                    buffer[index] = iterator.next().getValue().getValue();
                }
                Arrays.sort(buffer);
                // Index windowFloor of the sorted window is its middle element (index 5 of 11), so
                // about half of the sampled values lie at or below the threshold.
                double threshold = buffer[windowFloor];
                Iterator<Map.Entry<String,FlowAggregate>> pruneIterator = samples.entrySet().iterator();
                while(pruneIterator.hasNext()) {
                    // Removal stops as soon as the map is down to limit entries, so exactly limit
                    // remain if it stops early and more remain otherwise; entries above the
                    // threshold are never removed here.
                    if(pruneIterator.next().getValue().getValue() <= threshold) {
                        pruneIterator.remove();
                        if(samples.size() <= limit) break;
                    }
                }
            }
        }
        // Both kinds of metric end in appendTopEntries, which fills result from the collected
        // aggregates, with limit passed along.
        return appendTopEntries(result, samples, limit);
    }

    /**
     * Returns the current value of one metric named "scope.name" for a single agent; for example
     * "a.b.c" splits into scope "a.b" and name "c". It returns null when any step is missing: an
     * argument, the separator, the definition, a parsable agent, the agent's cache, the metric or
     * the series.
     */
    public static Double getMetricValue(String agent, String metricName, String dataSource) {
        if(agent == null || metricName == null) return null;
        int separator = metricName.lastIndexOf(NAME_SEPARATOR);
        if(separator == -1) return null;
        String scope = metricName.substring(0, separator);
        String name = metricName.substring(separator + 1);
        FlowRegistry definition = FlowRegistry.lookup(name);
        if(definition == null) return null;
        AgentId address = AgentId.parse(agent);
        if(address == null) return null;
        // EDGE metrics can only be addressed as the core agent with the ROOT_KEY scope.
        if(MetricKind.EDGE == definition.kind()) {
            if(!address.equals(FlowRegistry.CORE_KEY) || !scope.equals(FlowRegistry.ROOT_KEY)) return null;
            synchronized(definition.metric) {
                // Without a data source the whole metric's value is returned; otherwise the value
                // of one series' stats.
                if(dataSource == null || dataSource.length() == 0) {
                    return definition.metric.valueAt(nowMillis());
                }
                SeriesStats stats = definition.metric.series.get(dataSource);
                if(stats == null) return null;
                CounterMetric.Stats sample = stats.stats();
                // A series may exist before it has stats, and that case also gives null.
                if(sample == null) return null;
                return sample.valueAt(nowMillis());
            }
        }
        SnmpIfNameCache builder = agents.get(address);
        if(builder == null) return null;
        synchronized(builder) {
            // AGENT metrics come from flowStates and need the ROOT_KEY scope; group metrics below
            // are found through getFlow with the scope.
            if(MetricKind.AGENT == definition.kind()) {
                if(!scope.equals(FlowRegistry.ROOT_KEY)) return null;
                CounterMetric metrics = builder.flowStates.get(name);
                if(metrics == null) return null;
                if(dataSource == null || dataSource.length() == 0) {
                    return metrics.valueAt(nowMillis());
                }
                SeriesStats stats = metrics.series.get(dataSource);
                if(stats == null) return null;
                CounterMetric.Stats sample = stats.stats();
                if(sample == null) return null;
                return sample.valueAt(nowMillis());
            }
            MetricValue m = builder.getFlow(scope, name);
            // Metrics that are not counters give null here.
            if(!(m instanceof CounterMetric metrics)) return null;
            if(dataSource == null || dataSource.length() == 0) {
                return metrics.valueAt(nowMillis());
            }
            SeriesStats stats = metrics.series.get(dataSource);
            if(stats == null) return null;
            CounterMetric.Stats sample = stats.stats();
            if(sample == null) return null;
            return sample.valueAt(nowMillis());
        }
    }

    /**
     * Works like getMetricValue but returns a map holding value, lastUpdate and, when available,
     * the recent values; a null dataSource reads the empty-key series instead of the whole-metric
     * value.
     */
    public static Map<String,Object> getMetricDetails(String agent, String metricName, String dataSource) {
        if(agent == null || metricName == null) return null;
        int separator = metricName.lastIndexOf(NAME_SEPARATOR);
        if(separator == -1) return null;
        String scope = metricName.substring(0, separator);
        String name = metricName.substring(separator + 1);
        FlowRegistry definition = FlowRegistry.lookup(name);
        if(definition == null) return null;
        AgentId address = AgentId.parse(agent);
        if(address == null) return null;
        if(MetricKind.EDGE == definition.kind()) {
            if(!address.equals(FlowRegistry.CORE_KEY) || !scope.equals(FlowRegistry.ROOT_KEY)) return null;
            synchronized(definition.metric) {
                String key = dataSource != null ? dataSource : "";
                SeriesStats stats = definition.metric.series.get(key);
                if(stats == null) return null;
                CounterMetric.Stats sample = stats.stats();
                if(sample == null) return null;
                Map<String,Object> details = new HashMap<>();
                long now = nowMillis();
                details.put("value", sample.valueAt(now));
                // lastUpdate is reported as now minus the sample's own lastUpdate(), a difference
                // on the nowMillis clock, not an absolute time.
                details.put("lastUpdate", now - sample.lastUpdate());
                // This EDGE branch converts the values into a List<Double>, while the AGENT and
                // group branches below put the raw double[] under "values".
                double[] values = stats.samples(now);
                if(values != null) {
                    List<Double> value = new ArrayList<>(values.length);
                    for(double v : values) {
                        value.add(v);
                    }
                    details.put("values", value);
                }
                return details;
            }
        }
        SnmpIfNameCache builder = agents.get(address);
        if(builder == null) return null;
        synchronized(builder) {
            if(MetricKind.AGENT == definition.kind()) {
                // The same scope rule as in getMetricValue: agent-level metrics need the ROOT_KEY
                // scope.
                if(!scope.equals(FlowRegistry.ROOT_KEY)) return null;
                CounterMetric metrics = builder.flowStates.get(name);
                if(metrics == null) return null;
                String key = dataSource != null ? dataSource : "";
                SeriesStats stats = metrics.series.get(key);
                if(stats == null) return null;
                CounterMetric.Stats sample = stats.stats();
                if(sample == null) return null;
                Map<String,Object> details = new HashMap<>();
                long now = nowMillis();
                details.put("value", sample.valueAt(now));
                details.put("lastUpdate", now - sample.lastUpdate());
                double[] values = stats.samples(now);
                if(values != null) {
                    details.put("values", values);
                }
                return details;
            }
            MetricValue m = builder.getFlow(scope, name);
            if(!(m instanceof CounterMetric metrics)) return null;
            String key = dataSource != null ? dataSource : "";
            SeriesStats stats = metrics.series.get(key);
            if(stats == null) return null;
            CounterMetric.Stats sample = stats.stats();
            if(sample == null) return null;
            Map<String,Object> details = new HashMap<>();
            long now = nowMillis();
            details.put("value", sample.valueAt(now));
            details.put("lastUpdate", now - sample.lastUpdate());
            double[] values = stats.samples(now);
            if(values != null) {
                details.put("values", values);
            }
            return details;
        }
    }

    /**
     * Reports flow-sampling, counter-polling and notification statistics for one data source of an
     * agent, gathered from the agent states in its cache; it returns null when no agent state
     * knows the data source.
     */
    public static Map<String,Object> getMetricSummary(String agent, String dataSource) {
        if(agent == null || dataSource == null) return null;
        AgentId address = AgentId.parse(agent);
        if(address == null) return null;
        SnmpIfNameCache builder = agents.get(address);
        if(builder == null) return null;
        synchronized(builder) {
            EsrPathState sampling = null;
            CounterSampler counter = null;
            EsrPathState destination = null;
            // Each of the three is taken from the first agent state, in map iteration order, that
            // has the data source, so the three may come from different agent states.
            for(AgentState flow : builder.agentStatesByIndex.values()) {
                if(sampling == null) {
                    sampling = flow.pathStates.get(dataSource);
                }
                if(counter == null) {
                    counter = flow.samplers.get(dataSource);
                }
                if(destination == null) {
                    destination = flow.notificationSources.get(dataSource);
                }
            }
            if(sampling != null || counter != null || destination != null) {
                long now = nowMillis();
                Map<String,Object> summary = new HashMap<>();
                if(sampling != null) {
                    summary.put("flowSamples", sampling.getSamples());
                    summary.put("flowSamplesLost", sampling.getSamplesLost());
                    summary.put("samplingRate", sampling.getIngressRate());
                    summary.put("dropProbability", sampling.getEgressSmoothed());
                    summary.put("effectiveSamplingRate", sampling.getRate());
                    summary.put("samplingDirection", sampling.direction(now));
                }
                if(counter != null) {
                    summary.put("counterSamples", counter.getSamples());
                    summary.put("counterSamplesLost", counter.getSamplesLost());
                    double intervalSeconds = counter.getPollingInterval();
                    // Intervals of zero or less are left out of the summary.
                    if(intervalSeconds > 0.0d) {
                        summary.put("effectivePollingInterval", intervalSeconds);
                    }
                }
                if(destination != null) {
                    summary.put("notificationSamples", destination.getSamples());
                    summary.put("notificationSamplesLost", destination.getSamplesLost());
                    summary.put("notificationDropProbability", destination.getEgressSmoothed());
                }
                return summary;
            }
            return null;
        }
    }

    /**
     * Tells whether the threshold named by the threshold argument, for the metric in "scope.name",
     * is suppressed now for dataSource, by passing the matching ThresholdSpec the counter source
     * that feeds the metric. Any missing step returns false, so false covers both "not suppressed"
     * and "nothing found".
     */
    public static boolean matchesFilter(String threshold, String agent, String metricName, String dataSource) {
        if(threshold == null || agent == null || metricName == null) return false;
        int separator = metricName.lastIndexOf(NAME_SEPARATOR);
        if(separator == -1) return false;
        String name = metricName.substring(0, separator);
        String metricName1 = metricName.substring(separator + 1);
        List<ThresholdSpec> filters = ThresholdSpec.forMetric(metricName1);
        if(filters == null || filters.isEmpty()) return false;
        ThresholdSpec match = null;
        // Only the first spec with that name is used.
        for(ThresholdSpec candidate : filters) {
            if(threshold.equals(candidate.name)) {
                match = candidate;
                break;
            }
        }
        if(match == null) return false;
        AgentId address = AgentId.parse(agent);
        if(address == null) return false;
        // Core-scoped EDGE metrics are checked against the definition's defaultSource without any
        // agent cache; a core address for a metric of another kind goes on to the cache lookup.
        if(address.equals(FlowRegistry.CORE_KEY) && name.equals(FlowRegistry.ROOT_KEY)) {
            FlowRegistry definition = FlowRegistry.lookup(metricName1);
            if(definition != null && MetricKind.EDGE == definition.kind()) {
                return match.isSuppressed(definition.defaultSource, dataSource, nowMillis());
            }
        }
        SnmpIfNameCache builder = agents.get(address);
        if(builder == null) return false;
        synchronized(builder) {
            MetricValue m = builder.getFlow(name, metricName1);
            if(m != null) {
                // The metric's index selects the agent state that owns its counter sources.
                AgentState flow = builder.agentStatesByIndex.get(m.index);
                if(flow != null) {
                    if(m instanceof CounterMetric) {
                        FlowRegistry definition = FlowRegistry.lookup(metricName1);
                        if(definition != null) {
                            // Counter metrics use the notification or path source for the scope,
                            // chosen by the definition's outbound flag, as in the direction lookup
                            // in topMetrics.
                            CounterSource sampler = definition.outbound ? flow.notificationSources.get(name)
                                    : flow.pathStates.get(name);
                            if(sampler != null) {
                                return match.isSuppressed(sampler, dataSource, nowMillis());
                            }
                        }
                    } else {
                        // Other metric types use the counter sampler registered for the scope.
                        CounterSource counter = flow.samplers.get(name);
                        if(counter != null) {
                            return match.isSuppressed(counter, dataSource, nowMillis());
                        }
                    }
                }
            } else if(name.equals(FlowRegistry.ROOT_KEY)) {
                FlowRegistry definition = FlowRegistry.lookup(metricName1);
                if(definition != null && MetricKind.AGENT == definition.kind()) {
                    return match.isSuppressed(builder.window, dataSource, nowMillis());
                }
            }
            return false;
        }
    }

}
