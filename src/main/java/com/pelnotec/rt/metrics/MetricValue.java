/*
 * Base of every value an agent reports. It holds the shared update time and data source index,
 * plus defaults for the optional keyed and attribute queries. Subclasses supply getValue, and
 * override the keyed methods, reset and expiry where they keep more state.
 */
package com.pelnotec.rt.metrics;

import com.pelnotec.rt.SflowCounterDecoder;
import java.util.Map;

/**
 * One value an agent reports for a data source and metric name: a counter rate or gauge
 * (MetricSeries), a long (LongMetric), a string (StringMetric) or a keyed flow metric
 * (CounterMetric). Values are read and written under the lock of the agent's cache.
 */
public abstract class MetricValue {

    /**
     * Time of the last update, in the clock of SflowCounterDecoder.nowMillis().
     */
    public long lastUpdate;

    /**
     * Index of the data source (the AgentState key in the agent's agentStatesByIndex) that supplies this
     * value; -1 when it has none.
     */
    public int index = -1;

    /**
     * lastUpdate starts at creation time, so a value that is never updated still expires.
     */
    protected MetricValue(long now) {
        this.lastUpdate = now;
    }

    /**
     * The value at now: a Number, a String, or null when there is none yet.
     */
    public abstract Object getValue(long now);

    /**
     * The value of one flow key; only keyed values have one.
     */
    public Double valueFor(long now, String key) {
        // Null tells callers the value is not keyed.
        return null;
    }

    /**
     * The extra values ("values") of one flow key; only keyed values have them.
     */
    public double[] samples(long now, String key) {
        return null;
    }

    /**
     * Attributes added to a query answer next to metricValue; none by default.
     */
    public Map<String,Object> getAttributes(long now) {
        return null;
    }

    /**
     * Forgets the state built from earlier readings, as when the reporting source restarted.
     */
    public void reset() {
    }

    public boolean isExpired(long now) {
        // A value becomes stale only once more than STALE_AGE_MS has passed; at exactly that age
        // it is still live.
        return (now - lastUpdate) > SflowCounterDecoder.STALE_AGE_MS;
    }

    /**
     * Difference between two readings of an unsigned 32-bit counter, correct across a wrap: for
     * example delta(5, 0xfffffffb) is 10. A counter that went back by more than half the range
     * (a reset) gives 0.
     */
    public static int delta(int current, int previous) {
        // The int subtraction overflows, which is what yields 10 in the example; a distance of
        // 2^31 or more comes out negative.
        int d = current - previous;
        return d < 0 ? 0 : d;
    }
}
