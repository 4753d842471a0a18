/*
 * Holds a text reading that each set replaces; getValue returns it unchanged whatever the time.
 */
package com.pelnotec.rt.metrics;

/**
 * A string value, such as host_name or ifname.
 */
public class StringMetric extends MetricValue {

    private String value;

    public StringMetric(long now, String value) {
        super(now);
        this.value = value;
    }

    public void set(long now, String value) {
        this.value = value;
        // Refreshing lastUpdate keeps the value from expiring.
        this.lastUpdate = now;
    }

    @Override
    public Object getValue(long now) {
        return value;
    }
}
