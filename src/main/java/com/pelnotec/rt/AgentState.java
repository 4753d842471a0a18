/*
 * Tracks the datagram stream of one sub-agent and owns the per-data-source maps that the decoders
 * fill. Each datagram first goes to isCurrent, which hands the sequence check to an internal
 * CounterSource. Accepted datagrams then update the uptime, source address and agent bytes through
 * the setters. refresh prunes each map by the entries' own expiry, while isExpired judges the
 * whole agent by lastUpdate. No method here synchronizes, so callers hold the cache lock.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * State of one datagram source of an agent (one sub-agent index): datagram sequence numbers,
 * the agent's uptime and the address the datagrams come from, and the data sources it reports:
 * flow sampler paths, discarded-packet (notification) paths, counter samplers, rtmetric and rtflow
 * data sources. Kept in SnmpIfNameCache.agentStatesByIndex and used under the lock of that cache.
 */
final class AgentState {

    /** flow sample paths ("type:index") */
    final Map<String, EsrPathState> pathStates = new HashMap<>();
    /** discarded-packet sample paths ("source:destination") */
    final Map<String, EsrPathState> notificationSources = new HashMap<>();
    /** rtflow data sources */
    final Map<String, EsrPathState> rtFlowsByName = new HashMap<>();
    /** counter samplers, by data source */
    final Map<String, CounterSampler> samplers = new HashMap<>();
    /** rtmetric data sources */
    final Map<String, CounterSampler> rtMetricsByName = new HashMap<>();

    /**
     * Counts datagrams, not samples; the constructor's sequence number counts as the first
     * datagram received.
     */
    private final CounterSource datagrams;
    /**
     * Only the constructor and setLastUpdate change this, so an agent whose datagrams stop ages
     * out after STALE_AGE_MS.
     */
    private long lastUpdate;
    private int uptime;
    private InetAddress source;
    private byte[] agent;

    AgentState(long now, int sequenceNo) {
        datagrams = new CounterSource(now, sequenceNo);
        lastUpdate = now;
    }

    void setLastUpdate(long now) {
        lastUpdate = now;
    }

    boolean isExpired(long now) {
        return (now - lastUpdate) > SflowCounterDecoder.STALE_AGE_MS;
    }

    /**
     * Counts the datagram and tells whether to decode it: yes when it is in order (a gap counts as
     * lost datagrams) or when the numbering restarted (the agent rebooted: a reset); no for a
     * duplicate or a late (out of order) datagram.
     */
    boolean isCurrent(AgentAddress address, SnmpIfNameCache cache, int index, int sequenceNo) {
        // checkSequence also returns false on a restart, so comparing the reset count before and
        // after the call is what separates a reset from a duplicate or late datagram. Example:
        // with last 100, number 101 returns true, and a second 100 counts a duplicate with resets
        // unchanged.
        int resets = datagrams.getResets();
        return datagrams.checkSequence(sequenceNo) || datagrams.getResets() != resets;
    }

    /**
     * Sweep of the agent: data sources silent for longer than STALE_AGE_MS are forgotten.
     */
    void refresh(AgentAddress address, Integer index, long now) {
        // Entries are removed through the values views, so the maps themselves shrink; this
        // AgentState stays where it is.
        pathStates.values().removeIf(s -> s.isExpired(now));
        notificationSources.values().removeIf(s -> s.isExpired(now));
        rtFlowsByName.values().removeIf(s -> s.isExpired(now));
        samplers.values().removeIf(s -> s.isExpired(now));
        rtMetricsByName.values().removeIf(s -> s.isExpired(now));
    }

    void setUptime(int uptime) {
        this.uptime = uptime;
    }

    /** the agent's uptime in ms from its last datagram (unsigned 32 bits) */
    int getUptime() {
        return uptime;
    }

    void setSource(InetAddress source) {
        this.source = source;
    }

    InetAddress getSourceAddress() {
        return source;
    }

    /**
     * The array is stored as given, not copied, so the caller and this state share it.
     */
    void setAgent(byte[] agent) {
        this.agent = agent;
    }

    byte[] getAgent() {
        return agent;
    }

    long getDatagramsReceived() {
        return datagrams.getSamples();
    }

    int getDatagramsLost() {
        return datagrams.getSamplesLost();
    }

    int getDatagramsDuplicates() {
        return datagrams.getDuplicateSamples();
    }

    int getDatagramsOutOfOrder() {
        return datagrams.getOutOfOrderSamples();
    }

    int getDatagramsReset() {
        return datagrams.getResets();
    }
}
