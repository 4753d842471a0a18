/*
 * Keeps a process-wide registry of flow definitions by name, each parsed once from setFlow
 * arguments into key and value functions, an optional filter, collector addresses and a metric
 * kind. accepts, flowKey, valueOf and valuesOf read a sample without touching shared state,
 * turning it into a joined key string and amounts. When a definition isLogged, logSample sums
 * those amounts into active flows kept per agent, data source and key. Flows become FlowRecords
 * when activeTimeout is reached in logSample or when they go idle in expireFlows. emit then hands
 * the records on outside the lock. Replacing or removing a definition retires it: it is marked
 * removed, its sources are taken off the agents, and its active flows are drained without being
 * reported.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.keyfunction.KeyFunction;
import com.pelnotec.rt.metrics.CounterMetric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Flow definitions (setFlow): which samples a flow takes (filter, dropped), the keys its metric is
 * kept by, the value it sums, and what becomes of completed flows (log, collectors). Samples are
 * evaluated against every definition when FlowKeyStore.flush runs.
 */
public final class FlowRegistry {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.flow");

    /**
     * Where a definition's metric is kept: per data source of each agent, per agent, or once for
     * the edge of the whole topology. Chosen by aggMode ("edge", "agent", anything else per data
     * source).
     */
    public enum MetricKind {
        DATASOURCE,
        AGENT,
        EDGE;
    }

    /**
     * Smoothing time t when a definition sets none; also the default sampling interval of BGP
     * route sources.
     */
    public static final double DEFAULT_INTERVAL_SECONDS = 2.0;

    /**
     * Flow keys kept per metric when n is not set.
     */
    static final int DEFAULT_MAX_FLOWS = 100;

    /**
     * The agent address under which edge metrics are reported.
     */
    public static final AgentId CORE_KEY = AgentId.parse("0.0.0.0");

    /**
     * The data source under which agent and edge metrics are kept.
     */
    public static final String ROOT_KEY = "0";

    /**
     * Used when fs is null or empty. It joins key values in flowKey only; the keys list itself is
     * always split on commas.
     */
    static final String DEFAULT_DELIMITER = ",";

    /**
     * Default ports for collector specs that give none.
     */
    static final int SFLOW_PORT = Main.DEFAULT_SFLOW_PORT;
    static final int IPFIX_PORT = 4739;

    /**
     * Name to definition; the concurrent map lets add, remove and lookup run from any thread
     * without a shared lock.
     */
    private static final Map<String, FlowRegistry> flows = new ConcurrentHashMap<>();

    public final String name;
    /**
     * keys and keyFunctions are parallel arrays of the same length; a null function means the key
     * is read directly from the sample.
     */
    public final String[] keys;
    final KeyFunction[] keyFunctions;
    /**
     * Defaults to "frames" when setFlow gives no value.
     */
    public final String value;
    final KeyFunction valueFunction;
    /**
     * May be empty, in which case valuesOf returns null and active flows carry no extra sums.
     */
    public final String[] values;
    final KeyFunction[] valueFunctions;
    final FilterTokenizer filter;
    public final String delimiter;
    final boolean log;
    final boolean flowStart;
    /**
     * Seconds; null means a flow is only completed by idle expiry.
     */
    final Integer activeTimeout;
    /**
     * The dropped option: the definition takes discarded-packet samples only, whose path states are
     * the agent's notification sources.
     */
    final boolean dropped;
    final boolean timestamp;
    public final List<InetSocketAddress> ipfixCollectors;
    public final InetSocketAddress sflowCollector;
    final String aggMode;
    final MetricKind kind;
    /**
     * No setFlow option selects the egress side; flows are judged against the ingress path states.
     */
    final boolean outbound = false;
    /**
     * Holds the smoothing time t and the flow cap n, with defaults filled in by the constructor.
     */
    private final CounterMetric.Config config;

    /**
     * The global metric of an EDGE definition (null for the other kinds); lock it to read it.
     */
    final CounterMetric metric;
    /**
     * Threshold state of the global metric.
     */
    final CounterSource defaultSource;

    /**
     * Set once by retire and read without the lock by isEnabled and expireFlows.
     */
    private volatile boolean removed;
    /**
     * Zero until setLastSeen is first called, which isIdle reads as idle.
     */
    private volatile long lastSeen;
    /**
     * Time of the last expiry pass; guarded by this and used to throttle expireFlows to one pass a
     * second.
     */
    private long lastExpiry;

