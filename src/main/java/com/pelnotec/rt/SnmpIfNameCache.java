/*
 * Holds the state kept for one agent: flow metrics grouped by name and data source, agent states
 * by index, a counter window, interface names and interface labels. Interface names come either
 * from samples through putIfName() or, when SNMP is enabled by system properties at class load,
 * from asynchronous SNMP Get requests. The response listener for those requests writes the name
 * back into ifEntries and forwards it to the current Merger. sweep() runs periodically and expires
 * entries. ifEntries and ifLabels are guarded by synchronizing on the maps themselves because the
 * response listener can run on another thread, and sysName is volatile for the same reason.
 */
package com.pelnotec.rt;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.log.JavaLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.pelnotec.rt.metrics.CounterMetric;
import com.pelnotec.rt.metrics.MetricSeries;
import com.pelnotec.rt.metrics.MetricValue;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Merger;

/**
 * Per-agent state: interface names and labels, flow data sources and
 * counters. Interface names can be fetched with SNMP Get requests
 * (enabled with the snmp.ifname=yes property).
 */

public final class SnmpIfNameCache implements AgentInfo {

    private static final Logger log = Logger.getLogger("com.pelnotec.rt.agent");

    static final long RETRY_MS = 600000; // retry if current entry uninitialized
    static final long REFRESH_MS = 86400000; // refetch interface names every 24 hours
    /**
     * Applied to every request target: 3 retries after the first attempt, each waiting 500 ms.
     */
    static final int RETRIES = 3;
    static final int TIMEOUT_MS = 500;
    static final int SNMP_PORT = 161;
    /**
     * Defaults that createSnmp() overwrites from system properties when the class is loaded.
     */
    static int snmpVersion = SnmpConstants.version2c;
    static OctetString community = new OctetString("public");
    static OctetString user = null;
    static OctetString securityName = null;
    static OID authProtocol = null;
    static OctetString authPasswd = null;
    static OID privProtocol = null;
    static OctetString privPasswd = null;
    static int securityLevel = SecurityLevel.NOAUTH_NOPRIV;

