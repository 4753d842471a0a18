/*
 * Builds a string-keyed map describing one connected datapath: its formatted id, the remote host
 * address and port, the OpenFlow version, buffer and table counts, the capability flags, the
 * actions map and the port collection. The nested map turns the capability bitmask into one
 * boolean per named flag, so a reader of the map needs no bit arithmetic. All other values are put
 * in as received, apart from the id and the address, which are turned into strings first.
 */
package com.pelnotec.rt.openflow;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DatapathInfo extends HashMap<String,Object> {

    private static final String DATAPATH_ID = "datapathId";
    private static final String ADDRESS = "address";
    private static final String REMOTE_PORT = "remotePort";
    private static final String OPEN_FLOW_VERSION = "openFlowVersion";
    private static final String NUM_BUFFERS  = "numBuffers";
    private static final String NUM_TABLES = "numTables";
    private static final String CAPABILITIES = "capabilities";
    private static final String ACTIONS = "actions";
    private static final String PORTS = "ports";

    // Capability flags
    private static class Capabilities extends HashMap<String,Boolean> {
        /**
         * The flags skip bit 4, so a mask with only that bit set decodes to all false; bits above
         * 7 are ignored too.
         */
        private static final long FLAG_FLOW_STATS  = 1 << 0; // Flow statistics
        private static final long FLAG_TABLE_STATS = 1 << 1; // Table statistics
        private static final long FLAG_PORT_STATS  = 1 << 2; // Port statistics
        private static final long FLAG_STP         = 1 << 3; // Spanning tree
        private static final long FLAG_IP_REASSEMBLE  = 1 << 5; // Can reassemble IP fragments
        private static final long FLAG_QUEUE_STATS = 1 << 6; // Queue statistics
        private static final long FLAG_ARP_MATCH_IP   = 1 << 7; // Match IP addresses in ARP packets

        private static final String FLOW_STATS_KEY = "flowStats";
        private static final String TABLE_STATS_KEY = "tableStats";
        private static final String PORT_STATS_KEY = "portStats";
        private static final String STP_KEY = "stp";
        private static final String IP_REASSEMBLE_KEY = "ipReassemble";
        private static final String QUEUE_STATS_KEY = "queueStats";
        private static final String ARP_MATCH_IP_KEY = "arpMatchIP";

        /**
         * Each key is true only when its bit is set in the mask; for example, mask 5 (binary 101)
         * gives flowStats and portStats true and the other five false.
         */
        Capabilities(long capabilities) {
            put(FLOW_STATS_KEY, (capabilities & FLAG_FLOW_STATS) != 0);
            put(TABLE_STATS_KEY, (capabilities & FLAG_TABLE_STATS) != 0);
            put(PORT_STATS_KEY, (capabilities & FLAG_PORT_STATS) != 0);
            put(STP_KEY, (capabilities & FLAG_STP) != 0);
            put(IP_REASSEMBLE_KEY, (capabilities & FLAG_IP_REASSEMBLE) != 0);
            put(QUEUE_STATS_KEY, (capabilities & FLAG_QUEUE_STATS) != 0);
            put(ARP_MATCH_IP_KEY, (capabilities & FLAG_ARP_MATCH_IP) != 0);
        }
    }

    /**
     * The address must not be null, because getHostAddress is called on it directly; the remaining
     * arguments are stored without checks.
     */
    DatapathInfo(long datapathId, InetAddress address, int remotePort,
            short openFlowVersion, long numBuffers, short numTables,
            long capabilities, Map<String,Boolean> actions, Collection<PortInfo> ports) {
        // Stored as the string from AbstractSwitch.formatDatapathId, not as the raw long.
        put(DATAPATH_ID, AbstractSwitch.formatDatapathId(datapathId));
        // Kept as a textual IP address, so no hostname lookup result ends up in the map.
        put(ADDRESS, address.getHostAddress());
        put(REMOTE_PORT, remotePort);
        put(OPEN_FLOW_VERSION, openFlowVersion);
        put(NUM_BUFFERS, numBuffers);
        put(NUM_TABLES, numTables);
        put(CAPABILITIES, new Capabilities(capabilities));
        // The actions map and the ports collection are stored by reference, so later changes to
        // them show through this map.
        put(ACTIONS, actions);
        put(PORTS, ports);
    }
}