    /**
     * Flows being logged, by agent, data source and flow keys; guarded by this.
     */
    private final Map<String, ActiveFlow> active = new HashMap<>();

    /**
     * Running totals of one active flow. start and last are monotonic milliseconds, and value is
     * the sum of the scaled amounts.
     */
    private static final class ActiveFlow {
        final AgentAddress agent;
        final String dataSource;
        final String flowKeys;
        long start;
        long last;
        double value;
        final double[] values;

        ActiveFlow(AgentAddress agent, String dataSource, String flowKeys, long start, int valueCount) {
            this.agent = agent;
            this.dataSource = dataSource;
            this.flowKeys = flowKeys;
            this.start = start;
            this.last = start;
            // No array is allocated when the definition has no extra values; logSample and record
            // test for null.
            this.values = valueCount > 0 ? new double[valueCount] : null;
        }
    }

    private FlowRegistry(String name, String keys, String value, String values, String filter, Integer n, Double t,
            String fs, boolean log, boolean flowStart, Integer activeTimeout, boolean dropped, boolean timestamp,
            String[] ipfixCollectors, String sflowCollector, String aggMode) throws ParseException, UnknownHostException {
        this.name = name;
        // Keys are parsed first, so an invalid key raises ParseException before anything else is
        // built, and add turns that into false.
        this.keys = split(keys);
        this.keyFunctions = functions(this.keys);
        this.value = value != null ? value.trim() : "frames";
        // The value name is checked like a key, so an unknown value name also rejects the whole
        // definition.
        this.valueFunction = functions(new String[]{this.value})[0];
        this.values = split(values);
        this.valueFunctions = functions(this.values);
        this.filter = filter != null && !filter.isBlank() ? new FilterTokenizer(filter) : null;
        this.delimiter = fs != null && !fs.isEmpty() ? fs : DEFAULT_DELIMITER;
        this.log = log;
        this.flowStart = flowStart;
        this.activeTimeout = activeTimeout;
        this.dropped = dropped;
        this.timestamp = timestamp;
        List<InetSocketAddress> ipfix = new ArrayList<>();
        if(ipfixCollectors != null) {
            // Every collector is resolved here, so one unresolvable host or bad port fails the
            // definition.
            for(String collector : ipfixCollectors) ipfix.add(collector(collector, IPFIX_PORT));
        }
        this.ipfixCollectors = Collections.unmodifiableList(ipfix);
        this.sflowCollector = sflowCollector != null ? collector(sflowCollector, SFLOW_PORT) : null;
        this.aggMode = aggMode;
        // A null aggMode gives per-data-source metrics. Otherwise the match ignores case, and any
        // word other than edge, agent or datasource raises ParseException.
        if(aggMode == null) {
            kind = MetricKind.DATASOURCE;
        } else {
            switch(aggMode.toLowerCase()) {
                case "edge":
                    kind = MetricKind.EDGE;
                    break;
                case "agent":
                    kind = MetricKind.AGENT;
                    break;
                case "datasource":
                    kind = MetricKind.DATASOURCE;
                    break;
                default:
                    throw new ParseException("unknown aggMode " + aggMode, 0);
            }
        }
        // With neither option set, the config is 2.0 seconds and 100 flows.
        this.config = new CounterMetric.Config(t != null ? t : DEFAULT_INTERVAL_SECONDS, n != null ? n : DEFAULT_MAX_FLOWS);
        long now = SflowCounterDecoder.nowMillis();
        // Only EDGE definitions own a metric here; for the other kinds metric stays null.
        this.metric = kind == MetricKind.EDGE ? new CounterMetric(now, config, null) : null;
        this.defaultSource = new CounterSource(now, 0);
    }