    /**
     * Returns null unless snmp.ifname is "yes", ignoring case. Otherwise it copies the snmp.*
     * properties into the static fields. An unrecognized version, authentication or privacy name
     * is logged and the earlier value is kept. Version 3 without snmp.user also returns null.
     * Because the result is stored once by the static field below, these properties must be set
     * before this class loads.
     */
    static Snmp createSnmp() {
        String prop = Main.getSystemProperty("snmp.ifname");
        if(!"yes".equalsIgnoreCase(prop)) return null;
        // Routes snmp4j's own logging through java.util.logging.
        LogFactory.setLogFactory(new JavaLogFactory());
        String communityProp = Main.getSystemProperty("snmp.community"); 
        if(communityProp != null) community = new OctetString(communityProp);
        String versionProp = Main.getSystemProperty("snmp.version");
        if(versionProp != null) {
            switch(versionProp.toLowerCase()) {
            case "1":
                snmpVersion = SnmpConstants.version1;
                break;
            case "2c":
                snmpVersion = SnmpConstants.version2c;
                break;
            case "3":
                snmpVersion = SnmpConstants.version3;
                break;
            default:
                if(log.isLoggable(Level.WARNING))
                    log.log(Level.WARNING,"SNMP bad version {0}",versionProp);
                break;
            }
        }
        String userProp = Main.getSystemProperty("snmp.user"); 
        if(userProp != null) {
            user = new OctetString(userProp);
            securityName = user;
        }
        String authProtocolProp = Main.getSystemProperty("snmp.authprotocol"); 
        if(authProtocolProp != null) {
            switch(authProtocolProp.toLowerCase()) {
            case "md5":
                authProtocol = AuthMD5.ID;
                break;
            case "sha":
                authProtocol = AuthSHA.ID;
                break;
            case "hmac128sha224":
                authProtocol = AuthHMAC128SHA224.ID;
                break;
            case "hmac192sha256":
                authProtocol = AuthHMAC192SHA256.ID;
                break;
            case "hmac256sha384":
                authProtocol = AuthHMAC256SHA384.ID;
                break;
            case "hmac384sha512":
                authProtocol = AuthHMAC384SHA512.ID;
                break;
            default:
                if(log.isLoggable(Level.WARNING))
                    log.log(Level.WARNING,"SNMP bad authProtocol {0}",authProtocolProp);
                break;
            }
        }
        String authPasswdProp = Main.getSystemProperty("snmp.authpasswd"); 
        if(authPasswdProp != null) authPasswd = new OctetString(authPasswdProp);
        String privProtocolProp = Main.getSystemProperty("snmp.privprotocol"); 
        if(privProtocolProp != null) {
            switch(privProtocolProp.toLowerCase()) {
            case "des":
                privProtocol = PrivDES.ID;
                break;
            case "3des":
                privProtocol = Priv3DES.ID;
                break;
            case "aes128":
                privProtocol = PrivAES128.ID;
                break;
            case "aes192":
                privProtocol = PrivAES192.ID;
                break;
            case "aes256":
                privProtocol = PrivAES256.ID;
                break;
            default:
                if(log.isLoggable(Level.WARNING))
                    log.log(Level.WARNING,"SNMP bad privProtocol {0}",privProtocolProp);
                break;
            }
        }
        String privPasswdProp = Main.getSystemProperty("snmp.privpasswd"); 
        if(privPasswdProp != null) privPasswd = new OctetString(privPasswdProp);
        // Checked before any socket is opened, so a misconfigured version 3 setup leaves SNMP
        // disabled without creating a transport.
        if(snmpVersion == SnmpConstants.version3 && securityName == null) {
            if(log.isLoggable(Level.WARNING))
                log.log(Level.WARNING, "SNMP version 3 user missing");
            return null;
        }
        Snmp snmp = null;
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            if(snmpVersion == SnmpConstants.version3) {
                // Every supported protocol is registered, so any configured authentication or
                // privacy protocol can be found by its ID.
                SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
                securityProtocols.addAuthenticationProtocol(new AuthMD5());
                securityProtocols.addAuthenticationProtocol(new AuthSHA());
                securityProtocols.addAuthenticationProtocol(new AuthHMAC128SHA224());
                securityProtocols.addAuthenticationProtocol(new AuthHMAC192SHA256());
                securityProtocols.addAuthenticationProtocol(new AuthHMAC256SHA384());
                securityProtocols.addAuthenticationProtocol(new AuthHMAC384SHA512());
                securityProtocols.addPrivacyProtocol(new PrivDES());
                securityProtocols.addPrivacyProtocol(new Priv3DES());
                securityProtocols.addPrivacyProtocol(new PrivAES128());
                securityProtocols.addPrivacyProtocol(new PrivAES192());
                securityProtocols.addPrivacyProtocol(new PrivAES256());
                // The user security model gets a freshly generated local engine ID and 0 engine
                // boots.
                USM usm = new USM(securityProtocols,
                                  new OctetString(MPv3.createLocalEngineID()), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
                // The security level is derived from the configured protocols. With neither
                // protocol it is noAuthNoPriv and both passwords are dropped. With both it is
                // authPriv. With authentication only it is authNoPriv and the privacy password is
                // dropped.
                if(authProtocol == null && privProtocol == null) {
                    securityLevel = SecurityLevel.NOAUTH_NOPRIV;
                    authPasswd = null;
                    privPasswd = null;
                } else if(authProtocol != null && privProtocol != null)
                    securityLevel = SecurityLevel.AUTH_PRIV;
                else if(authProtocol != null && privProtocol == null) {
                    securityLevel = SecurityLevel.AUTH_NOPRIV;
                    privPasswd = null;
                }
                snmp.getUSM().addUser(new UsmUser(securityName, authProtocol, authPasswd, privProtocol, privPasswd));
            }
            // Starts the transport so that responses reach the listeners. An
            // IllegalArgumentException or IOException from any of the steps above yields null,
            // which disables SNMP.
            snmp.listen();
        } catch(IllegalArgumentException arge) {
            snmp = null;
            if(log.isLoggable(Level.WARNING))
                log.log(Level.WARNING,"SNMP illegal argument {0}",arge.getMessage());
        } catch(IOException ioe) {
            snmp = null;
            if(log.isLoggable(Level.WARNING))
                log.log(Level.WARNING,"SNMP error {0}",ioe.getMessage());
        }
        return snmp;
    }

    /**
     * Created once when the class is initialized. Every SNMP branch below depends on whether this
     * is non-null.
     */
    private static final Snmp snmp = createSnmp();

    public static boolean isSnmpEnabled() { return snmp != null; }

