/*
 * Stores the decoded counter and gauge readings of one data source as metric objects in the agent
 * cache, and runs the threshold checks after each store. Each typed method looks up the metric
 * under (ds, name) and reuses it when its type or kind still fits; otherwise it replaces it. It
 * then feeds in the reading and calls ThresholdSpec.checkAll. For each sample, callers use restart
 * or touch, then the value methods for each record, then finish, which stamps the time that
 * isExpired reads.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.metrics.LongMetric;
import com.pelnotec.rt.metrics.MetricSeries;
import com.pelnotec.rt.metrics.MetricValue;
import com.pelnotec.rt.metrics.StringMetric;

/**
 * Polling state of one counter data source (a counter sampler of an agent, or an rtmetric data
 * source), and the one place its values are stored: every value goes into the agent's cache under
 * (data source, metric name), marked with the data source index. reset true (the source restarted
 * or its sequence broke) makes a counter forget its previous reading, so no rate spans the break.
 */
class CounterSampler extends CounterSource {

    private long lastPoll;
    /**
     * restart does not clear this, so the old interval is still reported until two samples have
     * arrived after the restart.
     */
    private double pollingInterval;

    CounterSampler(long now, int sequenceNo) {
        super(now, sequenceNo);
        lastPoll = now;
    }

    /**
     * The source restarted: the time since its last sample is no polling interval.
     */
    void restart() {
        lastPoll = -1;
    }

    /**
     * Another sample of a running source: the time since the previous one is the polling interval.
     */
    void touch(long now) {
        // A time that does not increase leaves the interval unchanged. Example: polls at 10000 and
        // 40000 ms give 30.0 s, while the first touch after a restart only records its time.
        if(lastPoll >= 0 && now > lastPoll) pollingInterval = (now - lastPoll) / 1000.0;
        lastPoll = now;
    }

    /**
     * Every record of a sample decoded.
     */
    void finish(long now) {
        setLastUpdate(now);
    }

    /**
     * Seconds between the last two samples; 0 until there are two.
     */
    double getPollingInterval() {
        return pollingInterval;
    }

    /**
     * A gauge: a String is kept as a string, an Integer or Long as an integer, any other number
     * as a floating-point gauge. null stores nothing.
     */
    void gauge(SnmpIfNameCache cache, AgentAddress agent, int dsIndex, String ds, String name, Object value, long now, boolean reset) {
        if(value == null) return;
        MetricValue v = cache.getFlow(ds, name);
        // A metric of another type under the same key, such as a series where a String now
        // arrives, is replaced by a new metric rather than converted.
        if(value instanceof String s) {
            if(v instanceof StringMetric m) m.set(now, s);
            else store(cache, dsIndex, ds, name, v = new StringMetric(now, s));
        } else if(value instanceof Integer || value instanceof Long) {
            // reset is ignored for string and integer gauges, since they hold only the latest
            // value.
            long l = ((Number) value).longValue();
            if(v instanceof LongMetric m) m.set(now, l);
            else store(cache, dsIndex, ds, name, v = new LongMetric(now, l));
        } else {
            // Any other number, such as a Double, becomes a GAUGE series, which a break resets
            // just as it resets the counters.
            MetricSeries m = series(cache, dsIndex, ds, name, MetricSeries.Kind.GAUGE, now, reset);
            m.set(now, ((Number) value).doubleValue());
            v = m;
        }
        check(cache, agent, ds, name, v, now);
    }

    /**
     * An unsigned 32-bit counter (an int reading is taken by its low 32 bits): its value is the
     * rate per second.
     */
    void counter(SnmpIfNameCache cache, AgentAddress agent, int dsIndex, String ds, String name, long value, long now, boolean reset) {
        MetricSeries m = series(cache, dsIndex, ds, name, MetricSeries.Kind.COUNTER32, now, reset);
        m.count(now, value);
        check(cache, agent, ds, name, m, now);
    }

    /**
     * A 64-bit counter: its value is the rate per second.
     */
    void counter64(SnmpIfNameCache cache, AgentAddress agent, int dsIndex, String ds, String name, long value, long now, boolean reset) {
        MetricSeries m = series(cache, dsIndex, ds, name, MetricSeries.Kind.COUNTER64, now, reset);
        m.count(now, value);
        check(cache, agent, ds, name, m, now);
    }

    /**
     * A time counter in milliseconds: its value is the percentage of the elapsed time it grew by.
     */
    void rateCounter(SnmpIfNameCache cache, AgentAddress agent, int dsIndex, String ds, String name, long value, long now, boolean reset) {
        MetricSeries m = series(cache, dsIndex, ds, name, MetricSeries.Kind.RATE, now, reset);
        m.count(now, value);
        check(cache, agent, ds, name, m, now);
    }

    /**
     * Growth of the counter part against the growth of the counter whole since the last sample,
     * in percent when percent is true, else as a plain quotient (e.g. milliseconds per read).
     */
    void ratio(SnmpIfNameCache cache, AgentAddress agent, int dsIndex, String ds, String name, long part, long whole, boolean percent, long now, boolean reset) {
        // Example: part grows by 50 and whole by 200. With percent true this gives 25; with
        // percent false the whole goes in times 100, so the result is 0.25.
        MetricSeries m = series(cache, dsIndex, ds, name, MetricSeries.Kind.RATIO, now, reset);
        // MetricSeries gives 100 * growth(part) / growth(whole); a whole scaled by 100 gives the quotient.
        m.ratio(now, part, percent ? whole : whole * 100);
        check(cache, agent, ds, name, m, now);
    }

    // thresholds set on this metric name
    private void check(SnmpIfNameCache cache, AgentAddress agent, String ds, String name, MetricValue v, long now) {
        // Passes this sampler as the holder of the threshold states and false with no flow key,
        // unlike the flow paths in FlowKeyStore, which pass true and a key.
        ThresholdSpec.checkAll(agent, cache, this, ds, name, v, now, false, null);
    }

    private static MetricSeries series(SnmpIfNameCache cache, int dsIndex, String ds, String name, MetricSeries.Kind kind, long now, boolean reset) {
        MetricValue v = cache.getFlow(ds, name);
        // A series is reused only when its kind matches, so a metric that changes from COUNTER32
        // to COUNTER64 gets a fresh series with no previous reading; reset applies only to a
        // reused series.
        if(v instanceof MetricSeries s && s.getKind() == kind) {
            if(reset) s.reset();
            return s;
        }
        MetricSeries s = new MetricSeries(now, kind);
        store(cache, dsIndex, ds, name, s);
        return s;
    }

    private static void store(SnmpIfNameCache cache, int dsIndex, String ds, String name, MetricValue v) {
        // Records which data source index wrote the value; FlowKeyStore compares this index to
        // notice when another sub-agent has taken over a data source.
        v.index = dsIndex;
        cache.putFlow(ds, name, v);
    }
}
