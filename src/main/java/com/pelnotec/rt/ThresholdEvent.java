/*
 * Carries one crossed-threshold event and delivers it to the scripts and to registered listeners.
 * The data is fixed at construction except for eventId, which fire takes from a process-wide
 * counter. The listener list is static and copy-on-write, so listeners can be added or removed
 * while an event is being delivered and that delivery still uses the list as it was when delivery
 * started.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A crossed threshold. fire() numbers the event and hands it to the scripts' event handlers
 * (JSScript.newEvent) and to every listener registered with addListener (e.g. the REST event
 * feed).
 */
public final class ThresholdEvent {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.spec");

    /**
     * Counts every fire in the process; the count is also the last event number handed out.
     */
    private static final AtomicLong generated = new AtomicLong();
    private static final List<Consumer<ThresholdEvent>> listeners = new CopyOnWriteArrayList<>();

    private final AgentAddress agent;
    private final String dataSource;
    private final String metric;
    private final double threshold;
    private final double value;
    private final long timestamp;
    private final String thresholdId;
    private final String flowKey;
    /**
     * Kept as passed, not copied; values() and toMap read this same array.
     */
    private final double[] values;
    /**
     * 0 until fire is called; each later call to fire assigns a new number.
     */
    private long eventId;

    /**
     * @param timestamp wall-clock time in ms
     * @param thresholdId name of the threshold
     * @param flowKey the flow key for a per-flow threshold, else null
     * @param values the flow's extra values, else null
     */
    public ThresholdEvent(AgentAddress agent, String dataSource, String metric, double threshold, double value,
            long timestamp, String thresholdId, String flowKey, double[] values) {
        this.agent = agent;
        this.dataSource = dataSource;
        this.metric = metric;
        this.threshold = threshold;
        this.value = value;
        this.timestamp = timestamp;
        this.thresholdId = thresholdId;
        this.flowKey = flowKey;
        this.values = values;
    }

    public static void addListener(Consumer<ThresholdEvent> listener) {
        listeners.add(listener);
    }

    public static void removeListener(Consumer<ThresholdEvent> listener) {
        listeners.remove(listener);
    }

    public static long getGeneratedCount() {
        return generated.get();
    }

    public void fire() {
        // The number is assigned before any handler runs, so scripts and listeners all see it.
        eventId = generated.incrementAndGet();
        // Runs before the listeners and is not caught here, so an exception it throws stops the
        // event before any listener gets it.
        JSScript.newEvent(this);
        for(Consumer<ThresholdEvent> listener : listeners) {
            try {
                listener.accept(this);
            } catch(RuntimeException ex) {
                // A failing listener is logged, and the remaining listeners are still called.
                LOG.log(Level.WARNING, "threshold event listener failed", ex);
            }
        }
    }

    /**
     * The event as the scripts see it, less eventID (a feed numbers its own entries).
     */
    public Map<String,Object> toMap() {
        // Insertion order is kept, so the keys come out in the order they are put here.
        Map<String,Object> map = new LinkedHashMap<>();
        map.put("agent", agent.toString());
        map.put("dataSource", dataSource);
        map.put("metric", metric);
        map.put("threshold", threshold);
        map.put("value", value);
        map.put("timestamp", timestamp);
        map.put("thresholdID", thresholdId);
        // flowKey and values appear only for per-flow thresholds; the other keys are always
        // present.
        if(flowKey != null) map.put("flowKey", flowKey);
        if(values != null) {
            List<Double> list = new ArrayList<>(values.length);
            for(double v : values) list.add(v);
            map.put("values", list);
        }
        return map;
    }

    public AgentAddress agent() { return agent; }
    public String dataSource() { return dataSource; }
    public String metric() { return metric; }
    public double threshold() { return threshold; }
    public double value() { return value; }
    public long timestamp() { return timestamp; }
    public String thresholdId() { return thresholdId; }
    public long eventId() { return eventId; }
    public String flowKey() { return flowKey; }
    public double[] values() { return values; }
}