    /**
     * lastSeen is when the data source was last observed and drives expiry in sweep(). lastQueried
     * is when the last Get request was sent, with 0 meaning never.
     */
    static class IfNameEntry {
        String ifName = null;
        long lastSeen = 0;
        long lastQueried = 0;
    }

    /**
     * One listener is created per request and carries the agent and interface index, so that the
     * answer is routed to the right entry.
     */
    static final class IfNameResponseListener implements ResponseListener {

        private final SnmpIfNameCache cache;
        private final AgentAddress agent;
        private final String ifIndex;

        IfNameResponseListener(SnmpIfNameCache cache, AgentAddress agent, String ifIndex) {
            this.cache = cache;
            this.agent = agent;
            this.ifIndex = ifIndex;
        }

        @Override
        public <T extends Address> void onResponse(ResponseEvent<T> event) {
            String sysName = null;
            String ifName = null;
            PDU response = event.getResponse();
            // A version 1 agent without the object answers noSuchName with the request's Null
            // bindings, which are not names.
            if(response != null && response.getType() == PDU.RESPONSE && response.getErrorStatus() == PDU.noError) {
                VariableBinding sysNameBinding = response.get(0);
                if(!sysNameBinding.isException())
                    sysName = sysNameBinding.getVariable().toString();
                VariableBinding ifNameBinding = response.get(1);
                if(!ifNameBinding.isException())
                    ifName = ifNameBinding.getVariable().toString();
            }
            if(sysName != null && ifName != null) {
                long time = 0;
                synchronized(cache.ifEntries) {
                    IfNameEntry entry = cache.ifEntries.get(ifIndex);
                    if(entry != null) {
                        time = entry.lastQueried;
                        cache.sysName = sysName;
                        cache.sysNameTime = time;
                        entry.ifName = ifName;
                    }
                }
                Merger merger = Merger.current();
                if(merger != null) merger.merge(agent, ifIndex, sysName, ifName, time);
            }
            // Cancels the request in the Snmp instance that delivered the event, so the listener
            // is no longer kept for it.
            if(event.getSource() instanceof Snmp snmp)
                snmp.cancel(event.getRequest(), this);
        }

    }

    // interface label and name supplied by the agent
    public record IfLabel(String label, String ifName) {
        public String label() { return label; }
        public String ifName() { return ifName; }
    }

    /**
     * labelUpdated drives label expiry in sweep(), independently of interface names.
     */
    static final class IfLabelEntry {
        IfLabel label = null;
        long labelUpdated = 0;
    }

    private final long startTime;
    /**
     * lastUpdate feeds isStale(). lastSweep throttles sweep().
     */
    private long lastUpdate;
    private long lastSweep;

    // agent's system name and the time it was set
    private volatile long sysNameTime;
    private volatile String sysName;

    private final Map<String, IfNameEntry> ifEntries;
    private final Map<String, IfLabelEntry> ifLabels;

    // this agent's flow datasources
    final Map<Integer, AgentState> agentStatesByIndex;
    /**
     * The outer key is the group name and the inner key is the data source. For example,
     * getFlow("3", "ifinoctets") reads flowsByGroup.get("ifinoctets").get("3"). Unlike the
     * interface maps, these maps are not locked.
     */
    final Map<String, Map<String, MetricValue>> flowsByGroup;
    final CounterSource window;
    final Map<String, CounterMetric> flowStates;

    SnmpIfNameCache(long now) {
        startTime = now;
        lastUpdate = now;
        lastSweep = now;
        sysNameTime = 0;
        sysName = null;
        ifEntries = new HashMap<>();
        ifLabels = new HashMap<>();

        agentStatesByIndex = new HashMap<>();
        flowsByGroup = new HashMap<>();
        window = new CounterSource(now,0);
        flowStates = new HashMap<>();
    }

    /**
     * Returns null when either the group or the data source is missing.
     */
    public MetricValue getFlow(String dataSource, String name) {
        Map<String, MetricValue> flows = flowsByGroup.get(name);
        return flows != null ? flows.get(dataSource) : null;
    }

    // a counter sample's value series, e.g. getMetric("3", "ifinoctets")
    MetricSeries getMetric(String dataSource, String name) {
        MetricValue v = getFlow(dataSource, name);
        // Returns null both for a missing flow and for a stored value that is not a MetricSeries.
        return v instanceof MetricSeries s ? s : null;
    }

    void putFlow(String dataSource, String name, MetricValue metric) {
        // The inner map is created on the first put for a group.
        flowsByGroup.computeIfAbsent(name, k -> new HashMap<>()).put(dataSource, metric);
    }

