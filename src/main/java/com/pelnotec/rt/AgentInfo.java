/*
 * Read-only view of one agent's names, looked up by data source string and returning a plain name
 * or an IfLabel.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.SnmpIfNameCache.IfLabel;

/**
 * What the engine tells about one agent: its system name and its interfaces' names and labels,
 * from SNMP or from the agent's own counter records.
 */
public interface AgentInfo {

    String getSysName();

    String getIfName(String dataSource);

    IfLabel getIfLabel(String dataSource);
}
