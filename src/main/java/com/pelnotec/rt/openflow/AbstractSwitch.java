package com.pelnotec.rt.openflow;

import com.pelnotec.rt.callback.RateCallback;
import com.pelnotec.rt.controller.ControllerContext;
import com.pelnotec.rt.flow.model.FlowDefinition;
import com.pelnotec.rt.flow.model.FlowRuleException;
import com.pelnotec.rt.flow.model.OpenFlowVersion;
import com.pelnotec.rt.controller.util.MacAddressFormatter;
import com.pelnotec.rt.controller.util.PortNumberConverter;
import com.pelnotec.rt.controller.util.TableIdConverter;
import com.pelnotec.rt.controller.util.Throwables;
import com.pelnotec.rt.controller.util.TransactionMap;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The abstract switch class maintains a connection with a 
 * remote switch. It tracks the connection state, sends keep-alive
 * probes to the switch and disconnects when the switch stops
 * answering.
 * </p>
 * <p>
 * Rules added to the switch are tracked as pending until they are
 * removed, at which point their callbacks are notified. A rule with
 * a given name can only be added if the switch doesn't already have
 * it, otherwise a {@link DuplicateRuleException} is thrown.
 * </p>
 */
public abstract class AbstractSwitch{

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.controller.ofswitch");
    protected static final Charset charset = Charset.forName("US-ASCII");
    private static final int BUFFER_SIZE = 256;
    // the handshake is sent once connected, unless the
    // openflow.controller.deferHello property is "no"
    private static final boolean DEFER_HELLO = !"no".equalsIgnoreCase(System.getProperty("openflow.controller.deferHello"));
    
    private OpenFlowVersion protocolVersion;
    private ControllerContext switchManager;
    // connection to switch or null if not connected
    protected SwitchConnection channel;
    
    // connection state
    enum ConnectionState {disconnected, connecting, capabilities, connected};
    protected ConnectionState connectionState = ConnectionState.disconnected;
    // switch needs intialization and flushing of rules
    private boolean needsInit;
    private boolean needsFlush;
    
    // send keep-alive ECHO every interval (0 = disabled)
    private int echoIntervalMs;
    // disconnect if keep-alive reply hasn't been received
    // in specified interval
    private int echoTimeoutMs;
    // time (ms) of last message received from switch
    // used to drive keep-alive scheduling
    protected volatile long lastActivity;
    
    private KeepAliveTask keepAliveTask = null; // pending keep-alive probe
    
    // OpenFlow version of the remote switch, captured on connect
    private byte ofVersion;

    // datapathId is captured from the features reply
    private long datapathId;
    private int numBuffers;
    private byte numTables;
    private long capabilities;
    
    // Rules added to the switch, keyed by transaction id, together
    // with their completion callbacks.
    protected TransactionMap<PendingRule> pendingRules = new TransactionMap<PendingRule>();
    
    /**
     * Construct a switch instance.
     * 
     * @param protocolVersion this switch instance represents
     * @param switchManager used to register the switch and schedule tasks
     * 
     */
    public AbstractSwitch(OpenFlowVersion protocolVersion, ControllerContext switchManager, boolean needsInit, 
            boolean needsFlush, int echoIntervalMs, int echoTimeoutMs, boolean startConnecting) {
        this.protocolVersion = protocolVersion;
        this.switchManager = switchManager;
        this.needsInit = needsInit;
        this.needsFlush = needsFlush;
        this.echoIntervalMs = echoIntervalMs;
        this.echoTimeoutMs = echoTimeoutMs;
        // A switch created with startConnecting begins in the connecting state instead of
        // disconnected.
        if(startConnecting) connectionState = ConnectionState.connecting;
        else connectionState = ConnectionState.disconnected;
    }
    
