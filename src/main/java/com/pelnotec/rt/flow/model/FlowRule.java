package com.pelnotec.rt.flow.model;

/**
 * The FlowRule class represents a parsed match specification
 * used to identify a traffic flow, along with an action specifying
 * how the flow should be processed. This class provides common functionality
 * to the OpenFlow Rule implementations in different versions of OpenFlow.
 * 
 *
 */
public abstract class FlowRule {
    private FlowDefinition entry;
 
    /**
     * Keeps the definition by reference; every getter reads it on each call.
     */
    public FlowRule(FlowDefinition entry) {
        this.entry = entry;
    }
    
    public final String getName() {
        return entry.getName();
    }

    public final int getPriority() {
        return entry.getPriority();
    }

    public final int getIdleTimeout() {
        return entry.getIdleTimeout();
    }

    public final int getHardTimeout() {
        return entry.getHardTimeout();
    }

    public final FlowDefinition getEntry() {
        return entry;
    }

    /**
     * Leaves the brace open so subclasses can append more fields before closing it.
     */
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append(getName()).append("{priority = ").append(getPriority())
        .append(", idleTimeout = ").append(getIdleTimeout())
        .append(", hardTimeout = ").append(getHardTimeout());
        return sb;
    }
}
