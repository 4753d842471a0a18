package com.pelnotec.rt.flow.model;

/**
 * This interface models matches for values which require
 * a mask representation, e.g. IP addresses. 
 *
 */
public interface MatchValue {
    /**
     * Returns true if mask needs to be applied.
     * @return true if a mask is present
     */
    boolean hasPrefix();

    /**
     * Returns the mask representation of the match
     * suitable for use in the OpenFlow rule.
     *
     * @return the mask representation of the match
     */
    Object getMask();

    /**
     * Returns the address representation of the match
     * suitable for use in the OpenFlow rule.
     *
     * @return the address representation of the match
     */
    Object getAddress();
}
