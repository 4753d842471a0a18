/*
 * Collects the fields that a decoder extracts from one sample, then in flush turns them into
 * metric updates, collector forwarding, flow logs and queued timestamp records. A new store is
 * made for each sample, filled with put or set, optionally given a timestamp, and flushed once.
 * FlowRegistry definitions read it back through the KeyContext methods. Depending on the
 * definition's kind, metrics go to the path state, to the agent's flowStates or to one shared edge
 * metric. The key last-seen times, the timestamp queue and its thread are static, so all agents
 * share them.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.bgp.BgpServer;
import com.pelnotec.rt.metrics.CounterMetric;
import com.pelnotec.rt.metrics.MetricValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The keys and values decoded from one sample (flow, discarded packet or rtflow). When the sample
 * is complete, flush() evaluates every flow definition on it and updates the flows' metrics.
 * Callers hold the agent's lock.
 */
public final class FlowKeyStore implements KeyContext {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.flow");

    /**
     * When each key was last seen in a sample (monotonic ms).
     */
    private static final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

    /**
     * Shared by every store across all threads, so sequence numbers are unique and rise in
     * creation order, even across agents.
     */
    private static final AtomicLong sequences = new AtomicLong();

    /**
     * Samples of timestamp flows wait here, each as its own flow record, for the thread that hands
     * them on; when it is full they are dropped and counted.
     */
    static final int QUEUE_SIZE = 10000;
    /**
     * Bounded at QUEUE_SIZE; queueTimestamped uses offer, so a full queue drops the record instead
     * of blocking the decoding thread.
     */
    private static final BlockingQueue<Object[]> timestampQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private static final LongAdder queueDrops = new LongAdder();
    /**
     * Started by the first timestamped record under the class lock in startTimestampThread, and
     * never replaced once set.
     */
    private static Thread timestampThread;

    final long time;
    final AgentAddress agent;
    final SnmpIfNameCache cache;
    final int sourceIndex;
    final AgentState state;
    final boolean isDrop;
    final EsrPathState esr;
    /**
     * The sample's path as the decoder names it.
     */
    final String path;
    /**
     * The data source the sample's flows are kept under.
     */
    final String flowId;
    private final long sequence;
    /**
     * One value per key, so a key set twice keeps the last value.
     */
    private final Map<String, Object> fields = new HashMap<>();
    /**
     * The sample's own timestamp (ns since the epoch) when it carries one, else 0.
     */
    private long timestampNanos;

    /**
     * Input and output interface of the flushed sample, for the tenant collectors.
     */
    Object source;
    Object destination;

    FlowKeyStore(long time, AgentAddress agent, SnmpIfNameCache cache, int sourceIndex, AgentState state,
            boolean isDrop, EsrPathState esr, String path) {
        this.time = time;
        this.agent = agent;
        this.cache = cache;
        this.sourceIndex = sourceIndex;
        this.state = state;
        this.isDrop = isDrop;
        this.esr = esr;
        this.path = path;
        // Samples with no path fall back to FlowRegistry.ROOT_KEY.
        this.flowId = path != null ? path : FlowRegistry.ROOT_KEY;
        this.sequence = sequences.incrementAndGet();
    }

