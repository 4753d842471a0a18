/*
 * Gives a key function read access to one sample: its values by key, as objects or strings, the
 * agent it came from, and per-agent values held outside the sample.
 */
package com.pelnotec.rt;

/**
 * What a key function reads while it is evaluated: the values of one sample, by key, and the
 * agent that sent it.
 */
public interface KeyContext {

    /**
     * The agent the sample came from.
     */
    Records.AgentAddress getAgent();

    /**
     * A value known for an agent (given as a string) rather than carried by the sample.
     */
    Object lookup(String agent, String value);

    Object getObject(String key);

    /**
     * The value of the key as a string, or null when the key has no value.
     */
    String getString(String key);
}