    MetricValue removeFlow(String dataSource, String name) {
        Map<String, MetricValue> flows = flowsByGroup.get(name);
        MetricValue metric = flows != null ? flows.remove(dataSource) : null;
        // An emptied group is dropped, so that putFlow(), removeFlow() and sweep() never leave
        // empty inner maps behind.
        if(flows != null && flows.isEmpty()) flowsByGroup.remove(name);
        return metric;
    }

    void removeGroup(String name) {
        flowsByGroup.remove(name);
    }

    boolean isStale(long now) {
        // Strictly greater, so an agent exactly STALE_AGE_MS old is not yet stale.
        return (now - lastUpdate) > SflowCounterDecoder.STALE_AGE_MS;
    }

    void sweep(AgentAddress agent, long now) {
        // Runs at most once per SWEEP_INTERVAL_MS. Calls in between return without doing any work.
        if((now - lastSweep) < SflowCounterDecoder.SWEEP_INTERVAL_MS) return;
        lastSweep = now;

        window.expireThresholdStates();
        flowStates.entrySet().removeIf((t) -> t.getValue().isExpired(now));
        // Agent states that survive expiry are refreshed in the same pass, with their index as
        // key.
        agentStatesByIndex.entrySet().removeIf((e) -> {
                boolean remove = e.getValue().isExpired(now);
                if(!remove) e.getValue().refresh(agent, e.getKey(), now);
                return remove;
        });
        // Expired flows are removed from each group first, and the group is dropped once it is
        // empty.
        flowsByGroup.entrySet().removeIf((e) -> {
                e.getValue().entrySet().removeIf((g) -> g.getValue().isExpired(now));
                return e.getValue().isEmpty();
        });

        // With SNMP active, the system name and interface names survive 172800000 ms (48 hours)
        // without being refreshed or seen; otherwise they survive STALE_AGE_MS. Interface entries
        // age by lastSeen, while sysName ages by sysNameTime.
        long maxSnmpAge = (snmp != null ? 172800000l : SflowCounterDecoder.STALE_AGE_MS);
        if((now - sysNameTime) > maxSnmpAge) sysName = null;
        synchronized(ifEntries) {
            ifEntries.entrySet().removeIf((e) -> (now - e.getValue().lastSeen) > maxSnmpAge);
        }

        synchronized(ifLabels) {
            // Labels expire after STALE_AGE_MS without an update, whether or not SNMP is active.
            ifLabels.entrySet().removeIf((e) -> (now - e.getValue().labelUpdated) > SflowCounterDecoder.STALE_AGE_MS);
        }
    }

    /**
     * Ignored when SNMP is active, because answered SNMP queries then set the system name.
     */
    void setSysName(String name, long now) {
        if(snmp != null) return;
        sysName = name;
        sysNameTime = now;
    }

    @Override
    public String getSysName() {
        return sysName;
    }

    @Override
    public String getIfName(String dataSource) {
        // Returns null both when the data source has no entry and when its name has not been
        // resolved yet.
        IfNameEntry entry;
        synchronized(ifEntries) {
            entry = ifEntries.get(dataSource);
        }
        return entry != null ? entry.ifName : null;
    }

    @Override
    public IfLabel getIfLabel(String dataSource) {
        IfLabelEntry entry;
        synchronized(ifLabels) {
            entry = ifLabels.get(dataSource);
        }
        return (entry != null ? entry.label : null);
    }

    void setLastUpdate(long now) { lastUpdate = now; }
    long getLastUpdate() { return lastUpdate; }
    long getStartTime() { return startTime; }

