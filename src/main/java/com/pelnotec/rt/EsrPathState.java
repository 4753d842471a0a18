/*
 * Tracks counter readings for one path and keeps exponentially weighted averages of the per-sample
 * ingress and egress deltas. Each new sample goes through update(). reset() re-seeds the readings
 * and the ingress average but leaves the egress average alone, and copyFrom() carries the smoothed
 * values and state into another instance. recordFlow() passes getRate() into the flow's
 * CounterMetric and then runs the threshold checks. direction() classifies the path by comparing
 * the last-seen time of each direction with SflowCounterDecoder.STALE_AGE_MS.
 */
package com.pelnotec.rt;

import java.util.logging.Logger;

import com.pelnotec.rt.metrics.CounterMetric;
import com.pelnotec.rt.metrics.MetricValue;

/**
 * Rate state for one path: EWMA-smoothed ingress and egress counter deltas,
 * plus the time each direction was last seen.
 * getRate() returns max(ingressRate, ingressSmoothed).
 */
final class EsrPathState extends CounterSource {

    private static final Logger log = Logger.getLogger("com.pelnotec.rt.agent");

    /**
     * Weight given to each new delta, read from the sflow.esr.damping property with a default of
     * 0.02. RETAIN is its complement, so the two weights sum to 1. For example, with 0.02 a delta
     * of 100 on a smoothed value of 50 gives 0.98*50 + 0.02*100 = 51.
     */
    static final double DAMPING = Main.getDoubleProperty("sflow.esr.damping", 0.02, log);
    static final double RETAIN = 1.0 - DAMPING;

    private int prevIngress;    // last ingress counter reading (for delta tracking)
    private int ingressRate;    // current rate; a change resets ingressSmoothed
    private double egressSmoothed; // EWMA of egress deltas
    private double ingressSmoothed; // EWMA of ingress deltas
    private int prevEgress;     // last egress counter reading (for delta tracking)

    private long lastIngressTime;
    private long lastEgressTime;

    EsrPathState(long firstSeen, int rateSamples, int prevIngress, int inRate, int prevEgress) {
        super(firstSeen, rateSamples);
        this.prevIngress = prevIngress;
        this.ingressRate = inRate;
        this.prevEgress = prevEgress;
        this.egressSmoothed = 0;
        this.ingressSmoothed = inRate;
        this.lastIngressTime = 0;
        this.lastEgressTime = 0;
    }

    int getPrevEgress() { return prevEgress; }
    // the drops counter of the last sample: packets the agent dropped for lack of resources
    int getDrops() { return prevEgress; }
    double getEgressSmoothed() { return egressSmoothed; }
    int getPrevIngress() { return prevIngress; }
    int getIngressRate() { return ingressRate; }
    void setLastIngressTime(long t) { lastIngressTime = t; }
    void setLastEgressTime(long t) { lastEgressTime = t; }

    /**
     * Copies the state, both averages and the rate, but not the previous counter readings or the
     * last-seen times, so the target keeps its own delta baseline.
     */
    void copyFrom(EsrPathState src) {
        setState(src.getState());
        egressSmoothed = src.egressSmoothed;
        ingressRate = src.ingressRate;
        ingressSmoothed = src.ingressSmoothed;
    }

    String direction(long now) {
        // Both times start at 0 and are only changed through the setters, so a direction never
        // stamped counts as absent once now exceeds STALE_AGE_MS. If neither direction is recent,
        // the result is null.
        boolean hasIngress = (now - lastIngressTime) < SflowCounterDecoder.STALE_AGE_MS;
        boolean hasEgress  = (now - lastEgressTime)  < SflowCounterDecoder.STALE_AGE_MS;
        if (hasIngress && hasEgress) return "bidirectional";
        if (hasIngress) return "ingress";
        if (hasEgress) return "egress";
        return null;
    }

    void reset(int ingressValue, int inRate, int egressValue) {
        this.prevIngress = ingressValue;
        this.ingressRate = inRate;
        this.prevEgress = egressValue;
        this.ingressSmoothed = inRate;
    }

    void update(int ingressCounter, int inRate, int egressCounter) {
        // A changed inRate throws away the average and seeds it with the new rate, so no delta is
        // applied for this sample. prevIngress still advances below, so the next delta is measured
        // from this reading.
        if (this.ingressRate != inRate) {
            this.ingressSmoothed = inRate; // reset on rate change
            this.ingressRate = inRate;
        } else {
            int ingressDelta = MetricValue.delta(ingressCounter, prevIngress);
            ingressSmoothed = RETAIN * ingressSmoothed + DAMPING * ingressDelta;
        }
        int egressDelta = MetricValue.delta(egressCounter, prevEgress);
        egressSmoothed = RETAIN * egressSmoothed + DAMPING * egressDelta;
        // The previous readings must be replaced only after both deltas have been taken from them.
        prevIngress = ingressCounter;
        prevEgress = egressCounter;
    }

    double getRate() {
        return Math.max(ingressRate, ingressSmoothed);
    }

    void recordFlow(FlowKeyStore flowKeyStore, String dsName, String fields, Number delta, Number[] values, boolean sourceChanged,
            FlowRegistry flowRegistry, String rtIndex) {
        // Reuses the cached metric for this flow id and data source name. A missing entry, or one
        // that is not a CounterMetric, is replaced by a fresh CounterMetric and stored back into
        // the cache.
        MetricValue state = flowKeyStore.cache.getFlow(flowKeyStore.flowId, dsName);
        if (!(state instanceof CounterMetric)) {
            state = new CounterMetric(flowKeyStore.time, flowRegistry.getConfig(), flowKeyStore.path);
            flowKeyStore.cache.putFlow(flowKeyStore.flowId, dsName, state);
        }
        // A changed source resets the metric so that totals from the old source are not mixed into
        // the new ones.
        if (sourceChanged) state.reset();
        ((CounterMetric) state).update(flowKeyStore.time, fields, delta, values, getRate(),
              flowKeyStore.path, flowRegistry, rtIndex, flowKeyStore.agent, flowKeyStore.flowId);
        // Thresholds are checked after the update so that they see this sample's values.
        ThresholdSpec.checkAll(flowKeyStore.agent, flowKeyStore.cache, this, flowKeyStore.flowId, dsName, state, flowKeyStore.time, true, fields);
    }
}
