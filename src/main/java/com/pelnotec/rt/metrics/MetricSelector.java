/*
 * Folds the values of one queried metric from many agents and data sources into a single answer
 * entry. The caller makes one selector per query name, calls apply for each matching MetricValue,
 * then calls writeTo once. The selector keeps running totals, so each query needs new instances.
 */
package com.pelnotec.rt.metrics;

import com.pelnotec.rt.Records.AgentAddress;
import java.util.Map;

/**
 * One name of a metric query ("[aggregation:][dataSource.]metric"): it is applied to every
 * matching value across the selected agents and writes the aggregate into the answer entry.
 * Numbers aggregate by max, min, sum or avg; strings (such as host_name) take part in max and
 * min only, compared as strings.
 */
public final class MetricSelector {

    public enum Aggregation { MAX, MIN, SUM, AVG }

    public static final Aggregation DEFAULT_AGGREGATION = Aggregation.MAX;

    public final String group;
    public final String name;
    private final Aggregation aggregation;

    /**
     * Held value for max and min. For sum and avg, the agent and source fields keep the first
     * value taken.
     */
    private Object best;
    private AgentAddress agent;
    private String dataSource;
    private double sum;
    private int count;
    /**
     * For max and min, the update time of the chosen value; for sum and avg, that of the newest
     * value.
     */
    private long lastUpdate;

    public MetricSelector(String group, String name, Aggregation aggregation) {
        this.group = group;
        this.name = name;
        this.aggregation = aggregation;
    }

    /**
     * "max", "min", "sum" or "avg" in any case; null for anything else.
     */
    public static Aggregation parseAggregation(String text) {
        if(text == null) return null;
        for(Aggregation a : Aggregation.values()) {
            if(a.name().equalsIgnoreCase(text)) return a;
        }
        return null;
    }

    public void apply(AgentAddress address, String source, MetricValue metric, long now) {
        Object v = metric.getValue(now);
        // Metrics with no value yet are skipped and not counted.
        if(v == null) return;
        switch(aggregation) {
            case SUM:
            case AVG:
                // Non-numeric values are ignored by sum and avg and leave metricN unchanged.
                if(!(v instanceof Number number)) return;
                sum += number.doubleValue();
                count++;
                // For example, values updated at 100 and then at 50 leave lastUpdate at 100.
                if(count == 1 || metric.lastUpdate > lastUpdate) lastUpdate = metric.lastUpdate;
                if(count == 1) {
                    agent = address;
                    dataSource = source;
                }
                return;
            default:
                // For max and min, every value counts toward metricN, even one that does not win.
                count++;
                // Only a strictly better value replaces the held one, so on a tie the first value
                // applied keeps its agent and source.
                if(best == null || better(v, best)) {
                    best = v;
                    agent = address;
                    dataSource = source;
                    lastUpdate = metric.lastUpdate;
                }
        }
    }

    private boolean better(Object v, Object held) {
        int c;
        // Numbers compare by double value, so Integer 5 and Long 5 tie.
        if(v instanceof Number a && held instanceof Number b) c = Double.compare(a.doubleValue(), b.doubleValue());
        else if(v instanceof Number) c = 1;          // numbers win over strings
        else if(held instanceof Number) c = -1;
        else c = v.toString().compareTo(held.toString());
        // The comparison flips for min, so there a string beats a number.
        return aggregation == Aggregation.MIN ? c < 0 : c > 0;
    }

    /**
     * Writes metricValue, metricN (how many values were taken), lastUpdate (age of the chosen
     * value, or of the newest for sum and avg) and, where one value was chosen or only one taken,
     * its agent and dataSource. Nothing is written when no value was found.
     */
    public void writeTo(Map<String,Object> entry, long now) {
        if(count == 0) return;
        switch(aggregation) {
            case SUM: entry.put("metricValue", sum); break;
            // count is at least 1 here, because of the check at the top.
            case AVG: entry.put("metricValue", sum / count); break;
            default: entry.put("metricValue", best);
        }
        entry.put("metricN", count);
        // Written as an age: now 5000 and lastUpdate 4200 give 800.
        entry.put("lastUpdate", now - lastUpdate);
        if(count == 1 || aggregation == Aggregation.MAX || aggregation == Aggregation.MIN) {
            entry.put("agent", agent.toString());
            entry.put("dataSource", dataSource);
        }
    }
}