    public DatapathInfo describe() {
        // Needs a live channel. It is called only after connecting, because channel is null before
        // then.
        return new DatapathInfo(getDatapathId(),
                channel.getAddress(), 
                channel.getPort(), 
                ofVersion, 
                PortNumberConverter.convert(numBuffers), 
                TableIdConverter.toTableId(numTables),
                capabilities, 
                getFeatureFlags(), 
                getPorts());
    }
    
    /**
     * Get OpenFlow version this instance is using as the local protocol 
     * version.
     * 
     * @return OpenFlow version
     */
    public OpenFlowVersion getProtocolVersion() {
        return protocolVersion;
    }
    
    /**
     * Return the table configuration of the switch.
     *
     * @return list of table descriptions
     */
    public abstract SwitchDescription getTables();
    
    /**
     * Return the number of a port.
     *
     * @param name of port
     * @return port number, or -1 when no port has that name
     */
    public abstract long getPortNumberByName(String name);
    
    /**
     * Get information for ports attached to switch.
     * 
     * @return collection of port information objects
     */
    protected abstract Collection<PortInfo> getPorts();
    
    /**
     * Get features flags.
     * 
     * @return map of capability name, state pairs
     */
    protected abstract Map<String,Boolean> getFeatureFlags();
    
    /**
     * Append debug description of datapath ports. Called to build toString()
     * method.
     * 
     * @param sb buffer to append port description to.
     * @return supplied buffer.
     */
    protected abstract StringBuilder appendPorts(StringBuilder sb);
    
    /**
     * Send a version specific handshake.
     */
    protected abstract void sendHandshake();
    
    /**
     * Version specific processing that occurs after the connection
     * has been established.
     */
    protected abstract void onHandshakeComplete();
        
    /**
     * Send a keep-alive message appropriate to the OpenFlow
     * version. Invoked by keep-alive task after echoInterval.
     */
    protected abstract void sendKeepAlive();
    
    /**
     * Send an echo reply message.
     */
    protected abstract void sendEchoReply(int xid);
    
    /**
     * Send a version specific barrier request.
     * 
     * @param cb callback to invoke after barrier reply
     */
    protected abstract void sendBarrier(CompletionCallback cb);
    
    /**
     * Flush rules on the switch.
     */
    protected abstract void flushRules();
    
    /**
     * Delete the flows in the specified tables, then call back.
     * 
     * @param tables set of flow table IDs, null or empty for all.
     */
    public abstract void deleteFlows(Set<Integer> tables, RateCallback cb);
    
    /**
     * Initialization that occurs after the switch is connected and
     * rules have been flushed.
     * 
     */
    protected abstract void initialize();
    
    protected abstract boolean hasRule(String name);
    
    /**
     * Retrieve map of FlowDefinition objects representing rules currently 
     * installed in the switch.
     *
     * @param pipelineName name used to select the rules
     * @return Map of rules with names as keys.
     */
    public abstract Map<String, FlowDefinition> getRules(String pipelineName);
    
    /**
     * Remove a rule that is reported to be deleted.
     * 
     * @param ruleId identifier of rule to remove
     */
    protected abstract void removeRule(String ruleId);
    
    // Write a rule to the switch. Parameter notifyDone is called on
    // the switch's barrier reply to notify the provided RateCallback
    // that the rule is in place. notifyComplete is called on an error
    // reply: it removes the rule and notifies the provided RateCallback
    // and also the completion hook of the flow.
    protected abstract void addRule(FlowDefinition rule, CompletionCallback notifyDone, CompletionCallback notifyComplete, int ruleId) throws FlowRuleException;
    
    /**
     * Delete rule from the switch.
     * 
     * @param id identifer of flow to delete
     * @return true if request to delete has been accepted.
     */
    public abstract boolean deleteRule(String id);
    
    /**
     * Reset internal state when disconnecting.
     */
    protected abstract void abortTransactions();
    
    // unique identifier for switch, assigned by OpenFlow features reply
    public long getDatapathId() {
        return datapathId;
    }
    
