/*
 * Combines one flow key's values from several agents or data sources into the single figure a
 * top-flows answer reports. The caller creates it with the first contribution and then calls add
 * or addFrom for each further one, depending on whether an agent was given. value is recomputed
 * after every call, so the getters are valid at any point.
 */
package com.pelnotec.rt.metrics;

import com.pelnotec.rt.FlowRegistry;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.metrics.CounterMetric.SeriesStats;

/**
 * One flow key of a top-flows answer, folded over the agents and data sources that report it.
 * Made with an agent, it keeps the largest single value and the agent, data source and extra
 * values that gave it (addFrom); made without, it adds the values up (add), or averages them over
 * the contributions when averaged.
 */
public final class FlowAggregate {

    private final boolean averaged;
    private AgentAddress agent;
    private String dataSource;
    private double[] values;
    private double sum;
    private double value;
    private int flowN;

    public FlowAggregate(FlowRegistry definition, AgentAddress agent, String dataSource, boolean averaged,
            SeriesStats stats, double observed, long now) {
        this.averaged = averaged;
        this.agent = agent;
        this.dataSource = dataSource;
        // Extra values are read only when an agent is kept. Otherwise values stays null and
        // getValueCount reports 0.
        if(agent != null) values = stats.samples(now);
        sum = observed;
        flowN = 1;
        // flowN is 1 here, so value starts equal to the first observation in both modes.
        value = averaged ? sum / flowN : sum;
    }

    /**
     * Adds a contribution. A flow seen on an edge port sampled in both directions is counted at
     * both ends, so it adds half its value.
     */
    public void add(SeriesStats stats, boolean bidirectional, double observed, long now) {
        flowN++;
        // For example, a first contribution of 10 and a bidirectional 10 give sum 15; when
        // averaged, value is 7.5.
        sum += bidirectional ? observed / 2 : observed;
        value = averaged ? sum / flowN : sum;
    }

    /**
     * Counts a contribution, keeping it when it is the largest so far.
     */
    public void addFrom(SeriesStats stats, AgentAddress agent, String dataSource, double observed, long now) {
        flowN++;
        // Here sum holds the largest observation, not a total. A tie keeps the earlier agent, data
        // source and values.
        if(observed > sum) {
            sum = observed;
            this.agent = agent;
            this.dataSource = dataSource;
            values = stats.samples(now);
        }
        value = averaged ? sum / flowN : sum;
    }

    public double getValue() { return value; }

    public int getFlowCount() { return flowN; }

    public AgentAddress getAgent() { return agent; }

    public String getDataSource() { return dataSource; }

    public int getValueCount() { return values != null ? values.length : 0; }

    /**
     * The index must be below getValueCount; with no values held this call fails.
     */
    public double getValueAt(int i) { return values[i]; }
}