    /**
     * The key of the index-th header of a kind: "ipttl" for the first, "ipttl.1" for the second.
     */
    static String keyName(String key, int index) {
        return index == 0 ? key : key + "." + index;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    void set(String key, Object value, int index) {
        fields.put(keyName(key, index), value);
    }

    /**
     * The sample's timestamp record.
     */
    void setTimestampNanos(long nanos) {
        timestampNanos = nanos;
    }

    public Object get(String key) {
        return fields.get(key);
    }

    @Override
    public AgentAddress getAgent() {
        return agent;
    }

    public long getTime() {
        return time;
    }

    /**
     * Numbers the samples in the order they were decoded.
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * A sample from a port sampled in both directions is seen twice, so it counts half.
     */
    public boolean isHalved() {
        // The direction is asked for at the sample's time; any other direction, or a sample with
        // no path state, keeps its full weight.
        return esr != null && "bidirectional".equals(esr.direction(time));
    }

    /**
     * Whether the sample lies in the topology scope: scope is TOPOLOGY, EDGE or CORE (optionally
     * followed by :tag:values, parsed into rule); EDGE takes the ports off the topology links,
     * CORE the ports on them.
     */
    public boolean matchesRule(String scope, ScopeSpec rule) {
        Merger merger = Merger.current();
        // With no current Merger, nothing is in scope whatever the scope says; the agent check
        // comes before the EDGE and CORE split.
        if(merger == null || !merger.matchesAgentSpec(agent, cache, rule)) return false;
        // A parsed rule overrides the scope string, and any name other than EDGE or CORE, such as
        // TOPOLOGY, accepts every sample of a matching agent.
        String type = rule != null ? rule.name() : scope;
        if("EDGE".equalsIgnoreCase(type)) return !merger.matchesDatasourceSpec(agent, flowId, rule);
        if("CORE".equalsIgnoreCase(type)) return merger.matchesDatasourceSpec(agent, flowId, rule);
        return true;
    }

    @Override
    public Object lookup(String agent, String value) {
        AgentId address = AgentId.parse(agent);
        // Agent text that does not parse yields null rather than an error.
        return address != null ? SflowCounterDecoder.getAgentValue(address, value) : null;
    }

    @Override
    public Object getObject(String key) {
        return fields.get(key);
    }

    @Override
    public String getString(String key) {
        Object value = fields.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * The sample is complete: BGP adds its route keys and the host of its IP source is learned,
     * then every enabled flow definition that takes the sample updates its metric (and thresholds),
     * sends the sample to its sFlow collector and logs the flow; then the tenant collectors get
     * the sample.
     */
    void flush() {
        // ip6source is checked first, so a sample carrying both address families is routed and
        // learned as IPv6 only.
        if(fields.get("ip6source") != null) {
            BgpServer.updateFlowMetrics(this, "ip6");
            HostLocator.learnHostIp(this, "ip6");
        } else if(fields.get("ipsource") != null) {
            BgpServer.updateFlowMetrics(this, "ip");
            HostLocator.learnHostIp(this, "ip");
        }
        // Every field name, even one that no definition uses, is recorded with the sample's time
        // for the keys listing.
        for(String key : fields.keySet()) lastSeen.put(key, time);

        // The path's sampling rate scales the logged and timestamped values; samples with no path
        // count at rate 1.
        double rate = esr != null ? esr.getRate() : 1.0;
        for(Map.Entry<String, FlowRegistry> entry : FlowRegistry.entries().entrySet()) {
            String name = entry.getKey();
            FlowRegistry definition = entry.getValue();
            // A null key or a null value also skips the definition, so setLastSeen marks only the
            // definitions that produced a flow.
            if(!definition.isEnabled() || !definition.accepts(this, isDrop)) continue;
            String key = definition.flowKey(this);
            if(key == null) continue;
            Number delta = definition.valueOf(this);
            if(delta == null) continue;
            Number[] values = definition.valuesOf(this);
            definition.setLastSeen(name, time);
            update(name, definition, key, delta, values, rate);
            // The definition's sFlow collector gets the matching samples themselves.
            if(definition.sflowCollector != null) SampleSender.sendFlow(definition.sflowCollector, this);
            if(definition.timestamp) {
                queueTimestamped(definition, key, delta, values, rate);
            } else if(definition.isLogged()) {
                // A rate that is not positive counts as 1. Example: value 1500 at rate 256 is
                // logged as 384000.0.
                double scale = rate > 0 ? rate : 1.0;
                Number[] scaled = null;
                if(values != null) {
                    scaled = new Number[values.length];
                    for(int i = 0; i < values.length; i++) scaled[i] = values[i].doubleValue() * scale;
                }
                definition.logSample(agent, flowId, key, delta.doubleValue() * scale, scaled, time);
                // expireFlows also runs as logged samples arrive, not only in the periodic expire.
                definition.expireFlows(time);
            }
        }

        // Raw field values, null when the decoder wrote no interface index; they are set just
        // before CollectorFilters reads them.
        source = fields.get("inputifindex");
        destination = fields.get("outputifindex");
        CollectorFilters.filterFlow(this);
    }

    private void update(String name, FlowRegistry definition, String key, Number delta, Number[] values, double rate) {
        String rtIndex = Integer.toString(sourceIndex);
        switch(definition.kind()) {
            case DATASOURCE: {
                // DATASOURCE flows need a path state, so samples with no path are not counted for
                // them.
                if(esr == null) return;
                MetricValue previous = cache.getFlow(flowId, name);
                // The data source reported by another sub-agent than before starts afresh.
                boolean sourceChanged = previous != null && previous.index != sourceIndex;
                esr.recordFlow(this, name, key, delta, values, sourceChanged, definition, rtIndex);
                // Read again after recordFlow, which may have stored a new metric, so the index
                // lands on the current one.
                MetricValue current = cache.getFlow(flowId, name);
                if(current != null) current.index = sourceIndex;
                break;
            }
            case AGENT: {
                CounterMetric metric = cache.flowStates.get(name);
                // Created on first use with the definition's config and the current path, then
                // kept in the cache's flowStates under the flow name.
                if(metric == null) {
                    metric = new CounterMetric(time, definition.getConfig(), path);
                    cache.flowStates.put(name, metric);
                }
                metric.update(time, key, delta, values, rate, path, definition, rtIndex, agent, FlowRegistry.ROOT_KEY);
                // Checked against the cache's window under ROOT_KEY, so agent flows share one
                // threshold state per agent and spec.
                ThresholdSpec.checkAll(agent, cache, cache.window, FlowRegistry.ROOT_KEY, name, metric, time, true, key);
                break;
            }
            case EDGE: {
                // The edge: ports that are not on a topology link.
                Merger merger = Merger.current();
                // Samples on linked ports, and all samples when there is no Merger, never reach
                // the edge metric.
                if(merger == null || merger.interfaceLinked(agent, flowId)) return;
                // The edge metric is one object that every agent updates, so it is locked here in
                // addition to the agent lock.
                synchronized(definition.metric) {
                    definition.metric.update(time, key, delta, values, rate, path, definition, rtIndex, agent, FlowRegistry.ROOT_KEY);
                    // Edge thresholds use CORE_KEY as the agent and the definition's default
                    // source, not the sampling agent.
                    ThresholdSpec.checkAll(FlowRegistry.CORE_KEY, cache, definition.defaultSource, FlowRegistry.ROOT_KEY, name,
                            definition.metric, time, true, key);
                }
                break;
            }
        }
    }

    private void queueTimestamped(FlowRegistry definition, String key, Number delta, Number[] values, double rate) {
        double scale = rate > 0 ? rate : 1.0;
        double[] vals = null;
        if(values != null) {
            vals = new double[values.length];
            for(int i = 0; i < vals.length; i++) vals[i] = values[i].doubleValue() * scale;
        }
        // A sample timestamp in ns is cut to ms, and start and end get the same instant; without
        // one, the monotonic time is converted to wall clock. Example: 5000000123 ns becomes 5000
        // ms.
        long when = timestampNanos != 0 ? timestampNanos / 1000000L : SflowCounterDecoder.toWallClock(time);
        FlowRecord record = new FlowRecord(definition.name, agent, flowId, delta.doubleValue() * scale, when, when,
                FlowRecord.nextFlowId(), key, vals);
        startTimestampThread();
        // The thread is started before the offer, so a queued record always has a consumer.
        if(!timestampQueue.offer(new Object[]{definition, record})) queueDrops.increment();
    }

    private static synchronized void startTimestampThread() {
        if(timestampThread != null) return;
        // Emits each record as a list of one, in queue order; a failing emit is logged and the
        // loop goes on, and only an interrupt ends it.
        timestampThread = new Thread(() -> {
            while(true) {
                try {
                    Object[] item = timestampQueue.take();
                    ((FlowRegistry)item[0]).emit(List.of((FlowRecord)item[1]));
                } catch(InterruptedException e) {
                    return;
                } catch(RuntimeException e) {
                    LOG.log(Level.WARNING, "timestamp flow: {0}", e.toString());
                }
            }
        }, "flow-timestamps");
        // Daemon, so it does not keep the JVM running at shutdown.
        timestampThread.setDaemon(true);
        timestampThread.start();
    }

    /**
     * Whether timestamp flows are defined, so samples pass the timestamp queue.
     */
    static boolean isEnabled() {
        // Scans every definition on each call; a single one with timestamp set is enough.
        for(FlowRegistry definition : FlowRegistry.entries().values()) {
            if(definition.timestamp) return true;
        }
        return false;
    }

    static long getQueueDrops() {
        return queueDrops.sum();
    }

    /**
     * The keys seen in samples, each with the time since it was last seen (ms).
     */
    static Map<String, Long> keys() {
        Map<String, Long> result = new HashMap<>();
        long now = SflowCounterDecoder.nowMillis();
        for(Map.Entry<String, Long> entry : lastSeen.entrySet()) {
            // Clamped at 0, so a key stamped by a slightly later clock reading never shows a
            // negative age.
            result.put(entry.getKey(), Math.max(now - entry.getValue(), 0));
        }
        return result;
    }

    /**
     * Forgets keys not seen within the stale age and completes the idle logged flows.
     */
    static void expire(long now) {
        // Ages keys against the caller's now, unlike keys(), which reads the clock itself.
        lastSeen.values().removeIf(seen -> now - seen > SflowCounterDecoder.STALE_AGE_MS);
        for(FlowRegistry definition : FlowRegistry.entries().values()) {
            definition.expireFlows(now);
        }
    }
}