    void queryIfName(AgentAddress agent, String index) throws IOException {
        // Only AgentId addresses can be queried. Any other agent, or an AgentId without an
        // InetAddress, returns without sending.
        InetAddress address = agent instanceof AgentId aid ? aid.getInetAddress() : null;
        if(address == null) return;
        UdpAddress target_address = new UdpAddress(address, SNMP_PORT);
        Target target;
        // Version 3 uses a user target with the level and name set up by createSnmp(). Versions 1
        // and 2c use the community string.
        if(snmpVersion == SnmpConstants.version3) {
            target = new UserTarget();
            target.setSecurityLevel(securityLevel);
            target.setSecurityName(securityName);
        } else {
            target = new CommunityTarget();
            ((CommunityTarget)target).setCommunity(community);
        }
        target.setAddress(target_address);
        target.setTimeout(TIMEOUT_MS);
        target.setRetries(RETRIES);
        target.setVersion(snmpVersion);
        PDU pdu;
        // Version 3 needs a scoped PDU.
        if(snmpVersion == SnmpConstants.version3) pdu = new ScopedPDU();
        else pdu = new PDU();
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(new OID(".1.3.6.1.2.1.1.5.0")));
        // The interface index is appended to this OID, so index "3" requests the object ending in
        // ".3". The listener reads this second binding as the interface name.
        pdu.add(new VariableBinding(new OID(".1.3.6.1.2.1.31.1.1.1.1."+index)));
        ResponseListener listener = new IfNameResponseListener(this, agent, index);
        // Sends asynchronously and returns at once. The reply, or a timeout after the retries,
        // reaches the listener.
        snmp.send(pdu, target, null, listener);
    }

    /**
     * Only takes effect with SNMP active. The decision is made under the lock, but the request is
     * sent after the lock is released. lastQueried is stamped before sending, so a concurrent
     * sighting of the same data source does not send a second request.
     */
    void maybeQueryIfName(AgentAddress agent, String dataSource, long now) {
        if(snmp == null) return;
        boolean query = false;
        synchronized(ifEntries) {
            IfNameEntry entry = ifEntries.computeIfAbsent(dataSource, k -> new IfNameEntry());
            entry.lastSeen = now;
            long elapsed = now - entry.lastQueried;
            // An unnamed entry is retried every 10 minutes (600000 ms); a named one is refetched
            // every 24 hours. A new entry has lastQueried 0, so its first sighting queries at
            // once, whatever the origin of the clock.
            if(entry.lastQueried == 0 ||
               (entry.ifName == null && elapsed > RETRY_MS) ||
               (entry.ifName != null && elapsed > REFRESH_MS)) {
                entry.lastQueried = now;
                query = true;
            }
        }
        if(query) {
            try {
                queryIfName(agent, dataSource);
            } catch (IOException e) {
                // A send failure is only logged at FINE. lastQueried was already stamped, so the
                // next attempt waits for the retry interval.
                if(log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "snmpGetIfName error {0}", e.getMessage());
            }
        }
    }

    /**
     * Names from samples are used only without SNMP, and they leave lastQueried at 0.
     */
    void putIfName(AgentAddress agent, String dataSource, String ifName, long now) {
        if(snmp != null) return; // SNMP is controlling interface mapping
        synchronized(ifEntries) {
            IfNameEntry entry = ifEntries.computeIfAbsent(dataSource, k -> new IfNameEntry());
            entry.lastSeen = now;
            entry.ifName = ifName;
        }
        // forwarded only once the system name is known
        String sysNameSnapshot = sysName;
        if(sysNameSnapshot != null) {
            Merger merger = Merger.current();
            if(merger != null) merger.merge(agent, dataSource, sysNameSnapshot, ifName, now);
        }
    }

    /**
     * Each call replaces the label, even when SNMP is active, and restarts its expiry clock.
     */
    void putIfLabel(AgentAddress agent, String dataSource, String label, String ifName, long now) {
        synchronized(ifLabels) {
            IfLabelEntry entry = ifLabels.computeIfAbsent(dataSource, k -> new IfLabelEntry());
            entry.labelUpdated = now;
            entry.label = new IfLabel(label, ifName);
        }
    }

    /**
     * An interface's OpenFlow datapath id and port, passed to the topology to find the port the
     * topology gives by them.
     */
    void putOpenFlowPort(AgentAddress agent, String dataSource, String dpid, String port, long now) {
        Merger merger = Merger.current();
        if(merger != null) merger.mergeOpenFlowPort(agent, dataSource, dpid, port, now);
    }

    /**
     * Exports nothing until the system name is known. Entries whose name is still unresolved are
     * passed with a null name, each stamped with its lastSeen time. The lock is held for the whole
     * loop, so a response listener cannot change the map during the export.
     */
    void exportIfNames(Merger merger, AgentAddress agent) {
        String sysNameSnapshot = sysName;
        if(sysNameSnapshot == null) return;
        synchronized(ifEntries) {
            for(Map.Entry<String,IfNameEntry> e : ifEntries.entrySet()) {
                String dataSource = e.getKey();
                IfNameEntry entry = e.getValue();
                merger.merge(agent, dataSource, sysNameSnapshot, entry.ifName, entry.lastSeen);
            }
        }
    }
}
