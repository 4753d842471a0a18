/*
 * Holds a whole-number reading that each set replaces; getValue returns it as a Long whatever the
 * time.
 */
package com.pelnotec.rt.metrics;

/**
 * An integer gauge, such as ifspeed.
 */
public class LongMetric extends MetricValue {

    private long value;

    public LongMetric(long now, long value) {
        super(now);
        this.value = value;
    }

    public void set(long now, long value) {
        this.value = value;
        // Refreshing lastUpdate keeps the value from being treated as stale.
        this.lastUpdate = now;
    }

    @Override
    public Object getValue(long now) {
        return value;
    }
}
