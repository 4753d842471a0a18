/*
 * Keeps, for one flow metric, an exponentially decaying rate per flow key, plus decaying sums of
 * each key's extra values. Updating with a key feeds a sample into that key's SeriesStats; a new
 * key is created first, and when the limit is full the smallest key is evicted. Updating with the
 * registry reloads the settings, trims the metric to the limit and drops keys that have been idle
 * too long. Decay is applied when a value is read, not by a timer. All Stats read the smoothing
 * time through the outer instance.
 */
package com.pelnotec.rt.metrics;

import com.pelnotec.rt.FlowRegistry;
import com.pelnotec.rt.Records.AgentAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A flow metric: one smoothed rate per flow key (the key values joined by the definition's
 * separator). Each sample adds its value scaled by the sampling rate; the rate decays
 * exponentially with the definition's smoothing time t, so a steady stream of R units per second
 * reads as R. At most n keys are kept; a new key beyond n displaces the smallest.
 */
public class CounterMetric extends MetricValue {

    /**
     * What a flow definition sets for its metric: smoothing time t in seconds (above zero) and
     * the number n of flow keys kept (zero or less keeps all).
     */
    public record Config(double seconds, int maxFlows) {}

    /**
     * Series are dropped once they have decayed this many smoothing times without an update
     * (e^-10, less than a 20000th of their value).
     */
    private static final double EXPIRY_SPANS = 10.0;

    /**
     * Keyed by the joined flow key, with a null key stored under the empty string. The map itself
     * is not synchronized.
     */
    public final Map<String,SeriesStats> series = new HashMap<>();

    /**
     * Smoothing time in ms. Every Stats of this metric reads it, so a change applies to all series
     * at their next add or read.
     */
    private double tauMillis;
    /**
     * Integer.MAX_VALUE stands for no limit.
     */
    private int maxFlows;

    public CounterMetric(long now, Config config, String spec) {
        super(now);
        configure(config);
    }

    private void configure(Config config) {
        // A missing config or non-positive seconds falls back to 1 s; seconds 2.5 gives 2500 ms.
        tauMillis = 1000.0 * (config != null && config.seconds() > 0 ? config.seconds() : 1.0);
        maxFlows = config != null && config.maxFlows() > 0 ? config.maxFlows() : Integer.MAX_VALUE;
    }

    /**
     * Adds one sample of flow key `key`: delta and values, each scaled by the sampling rate.
     */
    public void update(long now, String key, Number delta, Number[] values, double rate, String spec,
            FlowRegistry registry, String rtIndex, AgentAddress agent, String dataSource) {
        if(key == null) key = "";
        // A sampling rate of zero or less counts as 1. With rate 100, a delta of 3 adds 300.
        double scale = rate > 0 ? rate : 1.0;
        SeriesStats stats = series.get(key);
        if(stats == null) {
            // Eviction runs before the insert, so a new key never displaces itself.
            if(series.size() >= maxFlows) evictSmallest(now);
            // The number of extra values is fixed when the key is first seen. Later samples have
            // excess values ignored and missing ones counted as 0.
            stats = new SeriesStats(values != null ? values.length : 0);
            series.put(key, stats);
        }
        stats.add(now, delta != null ? delta.doubleValue() * scale : 0.0, values, scale);
        lastUpdate = now;
    }

    /**
     * Takes up the definition's current settings and drops the series that have decayed away.
     */
    public void update(FlowRegistry registry, String name, AgentAddress agent, String dataSource, long now) {
        // The settings may have changed since the last call; a lowered limit evicts the smallest
        // keys until it is met.
        configure(registry.getConfig());
        while(series.size() > maxFlows) evictSmallest(now);
        prune(now);
    }

    private void evictSmallest(long now) {
        String smallest = null;
        double min = Double.MAX_VALUE;
        for(Map.Entry<String,SeriesStats> e : series.entrySet()) {
            // Keys are compared at their value decayed to now, so an old burst can lose to a small
            // recent flow. On a tie, the first key in map iteration order is removed.
            double v = e.getValue().valueAt(now);
            if(smallest == null || v < min) {
                smallest = e.getKey();
                min = v;
            }
        }
        if(smallest != null) series.remove(smallest);
    }

    private void prune(long now) {
        for(Iterator<SeriesStats> it = series.values().iterator(); it.hasNext(); ) {
            // With t = 1 s, a key idle for more than 10000 ms is removed.
            if((now - it.next().stats.lastUpdate) > EXPIRY_SPANS * tauMillis) it.remove();
        }
    }

    /**
     * The whole metric: the sum over its flow keys.
     */
    public double valueAt(long now) {
        double sum = 0.0;
        for(SeriesStats s : series.values()) sum += s.valueAt(now);
        return sum;
    }

    @Override
    public Object getValue(long now) {
        // Returns null rather than 0 when no key holds data.
        return series.isEmpty() ? null : valueAt(now);
    }

    @Override
    public Double valueFor(long now, String key) {
        SeriesStats s = series.get(key);
        return s != null ? s.valueAt(now) : null;
    }

    @Override
    public double[] samples(long now, String key) {
        SeriesStats s = series.get(key);
        return s != null ? s.samples(now) : null;
    }

    @Override
    public void reset() {
        series.clear();
    }

    @Override
    public boolean isExpired(long now) {
        // Pruning runs first; expiry of the whole metric still goes by its own lastUpdate.
        prune(now);
        return super.isExpired(now);
    }

    /**
     * The smoothed value of one flow key and of its extra values.
     */
    public final class SeriesStats {
        final Stats stats = new Stats();
        final Stats[] values;

        SeriesStats(int count) {
            values = new Stats[count];
            for(int i = 0; i < count; i++) values[i] = new Stats();
        }

        /**
         * Each extra value is scaled like the main amount. A missing value adds 0, so that its
         * Stats still moves its update time along with the others.
         */
        void add(long now, double amount, Number[] extra, double scale) {
            stats.add(now, amount);
            for(int i = 0; i < values.length; i++) {
                Number n = extra != null && i < extra.length ? extra[i] : null;
                values[i].add(now, n != null ? n.doubleValue() * scale : 0.0);
            }
        }

        public double valueAt(long now) {
            return stats.valueAt(now);
        }

        public Stats stats() {
            return stats;
        }

        /**
         * The extra values at now, or null when the definition has none.
         */
        public double[] samples(long now) {
            if(values.length == 0) return null;
            double[] result = new double[values.length];
            for(int i = 0; i < values.length; i++) result[i] = values[i].valueAt(now);
            return result;
        }
    }

    /**
     * An exponentially decaying rate.
     */
    public final class Stats {
        private double value;
        private long lastUpdate;

        void add(long now, double amount) {
            // Decays the held value to now, then adds the amount divided by t in seconds; with t =
            // 2 s, an amount of 5 adds 2.5. Summed over time, a steady R per second settles at R.
            value = valueAt(now) + amount * 1000.0 / tauMillis;
            // An older timestamp adds its amount without moving lastUpdate back, so decay is still
            // measured from the newest time.
            if(now > lastUpdate) lastUpdate = now;
        }

        public double valueAt(long now) {
            long age = now - lastUpdate;
            // A read at or before lastUpdate returns the value undecayed. With t = 1 s, a value of
            // 10 read one second later gives about 3.68.
            return age <= 0 ? value : value * Math.exp(-age / tauMillis);
        }

        public long lastUpdate() {
            return lastUpdate;
        }
    }
}
