/*
 * Immutable result of one completed flow, handed on in batches. emit first passes the whole list
 * to the scripts, then gives each record to every listener in turn. Flow ids and the generated
 * count come from one static counter, and toMap fixes the field order the feed shows.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A completed flow of a logged flow definition: its keys (joined with the definition's
 * separator), the agent and data source that saw it, its scaled value and values, and its start and
 * end (wall clock, ms). Emitted records go to the scripts' flow handlers and to every listener
 * (the REST flow feed).
 */
public record FlowRecord(String name, AgentAddress agent, String dataSource, double value, long start, long end,
        long flowId, String flowKeys, double[] values) {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.flow");

    private static final AtomicLong generated = new AtomicLong();

    /**
     * Copy-on-write, so a listener may be added while emit is iterating; each addition copies the
     * list.
     */
    private static final List<Consumer<FlowRecord>> listeners = new CopyOnWriteArrayList<>();

    /**
     * The next flow id; ids count the records generated since start.
     */
    static long nextFlowId() {
        return generated.incrementAndGet();
    }

    public static long getGeneratedCount() {
        return generated.get();
    }

    /**
     * The listener receives every emitted record, on the emitting thread; it must not block.
     */
    public static void addListener(Consumer<FlowRecord> listener) {
        listeners.add(listener);
    }

    /**
     * The record as the flow feed shows it.
     */
    public Map<String,Object> toMap() {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put("flowID", flowId);
        map.put("name", name);
        map.put("agent", agent.toString());
        map.put("dataSource", dataSource);
        map.put("flowKeys", flowKeys);
        map.put("value", value);
        // values is left out when null and put in as the array itself otherwise.
        if(values != null) map.put("values", values);
        map.put("start", start);
        map.put("end", end);
        return map;
    }

    static void emit(List<FlowRecord> records) {
        // An empty batch reaches neither the scripts nor the listeners.
        if(records.isEmpty()) return;
        JSScript.newFlows(records);
        for(Consumer<FlowRecord> listener : listeners) {
            for(FlowRecord record : records) {
                // An exception from a listener is logged for that record and stops no other record
                // or listener; exceptions from the scripts are not caught here.
                try {
                    listener.accept(record);
                } catch(RuntimeException e) {
                    LOG.log(Level.WARNING, "flow listener failed: {0}", e.toString());
                }
            }
        }
    }
}