    private static String[] split(String list) {
        // Null or blank gives an empty array, never null. String.split drops trailing empty parts,
        // so "ipsource, ipdestination," gives ["ipsource", "ipdestination"].
        if(list == null || list.isBlank()) return new String[0];
        String[] parts = list.split(",");
        for(int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    /**
     * The key function of each key, null for a plain key.
     */
    private static KeyFunction[] functions(String[] keys) throws ParseException {
        KeyFunction[] functions = new KeyFunction[keys.length];
        for(int i = 0; i < keys.length; i++) {
            // A null from forKey is accepted only when FilterKeys knows the name as a plain key;
            // otherwise ParseException names the key.
            functions[i] = KeyFunction.forKey(keys[i]);
            if(functions[i] == null && !FilterKeys.isKey(keys[i])) throw new ParseException("invalid key (" + keys[i] + ")", 0);
        }
        return functions;
    }

    /**
     * host, host:port or [ipv6]:port.
     */
    private static InetSocketAddress collector(String spec, int defaultPort) throws UnknownHostException {
        String host = spec.trim();
        int port = defaultPort;
        int colon = host.lastIndexOf(':');
        if(host.startsWith("[")) {
            int close = host.indexOf(']');
            if(close < 0) throw new UnknownHostException(spec);
            if(colon > close) port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(1, close);
        } else if(colon != -1 && colon == host.indexOf(':')) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        // getByName may perform a DNS lookup, so building a definition can block while the name
        // resolves.
        return new InetSocketAddress(InetAddress.getByName(host), port);
    }

    /**
     * Defines (or replaces) a flow; false when an argument is invalid.
     */
    public static boolean add(String name, String keys, String value, String values, String filter, Integer n, Double t,
            String fs, boolean log, boolean flowStart, Integer activeTimeout, boolean dropped, boolean timestamp,
            String[] ipfixCollectors, String sflowCollector, String aggMode) {
        // The name is checked before anything is parsed; an invalid name returns false without
        // logging.
        if(!MetricNameValidator.isValidName(name)) return false;
        FlowRegistry definition;
        try {
            definition = new FlowRegistry(name, keys, value, values, filter, n, t, fs, log, flowStart, activeTimeout,
                    dropped, timestamp, ipfixCollectors, sflowCollector, aggMode);
        } catch(ParseException | UnknownHostException | NumberFormatException e) {
            LOG.log(Level.WARNING, "flow {0}: {1}", new Object[]{name, e.getMessage()});
            return false;
        }
        // put swaps the definition in one step, so lookups see either the old or the new
        // definition, never neither.
        FlowRegistry previous = flows.put(name, definition);
        // The old definition's metrics may be kept by other keys, so they go with it.
        if(previous != null) previous.retire();
        return true;
    }

    public static boolean remove(String name) {
        // ConcurrentHashMap rejects null keys, so null is answered here instead of raising an
        // exception.
        if(name == null) return false;
        FlowRegistry definition = flows.remove(name);
        if(definition == null) return false;
        definition.retire();
        return true;
    }

    private void retire() {
        // removed must be set before the drain below, so expireFlows sees it and discards the
        // drained flows instead of emitting them.
        removed = true;
        SflowCounterDecoder.removeSourceFromAgents(name, this);
        // Long.MAX_VALUE skips the one-second throttle, and every flow counts as idle against it,
        // so all active flows are cleared.
        expireFlows(Long.MAX_VALUE);
    }

    public static FlowRegistry lookup(String name) {
        return flows.get(name);
    }

    /**
     * Returns the registry map itself, not a copy, so callers see later changes and any change
     * made through it alters the registry.
     */
    public static Map<String, FlowRegistry> entries() {
        return flows;
    }

    public MetricKind kind() {
        return kind;
    }

    public CounterMetric.Config getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return !removed;
    }

    /**
     * True while no sample has matched the definition within the stale age: there is nothing to
     * refresh.
     */
    public boolean isIdle() {
        // lastSeen is read once, so the zero test and the age test use the same value.
        long seen = lastSeen;
        return seen == 0 || SflowCounterDecoder.nowMillis() - seen > SflowCounterDecoder.STALE_AGE_MS;
    }

    public void setLastSeen(String name, long now) {
        lastSeen = now;
    }

    private Object evaluate(KeyFunction function, String key, FlowKeyStore sample) {
        // A key function, when present, takes precedence over a plain lookup of the key name.
        return function != null ? function.evaluate(sample) : sample.get(key);
    }

    /**
     * Whether the sample is one this definition takes.
     */
    boolean accepts(FlowKeyStore sample, boolean isDrop) {
        // dropped must equal isDrop exactly. A normal definition never sees discarded-packet
        // samples, and a dropped definition sees nothing else; a null filter accepts every sample
        // of the right kind.
        return dropped == isDrop && (filter == null || filter.evaluate(sample));
    }

    /**
     * The sample's key values joined by the separator, or null when one of them has no value.
     */
    String flowKey(FlowKeyStore sample) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < keys.length; i++) {
            Object v = evaluate(keyFunctions[i], keys[i], sample);
            if(v == null) return null;
            if(i > 0) sb.append(delimiter);
            sb.append(v);
        }
        return sb.toString();
    }

    Number valueOf(FlowKeyStore sample) {
        Object v = evaluate(valueFunction, value, sample);
        // Anything that is not a Number, including a missing value, gives null.
        return v instanceof Number ? (Number)v : null;
    }

    /**
     * The values of the sample, a missing or non-numeric one as 0; null when none are defined.
     */
    Number[] valuesOf(FlowKeyStore sample) {
        if(values.length == 0) return null;
        Number[] result = new Number[values.length];
        for(int i = 0; i < values.length; i++) {
            Object v = evaluate(valueFunctions[i], values[i], sample);
            // Missing values become 0 instead of dropping the whole array, so each index stays
            // aligned with values and with ActiveFlow.values.
            result[i] = v instanceof Number ? (Number)v : 0;
        }
        return result;
    }

    /**
     * Whether completed flows go anywhere: to the scripts and the flow feed (log) or to IPFIX
     * collectors.
     */
    boolean isLogged() {
        return log || !ipfixCollectors.isEmpty();
    }

    /**
     * Adds one sample (value and values already scaled by the sampling rate) to the flow it belongs
     * to. time is the monotonic clock (ms).
     */
    void logSample(AgentAddress agent, String dataSource, String flowKeys, double amount, Number[] extra, long time) {
        // Records are gathered under the lock and emitted after it is released, so listeners and
        // IPFIX export never run while holding this.
        List<FlowRecord> done = new ArrayList<>();
        synchronized(this) {
            String id = agent + " " + dataSource + " " + flowKeys;
            ActiveFlow flow = active.get(id);
            if(flow == null) {
                flow = new ActiveFlow(agent, dataSource, flowKeys, time, values.length);
                active.put(id, flow);
                // The start record carries this sample's amount and extra values, with start and
                // end both at time.
                if(flowStart) done.add(record(flow, time, amount, extra));
            }
            flow.last = time;
            flow.value += amount;
            if(flow.values != null) {
                // When values are defined, extra must have at least values.length entries;
                // valuesOf supplies exactly that many.
                for(int i = 0; i < flow.values.length; i++) flow.values[i] += extra[i].doubleValue();
            }
            // A long flow is reported every activeTimeout seconds and starts over.
            if(activeTimeout != null && time - flow.start >= 1000L * activeTimeout) {
                done.add(record(flow, time, flow.value, null));
                active.remove(id);
            }
        }
        emit(done);
    }

    /**
     * Completes the flows idle for longer than the smoothing time t. Called at most once a second
     * from the samples, and by the sweep.
     */
    void expireFlows(long now) {
        List<FlowRecord> done = new ArrayList<>();
        synchronized(this) {
            // Example: with lastExpiry 5000, a call at 5800 returns immediately; a call at 6000
            // runs.
            if(now != Long.MAX_VALUE && now - lastExpiry < 1000L) return;
            lastExpiry = now;
            // t of 2.0 seconds gives 2000 ms. A flow last seen at 10000 expires at now 12001 but
            // not at 12000.
            long idle = (long)(1000.0 * config.seconds());
            for(Iterator<ActiveFlow> it = active.values().iterator(); it.hasNext(); ) {
                ActiveFlow flow = it.next();
                if(now - flow.last > idle) {
                    // The end time of the record is the last sample's time, not the time of the
                    // expiry pass.
                    done.add(record(flow, flow.last, flow.value, null));
                    it.remove();
                }
            }
        }
        // A removed definition's flows are dropped, not reported.
        if(!removed) emit(done);
    }

    private FlowRecord record(ActiveFlow flow, long end, double amount, Number[] extra) {
        double[] vals = null;
        if(flow.values != null) {
            vals = new double[flow.values.length];
            // A non-null extra (the start record) takes that one sample's values; otherwise the
            // accumulated sums are copied so the record does not share the live array.
            for(int i = 0; i < vals.length; i++) vals[i] = extra != null ? extra[i].doubleValue() : flow.values[i];
        }
        // Monotonic times are converted to wall-clock time here, and each record draws a new flow
        // id.
        return new FlowRecord(name, flow.agent, flow.dataSource, amount, SflowCounterDecoder.toWallClock(flow.start),
                SflowCounterDecoder.toWallClock(end), FlowRecord.nextFlowId(), flow.flowKeys, vals);
    }

    /**
     * Hands records on: to the scripts and listeners when logged, and to the definition's IPFIX
     * collectors.
     */
    void emit(List<FlowRecord> records) {
        // log and IPFIX export are independent, so a definition can feed either one or both.
        if(records.isEmpty()) return;
        if(log) FlowRecord.emit(records);
        if(!ipfixCollectors.isEmpty()) SampleSender.exportFlows(this, records);
    }
}
