/*
 * Holds a flow's name, priority, timeouts, match map, action list and table id as entries of a
 * string-keyed map. Each getter casts its entry back to the type the constructor stored.
 */
package com.pelnotec.rt.flow.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition for installing a flow in an OpenFlow switch.
 * 
 * Includes all key values required to define flow target,
 * match, actions, and other details.
 *
 */
public class FlowDefinition extends HashMap<String,Object> {
    public final static String NAME = "name";
    public final static String DATAPATH_ID = "datapathId";
    public final static String PRIORITY = "priority";
    public final static String IDLE_TIMEOUT = "idleTimeout";
    public final static String HARD_TIMEOUT = "hardTimeout";
    public final static String MATCH = "match";
    public final static String ACTIONS = "actions";
    public final static String TABLE = "table";

    /**
     * Every key constant is filled here, so getters on a freshly built definition never unbox a
     * missing entry.
     */
    public FlowDefinition(String name, int priority, int idleTimeout, int hardTimeout,
            Map<String,String> match, List<String> actions, short tableId) {
        put(NAME, name);
        put(PRIORITY, priority);
        put(IDLE_TIMEOUT, idleTimeout);
        put(HARD_TIMEOUT, hardTimeout);
        put(MATCH, match);
        put(ACTIONS, actions);
        // tableId is boxed as Short, which getTable relies on; OF13FlowRule reads -1 as "no table
        // given" and searches the table features for one instead.
        put(TABLE, tableId);
    }

    public String getName() {
        return (String)get(NAME);
    }

    public int getPriority() {
        return (Integer)get(PRIORITY);
    }

    public int getIdleTimeout() {
        return (Integer)get(IDLE_TIMEOUT);
    }

    public int getHardTimeout() {
        return (Integer)get(HARD_TIMEOUT);
    }

    /**
     * These casts are unchecked, so the element types of the stored map and list are not verified
     * here.
     */
    public Map<String,String> getMatch() {
        return (Map<String,String>)get(MATCH);
    }

    public List<String> getActions() {
        return (List<String>)get(ACTIONS);
    }

    public short getTable() {
        // Replacing this entry with a value of another type makes the cast throw
        // ClassCastException.
        return (Short)get(TABLE);
    }
}