    // unique identifier expressed as a hex string
    public String getDatapathIdString() {
        return formatDatapathId(datapathId);
    }
    
    public static String formatDatapathId(long datapathId) {
        // Zero-padded to 16 upper-case hex digits, e.g. 255 gives "00000000000000FF".
        return String.format("%016X", datapathId);
    }
    
    public static long parseDatapathId(String datapathIdString) {
        return MacAddressFormatter.parse(datapathIdString);
    }
    
    // hex formatter
    public static String formatHex(long hex) {
        // Unpadded lower-case hex, e.g. 255 gives "0xff".
        return String.format("0x%x", hex);
    }
    
    /**
     *
     * Called when a connection to the switch is requested.
     *
     * @param ch connection to the switch
     */
    public void onConnectRequest(SwitchConnection ch) {
        channel = ch;
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, 
                    "OF: connection request from {0}", remoteAddress());
        }

        // Exactly one of this method and onConnected sends the handshake, depending on
        // DEFER_HELLO.
        if(!DEFER_HELLO) {
            // handshake not deferred - send it immediately
            sendHandshake();
        }
    }
    
    /**
     *
     * Called once the connection becomes available.
     *
     * @param ch connection to the switch
     * @param version OpenFlow ofVersion 
     */
    public void onConnected(SwitchConnection ch, byte version) {
        channel = ch;
        ofVersion = version;
        // The switch is not reported as connected yet. That happens only after the barrier reply
        // sent from onFeatures.
        connectionState = ConnectionState.capabilities;
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, 
                    "OF: connected to {0} using OF {1}", 
                    new Object[]{remoteAddress(),
                        OpenFlowVersion.fromCode(version).getLabel()});
        }
        if(DEFER_HELLO) {
            // deferred handshake
            sendHandshake();
        }
        // Runs right after the handshake is sent, without waiting for any reply from the switch.
        onHandshakeComplete();
    }
    
    public void disconnect() {
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "OF: disconnecting from {0}",
                    describeSwitch());
        }
        // The task is cancelled first, so a probe already scheduled cannot call disconnect a
        // second time.
        if(keepAliveTask!=null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
        abortTransactions();
        // Each pending rule's stored callback gets onResult(true). That callback is the completion
        // passed to addRule, not the rate listener.
        for(PendingRule rule : pendingRules.takeAll()) {
            if(rule.getListener()!=null)
                rule.getListener().onResult(true);
        }
        switchManager.removeSwitch(this);
        if(channel != null) channel.stop();
    }
    
    // received keep-alive probe from the switch
    protected void handleEchoRequest(int xid) {
        if(LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, "OF{0}: received ECHO_REQUEST from {1}", 
                    new Object[]{protocolVersion.getLabel(), describeSwitch()});
        }
        sendEchoReply(xid);
    }
    
    // received echo reply from the switch
    //
    // Note: keepAliveTask may be null if the task has been cancelled.
    protected void handleEchoReply() {
        if(keepAliveTask!=null) {
            keepAliveTask.markReplied();
        }      
    }

    // handle features reply received from switch
    protected void handleFeatures(long dp, int nb, byte nt, long cap) {
       
        // Until this runs, datapathId is 0 and describeSwitch falls back to the connection
        // address.
        datapathId = dp;
        numBuffers = nb;
        numTables = nt;
        capabilities = cap;
        
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "OF{0}: {1} = datapath {2}",
                    new Object[]{getProtocolVersion().getLabel(),
                        remoteAddress(),
                        getDatapathIdString()});
        }
                
        // Flushing comes before initialize, so rules installed at initialization are not wiped
        // out. Both flags are cleared first, so a repeated features reply does neither again.
        if(needsFlush) {
           needsFlush = false;
           if(LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "OF{0}: flushing rules on {1}",
                        new Object[]{getProtocolVersion().getLabel(),
                            describeSwitch()});
            }
            flushRules();
        }
                
        if(needsInit) {
            // first run initialization after flushing rules
            needsInit = false;
            initialize();
        }
        
        // send a barrier message and finish initialization when
        // barrier reply has been received
        sendBarrier(new CompletionCallback() {
            @Override
            public void invoke(Object... args) {
                connectionState = ConnectionState.connected;
                switchManager.addSwitch(AbstractSwitch.this);
                // An interval of zero or less turns keep-alive probing off.
                if(echoIntervalMs>0) 
                    scheduleKeepAlive(echoIntervalMs, false);
            }
        });
    }

    /**
     * Installs a rule in the switch. If the rule is already installed
     * then a duplicate rule exception is thrown.
     * 
     * @param rule
     * @param listener the flow rate listener to add the rule to
     * @param completion notified when the rule is removed
     * @throws com.pelnotec.rt.flow.model.FlowRuleException
     */
    public void addRule(FlowDefinition rule, final RateCallback listener, 
            final RateCallback completion) 
            throws DuplicateRuleException, FlowRuleException {

        final String name = rule.getName();
        
        // Names must be unique per switch. The check comes before any pending entry is created, so
        // a duplicate leaves no trace.
        if(hasRule(name)) {
            LOG.log(Level.WARNING, "OF: duplicate rule {0} on {1}",
                    new Object[]{name, describeSwitch()});
            throw new DuplicateRuleException("AbstractOFSwitch.addRule", 
                    datapathId, name);
        }
        // track the rule as pending under a transaction id
        final int ruleId = pendingRules.add(new PendingRule(name, completion));
        
        // removes the rule and notifies the callbacks
        CompletionCallback onDone = new CompletionCallback() {
            @Override
            public void invoke(Object... args) {
                removeRule(name);
                pendingRules.remove(ruleId);
                if(listener!=null)
                    listener.onResult(false, args);
                if(completion!=null)
                    completion.onComplete();                
            }
        };
        
        // helper function to notify listener of success
        CompletionCallback notifyDone = null;
        if(listener!=null) {
            notifyDone = new CompletionCallback() {
               public void invoke(Object... args) {
                    listener.onResult(true, args);
               }
            };
        }
        
        try {
            addRule(rule, notifyDone, onDone, ruleId);
        } catch(FlowRuleException fe) {
            // Without this removal, a rule that failed to write would stay in the pending map and
            // be notified again on disconnect.
            pendingRules.remove(ruleId);
            throw fe;
        }
    }
   
    // called by protocol specific code to handle flow removed message
    protected void handleFlowRemoved(long cookie, Enum<?> reason) {
        // Pending ids are ints, so only the low 32 bits of the cookie are used for the lookup.
        PendingRule rule = pendingRules.remove((int)cookie);
        if(rule!=null) {
            removeRule(rule.getRuleId());
            RateCallback cb = rule.getListener();
            // Reports the removal, carrying the switch's removal reason.
            if(cb != null) cb.onResult(true,reason);
        } else {
            LOG.log(Level.WARNING, "OF: unknown flow {0} removed from {1}",
                    new Object[]{formatHex(cookie),describeSwitch()});
        }
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "OF: flow {0} removed from {1}, reason = {2}",
                    new Object[]{formatHex(cookie),describeSwitch(), reason});
        }
    }
    
    // Handle a switch exception by disconnecting.
    public void onError(Throwable cause) {
        LOG.log(Level.FINE, "OF: exception from {0}: {1}", 
                new Object[]{describeSwitch(),cause.getMessage()});
        LOG.log(Level.FINEST, "OF: stack trace from {0}\n: {1}",
                new Object[]{describeSwitch(),Throwables.stackTrace(cause, 0)});
        disconnect();
    }
    
    public InetAddress getAddress() {
        return channel.getAddress();
    }
    
    public final String remoteAddress() {
        // Gives "<Disconnected>" instead of failing before a channel is set.
        if(channel != null)
            return channel.getAddress().getHostAddress() + ':' + channel.getPort();
        else
            return "<Disconnected>";
    }
    
    public final String describeSwitch() {
        // Uses the address until the features reply supplies a datapath id.
        if(datapathId==0) return remoteAddress();
        else return getDatapathIdString();
    }
    
    // send keep-alive message after delayMs
    private void scheduleKeepAlive(long delayMs, boolean awaitingReply) {
        // The new task replaces the old reference, so onEchoReply always marks the most recent
        // probe.
        keepAliveTask = new KeepAliveTask(awaitingReply);
        switchManager.schedule(keepAliveTask, delayMs);
    }
    
    /**
     * Append additional content to debug description of 
     * switch. Called to build toString() method.
     * 
     * @param sb buffer to append description to
     * @return supplied buffer
     */
    public StringBuilder appendExtra(StringBuilder sb) {
        return sb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(BUFFER_SIZE);
        sb.append("AbstractOFSwitch{");
        sb.append("version = ").append(protocolVersion.getLabel());
        sb.append(", remoteVersion = " + ofVersion);
        sb.append(", connection = ").append(remoteAddress());
        sb.append(", datapath = ").append(formatDatapathId(datapathId));
        sb.append(", numBuffers = ").append(numBuffers);
        sb.append(", numTables = ").append(numTables);
        // At least two hex digits, e.g. 0xc7 gives "c7" and 5 gives "05".
        sb.append(", capabilities = 0x").append(String.format("%02x", capabilities));
        sb.append(",\n         ports = ");
        // The subclass appends the port list into the same buffer.
        appendPorts(sb);
        appendExtra(sb).append('}');
        return sb.toString();
    }
        
    // Send keep-alive probe
    private class KeepAliveTask extends TimerTask {
        /**
         * True when this run checks for a reply to a probe already sent. markReplied clears it,
         * and the run then does a normal interval check.
         */
        private boolean awaitingReply = false;

        KeepAliveTask(boolean awaitingReply) {
            this.awaitingReply = awaitingReply;
        }
        
        void markReplied() {
            awaitingReply = false;
        }
        
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // lastActivity counts any message from the switch, not only echo replies, as a sign of
            // life.
            long idleTime = now - lastActivity;
            if(awaitingReply) {
                // Disconnects only if nothing at all arrived during the timeout. Any recent
                // traffic goes back to normal interval scheduling instead.
                if(idleTime >= echoTimeoutMs) {
                    LOG.log(Level.WARNING, "OF: switch {0} timed out",
                            describeSwitch());
                    disconnect();
                } else {
                    scheduleKeepAlive(
                            Math.max(echoIntervalMs-idleTime,0), 
                            false);
                }
            } else {
                if(idleTime >= echoIntervalMs) {
                    LOG.log(Level.FINE, "OF: sending keep-alive to {0}",
                            describeSwitch());
                    // The next run checks for a reply echoTimeoutMs later. It is scheduled before
                    // the probe goes out, so even an instant reply marks it.
                    scheduleKeepAlive(echoTimeoutMs, true);
                    sendKeepAlive();
                } else {
                    // Waits only for the rest of the interval, e.g. with a 15000 ms interval and
                    // 4000 ms idle the next run is in 11000 ms.
                    scheduleKeepAlive(
                            Math.max(echoIntervalMs-idleTime,0), 
                            false);                    
                }
            }
        }
    }
    
    // track rules that are in pending state
    private class PendingRule {

        private String ruleId;
        private RateCallback listener;

        PendingRule(String ruleId, RateCallback listener) {
            this.ruleId = ruleId;
            this.listener = listener;
        }

        final String getRuleId() {
            return ruleId;
        }
        
        final RateCallback getListener() {
            return listener;
        }
    }
    
    protected interface CompletionCallback {
        public void invoke(Object... args);
    }
}
