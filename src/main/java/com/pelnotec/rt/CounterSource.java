/*
 * Sorts the incoming sequence numbers of one sFlow source and keeps the running tallies, along
 * with a map of per-threshold states. checkSequence is called once per sample, after the
 * constructor has counted the first one. Its counters live in a State object that getState and
 * setState copy in and out, so one source can hand its history to another without sharing it.
 * Expiry depends on lastUpdate, which callers must advance themselves; expireThresholdStates reads
 * the clock on its own.
 */
package com.pelnotec.rt;

import java.util.HashMap;
import java.util.Map;

/**
 * Sequence state of one sFlow data source (a flow sampler's path, a drop path, a counter poller,
 * or the agent/edge window of flow thresholds): samples seen, lost, duplicated and out of order,
 * the time of the last update, and the threshold states kept for it. Used under the lock of the
 * agent's cache.
 */
class CounterSource {

    /**
     * The sequence counters, kept together so that a re-keyed path can take them over (getState /
     * setState).
     */
    static final class State {
        int lastSequenceNo;
        long samples;
        int samplesLost;
        int duplicateSamples;
        int outOfOrderSamples;
        int resets;

        State copy() {
            State s = new State();
            s.lastSequenceNo = lastSequenceNo;
            s.samples = samples;
            s.samplesLost = samplesLost;
            s.duplicateSamples = duplicateSamples;
            s.outOfOrderSamples = outOfOrderSamples;
            s.resets = resets;
            return s;
        }
    }

    /**
     * setState replaces this whole object; it is never shared, since copies are made in both
     * directions.
     */
    private State state = new State();
    private final long firstSeen;
    private long lastUpdate;
    private final Map<ThresholdSpec, ThresholdSpec.ThresholdState> thresholdStates = new HashMap<>();

    /**
     * The first sample (sequence number sequenceNo) is counted and accepted.
     */
    CounterSource(long firstSeen, int sequenceNo) {
        this.firstSeen = firstSeen;
        this.lastUpdate = firstSeen;
        state.lastSequenceNo = sequenceNo;
        state.samples = 1;
    }

    /**
     * Counts a sample and tells whether it is the next one in order: true for the successor, or
     * for a forward gap of at most SflowCounterDecoder.MAX_SEQNO_DELTA (the missing ones count as
     * lost). False for a repeated number (duplicate), for one up to MAX_OUT_OF_ORDER behind the
     * last (out of order), and for any other jump, which is taken as a restart of the source:
     * counting goes on from the new number.
     */
    boolean checkSequence(int sequenceNo) {
        // Every call counts, including duplicates, late samples and restarts, so samples can
        // exceed the number of accepted samples.
        state.samples++;
        // int subtraction wraps, so going from Integer.MAX_VALUE to Integer.MIN_VALUE gives delta
        // 1 and counts as in order. Example: last 10, next 13 gives delta 3, two lost, true.
        int delta = sequenceNo - state.lastSequenceNo;
        if(delta >= 1 && delta <= SflowCounterDecoder.MAX_SEQNO_DELTA) {
            state.samplesLost += delta - 1;
            state.lastSequenceNo = sequenceNo;
            return true;
        }
        if(delta == 0) {
            state.duplicateSamples++;
            return false;
        }
        if(delta < 0 && delta >= -SflowCounterDecoder.MAX_OUT_OF_ORDER) {
            state.outOfOrderSamples++;
            return false;
        }
        // No lost samples are charged across a restart; later samples are measured from the new
        // number.
        state.resets++;
        state.lastSequenceNo = sequenceNo;
        return false;
    }

    State getState() {
        return state.copy();
    }

    void setState(State state) {
        this.state = state.copy();
    }

    void setLastUpdate(long now) {
        lastUpdate = now;
    }

    long getLastUpdate() {
        return lastUpdate;
    }

    long getFirstSeen() {
        return firstSeen;
    }

    boolean isExpired(long now) {
        return (now - lastUpdate) > SflowCounterDecoder.STALE_AGE_MS;
    }

    long getSamples() {
        return state.samples;
    }

    int getSamplesLost() {
        return state.samplesLost;
    }

    int getDuplicateSamples() {
        return state.duplicateSamples;
    }

    int getOutOfOrderSamples() {
        return state.outOfOrderSamples;
    }

    int getResets() {
        return state.resets;
    }

    /**
     * Called once per sweep (SnmpIfNameCache.sweep): threshold states untouched for longer than
     * STALE_AGE_MS are dropped; no threshold timeout (at most 600 s) can still be running for them.
     */
    void expireThresholdStates() {
        long now = SflowCounterDecoder.nowMillis();
        // Ages each state by its own timestamp, not by lastUpdate, so a source that is still live
        // can lose its idle threshold states.
        thresholdStates.values().removeIf(s -> (now - s.getTimestamp()) > SflowCounterDecoder.STALE_AGE_MS);
    }

    ThresholdSpec.ThresholdState state(ThresholdSpec spec) {
        return thresholdStates.get(spec);
    }

    void putState(ThresholdSpec spec, ThresholdSpec.ThresholdState state) {
        thresholdStates.put(spec, state);
    }

    void removeState(ThresholdSpec spec) {
        thresholdStates.remove(spec);
    }
}
