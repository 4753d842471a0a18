/*
 * Drives one OpenFlow 1.0 switch connection for the controller. Incoming messages enter through
 * handleMessage, which sends each one by type to handlers for the handshake, features, port
 * changes, packet-ins, errors and barrier replies. A request that expects an answer first
 * registers a ResponseHandler in the transactions map under a new transaction ID and is then sent;
 * the matching ERROR or BARRIER_REPLY removes that handler and runs it, and abortTransactions
 * hands null to every handler still waiting. The ports map is filled from FEATURES_REPLY and kept
 * current by PORT_STATUS, while the rules map tracks flows added and deleted here.
 */
package com.pelnotec.rt.openflow;

import com.pelnotec.rt.controller.ControllerContext;
import com.pelnotec.rt.controller.util.IntConverter;
import com.pelnotec.rt.controller.util.MacAddressFormatter;
import com.pelnotec.rt.controller.util.PortNumberConverter;
import com.pelnotec.rt.controller.util.TransactionMap;
import com.pelnotec.rt.flow.model.ActionType;
import com.pelnotec.rt.flow.model.FlowDefinition;
import com.pelnotec.rt.flow.model.FlowRuleException;
import com.pelnotec.rt.flow.model.OpenFlowVersion;
import com.pelnotec.rt.openflow10.OF10FlowRule;
import com.pelnotec.rt.callback.RateCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openflow.protocol.OFBarrierRequest;
import org.openflow.protocol.OFEchoReply;
import org.openflow.protocol.OFEchoRequest;
import org.openflow.protocol.OFError;
import org.openflow.protocol.OFFeaturesReply;
import org.openflow.protocol.OFFeaturesRequest;
import org.openflow.protocol.OFFlowMod;
import org.openflow.protocol.OFFlowRemoved;
import org.openflow.protocol.OFHello;
import org.openflow.protocol.OFMatch;
import org.openflow.protocol.OFMessage;
import org.openflow.protocol.OFPacketIn;
import org.openflow.protocol.OFPacketOut;
import org.openflow.protocol.OFPhysicalPort;
import org.openflow.protocol.OFPort;
import org.openflow.protocol.OFPortStatus;
import org.openflow.protocol.OFType;
import org.openflow.protocol.action.OFAction;
import org.openflow.protocol.action.OFActionOutput;
import org.openflow.protocol.action.OFActionType;

/**
 * OpenFlow 1.0 implementation of the switch base class. It keeps three pieces of shared state, the
 * ports, rules and transactions, and turns controller requests into FlowMod, PacketOut, barrier
 * and echo messages on the channel inherited from AbstractSwitch.
 */
public class OpenFlow10Switch extends AbstractSwitch {

    private static final Logger log = Logger.getLogger("com.pelnotec.rt.controller.ofswitch");
    // identify protocol version supported by this implementation
    private static final OpenFlowVersion protocolVersion = OpenFlowVersion.openFlow10;
    // Match OFPortReason enum by array indexes
    private static final OFPortStatus.OFPortReason[] portReasons = OFPortStatus.OFPortReason.values();
    // default flow table priority
    private static final short defaultPriority = 10;
    // flow mod delete command
    private static final short deleteCommand = OFFlowMod.OFPFC_DELETE;
    // common empty lists
    private static final List<OFAction> noActions = Collections.emptyList();
    // common empty sets
    private static final Set<Enum<?>> noFlags = Collections.emptySet();

    /**
     * Empty port set used for the last two port fields of the placeholder table description in
     * getTables.
     */
    private static final Set<Short> noPorts = Collections.emptySet();

    /**
     * Callback for a pending transaction. handleMessage runs it with the reply, and
     * abortTransactions runs it with null. For ERROR replies, its return value decides whether
     * handleError still logs the error.
     */
    private static interface ResponseHandler {
        /*
         * Invoked upon receipt of a response to the transaction.
         *
         * @param response response message.
         * @return true if the response has been processed successfully,
         * and false to indicate an error.
         */
        boolean handleResponse(OFMessage response);
    }    
    // dedicated packetIn handler (to give it a worker thread)
    private PacketInHandler packetInHandler = null;
    // supported actions
    private int supportedActions;
    // list of ports on the switch
    private Map<Short, OFPhysicalPort> ports
            = Collections.synchronizedMap(new TreeMap<Short, OFPhysicalPort>());
    // set of rules installed on an OpenFlow1.0 switch (used for reconciliation).
    private Map<String, OF10FlowRule> rules
            = Collections.synchronizedMap(new HashMap<String, OF10FlowRule>());
    // in-flight transactions (e.g. BARRIER_REQUESTs)
    protected TransactionMap<ResponseHandler> transactions = new TransactionMap<ResponseHandler>();

    /**
     * The packetIn flag decides whether a PacketInHandler is created; the other arguments go
     * unchanged to the base class.
     */
    public OpenFlow10Switch(ControllerContext context, boolean packetIn,
            boolean needsInit, boolean needsFlush, int echoIntervalMs,
            int echoTimeoutMs, boolean startConnecting) {
        super(OpenFlowVersion.openFlow10, context,
                needsInit, needsFlush, echoIntervalMs,
                echoTimeoutMs, startConnecting);
        // leave packetInHandler==null if packetIn disabled.
        // will log warning if packetIn is received.
        if (packetIn) {
            // The handler gets a reference to this switch, so PACKET_IN work can be handed off
            // from the message path.
            this.packetInHandler = new PacketInHandler(this);
        }
    }

    /**
     * Returns a single entry with table id 0, the version label and empty flag and port sets,
     * because the features reply does not keep table details.
     */
    @Override
    public SwitchDescription getTables() {
        // should get this from switch - but not saved.
        // just include enough to ID switch version
        SwitchDescription sd = new SwitchDescription();
        sd.add(
                new SwitchDescription.SwitchDescriptionData((short) 0, "OpenFlow 1.0",
                noFlags, noFlags, noFlags, noFlags, noFlags,
                noFlags, noFlags, noFlags, noFlags, noFlags,
                noFlags, noFlags, noFlags, noPorts, noPorts));
        return sd;
    }

    /**
     * Scans the known ports in ascending key order and returns the number of the first port whose
     * name matches exactly, converted with PortNumberConverter. It returns -1 if no name matches
     * or no ports are known yet.
     */
    @Override
    public long getPortNumberByName(String name) {
        // Iterating a synchronizedMap view requires holding the map's own lock, otherwise a
        // concurrent PORT_STATUS update could change the map mid-iteration.
        synchronized (ports) {
            Iterator<OFPhysicalPort> it = this.ports.values().iterator();
            while (it.hasNext()) {
                OFPhysicalPort port = it.next();
                if (port.getName().equals(name)) {
                    return PortNumberConverter.toLong(port.getPortNumber());
                }
            }
        }
        return -1;
    }

    /**
     * Called by Controller when a message arrives from switch.
     *
     * @param msg
     */
    public void handleMessage(OFMessage msg) {
        // use FINE level to exclude echo requests
        if (log.isLoggable(Level.FINE) && msg.getType() != OFType.ECHO_REQUEST) {
            log.log(Level.FINE, "OF1.0: received {0} from {1}",
                    new Object[]{msg.getType(), this.remoteAddress()});
        }
        // update timestamp for last received message
        this.lastActivity = System.currentTimeMillis();
        // The arrival time is set before dispatch, so every message type, including ones that are
        // not handled, counts as activity for the keep-alive logic in the base class.
        switch (msg.getType()) {
            case HELLO:
                this.handleHello((OFHello) msg);
                break;
            // Only the transaction ID is passed on, because the echo reply must carry the
            // request's xid to match it.
            case ECHO_REQUEST:
                this.handleEchoRequest(msg.getXid());
                break;
            case ECHO_REPLY:
                this.handleEchoReply();
                break;
            case FEATURES_REPLY:
                this.handleFeaturesReply((OFFeaturesReply) msg);
                break;
            case PACKET_IN:
                this.handlePacketIn((OFPacketIn) msg);
                break;
            case PORT_STATUS:
                this.handlePortStatus((OFPortStatus) msg);
                break;
            case FLOW_REMOVED:
                OFFlowRemoved flowRemoved = (OFFlowRemoved) msg;
                this.handleFlowRemoved(flowRemoved.getCookie(), flowRemoved.getReason());
                break;
            case ERROR:
                boolean error = true;
                // The transaction is removed before its handler runs, so a later reply with the
                // same xid finds no handler. For a FlowMod, an ERROR followed by the barrier's
                // BARRIER_REPLY therefore completes the transaction only once.
                ResponseHandler handler = this.transactions.remove(msg.getXid());
                if (handler != null) {
                    // invoke response handler callback; the error is logged
                    // unless the handler rejects the response
                    error = handler.handleResponse(msg);
                }
                // Both handler types in this class return true for any non-null message, so an
                // error that matches a transaction is still logged through handleError after its
                // callback runs.
                if (error) {
                    this.handleError((OFError) msg);
                }
                break;
            // A barrier reply with no registered handler, for example one already resolved by an
            // earlier ERROR or cleared by abortTransactions, is dropped silently.
            case BARRIER_REPLY:
                handler = this.transactions.remove(msg.getXid());
                if (handler != null) {
                    // invoke response handler callback
                    handler.handleResponse(msg);
                }
                break;
            default:
                if (log.isLoggable(Level.WARNING)) {
                    log.log(Level.WARNING, "OF1.0: unhandled message {0} from {1}",
                            new Object[]{msg.getType(), this.remoteAddress()});
                }
        }
    }

    /**
     * A HELLO is accepted only while the connection is still disconnected. Any later HELLO is
     * logged and otherwise ignored.
     */
    private void handleHello(OFHello msg) {
        if (this.connectionState == ConnectionState.disconnected) {
            // If the switch offers a version code equal to or above 1.0, this side settles on 1.0.
            // A lower code gets a HELLO_FAILED/INCOMPATIBLE error that echoes the HELLO's xid and
            // carries a text reason, and then the channel is closed.
            int remoteVersion = msg.getVersion();
            // accept greater or equal version
            if (remoteVersion >= protocolVersion.getCode()) {
                // HELLO received OK (no version conflict)
                this.channel.setOpenFlow10();
            } else {
                // reject HELLO
                log.log(Level.WARNING,
                        "OF1.0: {0} unsupported: OF version = {1}, minimum supported = {2}",
                        new Object[]{this.describeSwitch(), Byte.valueOf((byte) remoteVersion), protocolVersion});
                String errorString = "Minimum supported OpenFlow version is "
                        + protocolVersion + " (" + remoteVersion + " requested)";
                // need to reply with a HELLO_FAILED error
                this.sendError(OFError.OFErrorType.OFPET_HELLO_FAILED,
                        OFError.OFHelloFailedCode.OFPHFC_INCOMPATIBLE, msg.getXid(),
                        errorString.getBytes(charset));
                // The error is sent before closing so the switch can learn why the connection
                // ended.
                this.channel.close();
            }
        } else {
            log.log(Level.WARNING,
                    "OF1.0: unexpected HELLO received from {0} ({1})",
                    new Object[]{this.describeSwitch(), this.connectionState.name()});
        }
    }

    /**
     * The features reply is used only in the capabilities state, which follows the handshake that
     * sent the FeaturesRequest. It saves the action bitmask for getFeatureFlags, rebuilds the port
     * table, and passes the datapath ID, buffer count, table count and capabilities to the base
     * class.
     */
    private void handleFeaturesReply(OFFeaturesReply msg) {
        if (this.connectionState == ConnectionState.capabilities) {
            // store supported actions as bitmask
            this.supportedActions = msg.getActions();
            // record port details
            this.ports.clear();
            // The map is cleared first so that ports left over from an earlier connection to this
            // switch do not survive the rebuild.
            for (OFPhysicalPort p : msg.getPorts()) {
                this.ports.put(Short.valueOf(p.getPortNumber()), p);
            }
            this.handleFeatures(msg.getDatapathId(), msg.getBuffers(),
                    msg.getTables(), msg.getCapabilities());
        } else {
            log.log(Level.WARNING,
                    "OF1.0: unexpected FEATURES_REPLY received from {0} ({1})",
                    new Object[]{this.describeSwitch(), this.connectionState.name()});
        }
    }

    /**
     * Without a PacketInHandler, a PACKET_IN is only logged. At FINER level the packet bytes are
     * parsed into an OFMatch, using OFPP_ALL as the in-port, just so the log shows the packet's
     * header fields.
     */
    private void handlePacketIn(OFPacketIn msg) {
        if (this.packetInHandler != null) {
            this.packetInHandler.handle(msg);
        } else {
            log.log(Level.WARNING, "OF1.0: unexpected PACKET_IN from {0}",
                    this.remoteAddress());
            if (log.isLoggable(Level.FINER)) {
                OFMatch flowMatch = new OFMatch();
                flowMatch.loadFromPacket(msg.getPacketData(), OFPort.OFPP_ALL.getValue());
                log.log(Level.FINER, "OF1.0: unhandled packet: {0}", flowMatch);
            }
        }
    }

    private void handlePortStatus(OFPortStatus msg) {
        // The reason byte is used as an ordinal index into the OFPortReason values, so an index
        // past the end is rejected and logged before any indexing happens.
        if (msg.getReason() >= portReasons.length) {
            log.log(Level.SEVERE, "OF1.0: illegal reason in PortStatus from {0}: {1}",
                    new Object[]{this.remoteAddress(), Byte.valueOf(msg.getReason())});
        } else {
            OFPhysicalPort port = msg.getDesc();
            switch (portReasons[msg.getReason()]) {
                // ADD and MODIFY both replace the whole entry with the new port description, keyed
                // by port number.
                case OFPPR_ADD:
                case OFPPR_MODIFY:
                    // update port attributes
                    this.ports.put(Short.valueOf(port.getPortNumber()), port);
                    break;
                // Deleting a port that was never recorded does nothing except log a warning.
                case OFPPR_DELETE:
                    // delete port
                    if (this.ports.remove(Short.valueOf(port.getPortNumber())) == null) {
                        log.log(Level.WARNING, "OF1.0: unknown port {0} removed from {1}",
                                new Object[]{Short.valueOf(port.getPortNumber()), this.remoteAddress()});
                    }
                    break;
            }
        }
    }

    /**
     * Logs the error when its type is known and disconnects on HELLO_FAILED. An unknown type has
     * already been logged by parseErrorType and is otherwise ignored.
     */
    private void handleError(OFError msg) {
        OFError.OFErrorType errorType = this.parseErrorType(msg);
        if (errorType != null) {
            // log errors
            this.logError(errorType,
                    this.lookupErrorCode(errorType, IntConverter.convert(msg.getErrorCode())), msg);
            // take actions that should result in a switch disconnecting
            switch (errorType) {
                case OFPET_HELLO_FAILED:
                    this.disconnect();
                    break;
            }
        }
    }

    /**
     * For ASCII-flagged errors the payload is decoded with the base class charset and shown as
     * text; otherwise the offending message carried in the error is logged.
     */
    private final void logError(OFError.OFErrorType errorType, Enum<?> errorCode, OFError msg) {
        String logMsg = "OF1.0: error from {0}: type = {1}, code = {2}";
        if (msg.isErrorIsAscii()) {
            // log known type with error string
            log.log(Level.WARNING,
                    logMsg + ", message = {3}",
                    new Object[]{this.remoteAddress(), errorType, errorCode, new String(msg.getError(), charset)});
        } else {
            // log known type with offending message
            log.log(Level.WARNING,
                    logMsg + ", cause = {3}",
                    new Object[]{this.remoteAddress(), errorType, errorCode, msg.getOffendingMsg()});
        }
    }

    /**
     * Converts the error type with IntConverter and uses it as an ordinal into OFErrorType. A
     * value of 0 gives the first constant, and a value past the last constant gives null after a
     * SEVERE log.
     */
    private OFError.OFErrorType parseErrorType(OFError msg) {
        // check for known type before indexing the enum values
        int errorType = IntConverter.convert(msg.getErrorType());
        if (errorType < OFError.OFErrorType.values().length) {
            return OFError.OFErrorType.values()[errorType];
        }
        log.log(Level.SEVERE, "OF1.0: unknown error type {0} from {1}",
                new Object[]{errorType, this.remoteAddress()});
        return null;
    }

    /**
     * Maps a numeric code to the code enum for the given type, by ordinal. A type with no case in
     * the switch, or a code past the end of its enum, falls through to the SEVERE log and returns
     * null. A null type returns null without logging.
     */
    private Enum<?> lookupErrorCode(OFError.OFErrorType errorType, int code) {
        if (errorType != null) {
            try {
                switch (errorType) {
                    case OFPET_HELLO_FAILED:
                        return OFError.OFHelloFailedCode.values()[code];
                    case OFPET_BAD_REQUEST:
                        return OFError.OFBadRequestCode.values()[code];
                    case OFPET_BAD_ACTION:
                        return OFError.OFBadActionCode.values()[code];
                    case OFPET_FLOW_MOD_FAILED:
                        // lookup by enum order
                        return OFError.OFFlowModFailedCode.values()[code];
                    case OFPET_PORT_MOD_FAILED:
                        // lookup by enum order
                        return OFError.OFPortModFailedCode.values()[code];
                    case OFPET_QUEUE_OP_FAILED:
                        // lookup by enum order
                        return OFError.OFQueueOpFailedCode.values()[code];
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
            }
            log.log(Level.SEVERE, "OF1.0: unknown error code {0} for type {1}, from {2}",
                    new Object[]{code, errorType, this.remoteAddress()});
        }
        return null;
    }

    /**
     * List of known ports on the switch.
     *
     * @return list of known ports.
     */
    @Override
    protected Collection<PortInfo> getPorts() {
        // Builds a fresh list under the map lock, so callers can iterate the result while
        // PORT_STATUS updates continue.
        synchronized (this.ports) {
            List<PortInfo> pi = new ArrayList<PortInfo>(this.ports.size());
            for (OFPhysicalPort port : this.ports.values()) {
                pi.add(new PortInfo(port));
            }
            return pi;
        }
    }

    /**
     * Map bitmask field describing the actions supported by the switch to an
     * easier to use form, as expected by the controller.
     *
     * @return map of supported actions
     */
    @Override
    protected Map<String, Boolean> getFeatureFlags() {
        // The map is built from the bitmask saved from FEATURES_REPLY; before that reply arrives
        // the mask is 0, so every action reports false.
        return new ActionSupportMap(this.supportedActions);
    }

    /**
     * Include port details.
     *
     * @param sb string builder
     * @return string builder
     */
    @Override
    protected StringBuilder appendPorts(StringBuilder sb) {
        // The first port is printed without a separator; each later one is preceded by a comma and
        // a newline with indentation.
        boolean first = true;
        synchronized (this.ports) {
            for (OFPhysicalPort p : this.ports.values()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",\n                 ");
                }
                sb.append(OpenFlow10Switch.describePort(p));
            }
        }
        return sb;
    }

    @Override
    protected void sendHandshake() {
        // The HELLO is sent with the library's default header and xid; the reply is handled by
        // handleHello.
        this.sendMessage(new OFHello());
    }

    @Override
    protected void onHandshakeComplete() {
        // Requesting features after the handshake starts the capabilities step, whose reply
        // handleFeaturesReply accepts.
        this.sendMessage(new OFFeaturesRequest());
    }

    @Override
    protected void sendKeepAlive() {
        this.sendMessage(new OFEchoRequest());
    }

    @Override
    protected void sendEchoReply(int transactionID) {
        OFEchoReply msg = new OFEchoReply();
        msg.setXid(transactionID);
        this.sendMessage(msg);
    }

    @Override
    protected void sendBarrier(final CompletionCallback callback) {
        // Handler for a stand-alone barrier: both a BARRIER_REPLY and any other reply complete the
        // callback. A null response, sent only by abortTransactions, skips the callback and
        // returns false.
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public boolean handleResponse(OFMessage response) {
                // aborted transaction sends null response
                if (response != null) {
                    switch (response.getType()) {
                        case BARRIER_REPLY:
                            if (callback != null) {
                                callback.invoke();
                            }
                            break;
                        default:
                            log.log(Level.WARNING, "OF1.0: unexpected response for transaction {0} from {1}: {2}",
                                    new Object[]{Integer.valueOf(response.getXid()), OpenFlow10Switch.this.remoteAddress(), response.getType()});
                            if (callback != null) {
                                callback.invoke();
                            }
                    }
                    return true;
                } else {
                    // no response received
                    return false;
                }
            }
        };
        OFBarrierRequest msg = new OFBarrierRequest();
        // note - must register response callback before sending request
        int transactionID = this.transactions.add(handler);
        msg.setXid(transactionID);
        this.sendMessage(msg);
    }

    /**
     * Passing a null callback means the delete FlowMod is sent with no barrier and no completion
     * notice.
     */
    @Override
    protected void flushRules() {
        // clear all flows
        this.deleteFlows(null, null);
    }

    @Override
    public void deleteFlows(Set<Integer> tableIds, final RateCallback callback) {
        CompletionCallback completionCallback = null;
        if (callback != null) {
            // The same adapter is passed as both success and error callback, so the RateCallback
            // receives onResult(true) once the barrier or an error closes the transaction. An
            // aborted transaction also runs it through the error path.
            completionCallback = new CompletionCallback() {
                @Override
                public void invoke(Object... args) {
                    callback.onResult(true);
                }
            };
        }
        this.sendFlowMod(OpenFlow10Switch.deleteCommand, OFPacketOut.BUFFER_ID_NONE,
                0x0, 0, 0, 0, 0, new OFMatch(), noActions, completionCallback, completionCallback);
    }

    @Override
    protected void initialize() {
        // install a default rule uses normal switching
        OFActionOutput action = new OFActionOutput(OFPort.OFPP_NORMAL.getValue(), (short) 0);
        // Sent with priority 10 and no callbacks, so no barrier follows; any failure shows up only
        // as a logged ERROR.
        this.sendFlowMod(OFFlowMod.OFPFC_ADD, OFPacketOut.BUFFER_ID_NONE, 0x0, 0, 0, 0,
                OpenFlow10Switch.defaultPriority, new OFMatch(), Collections.singletonList((OFAction) action), null, null);
    }

    @Override
    protected boolean hasRule(String name) {
        // This checks the local record, not the switch, so a flow that expired or was removed on
        // the switch still reports true until removeRule or deleteRule drops it.
        return this.rules.containsKey(name);
    }

    @Override
    public Map<String, FlowDefinition> getRules(String filter) {
        Map<String, FlowDefinition> currentRules = new HashMap<String, FlowDefinition>();
        synchronized (this.rules) {
            for (OF10FlowRule rule : this.rules.values()) {
                if (filter == null || rule.getName().equals(filter)) {
                    currentRules.put(rule.getName(), rule.getEntry());
                }
            }
        }
        return currentRules;
    }

    @Override
    protected void removeRule(String name) {
        this.rules.remove(name);
    }

    @Override
    protected void addRule(FlowDefinition flowDef, CompletionCallback successCallback,
            CompletionCallback errorCallback, final int cookie) throws FlowRuleException {
        OF10FlowRule fr = new OF10FlowRule(flowDef);
        // The rule is recorded before the FlowMod is sent, and a rule with the same name replaces
        // the earlier entry. A failed install still leaves the entry here unless it is removed
        // through removeRule.
        this.rules.put(fr.getName(), fr);
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "OF1.0: adding {0} to {1}, cookie = {2}",
                    new Object[]{fr, this.remoteAddress(), formatHex((long) cookie)});
        }
        // The int cookie is widened to long for the FlowMod. Because callbacks are given,
        // sendFlowMod follows the ADD with a barrier on the same xid.
        this.sendFlowMod(OFFlowMod.OFPFC_ADD, OFPacketOut.BUFFER_ID_NONE, cookie, 3,
                fr.getIdleTimeout(), fr.getHardTimeout(), fr.getPriority(), fr.getMatch(), fr.getActions(),
                successCallback, errorCallback);
    }

    @Override
    public boolean deleteRule(String ruleName) {
        OF10FlowRule fr = this.rules.remove(ruleName);
        if (fr != null) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "OF1.0: deleting rule {0} from {1}",
                        new Object[]{fr, this.remoteAddress()});
            }
            // delete flow from flow table (no callback)
            this.sendFlowMod(OFFlowMod.OFPFC_DELETE_STRICT, OFPacketOut.BUFFER_ID_NONE, 0x0, 1, fr.getIdleTimeout(),
                    fr.getHardTimeout(), fr.getPriority(), fr.getMatch(), fr.getActions(), null, null);
            return true;
        }
        if (log.isLoggable(Level.WARNING)) {
            log.log(Level.WARNING, "OF1.0: rule {0} not found on {1}", new Object[]{ruleName, this.remoteAddress()});
        }
        return false;
    }

    @Override
    protected void abortTransactions() {
        // takeAll empties the map, so each pending handler is called exactly once, with null to
        // signal that no reply will come.
        for (ResponseHandler callback : this.transactions.takeAll()) {
            callback.handleResponse(null);
        }
    }

    /**
     * Send a FlowMod message.
     *
     * @param command
     * @param bufferID
     * @param cookie
     * @param flags
     * @param idleTimeout
     * @param hardTimeout
     * @param priority
     * @param match
     * @param actions
     * @param successCallback
     * @param errorCallback
     */
    void sendFlowMod(short command, int bufferID, long cookie, int flags,
            int idleTimeout, int hardTimeout, int priority, OFMatch match,
            List<OFAction> actions, CompletionCallback successCallback,
            CompletionCallback errorCallback) {
        this.sendFlowMod(command, bufferID, cookie, OFPort.OFPP_NONE, flags,
                idleTimeout, hardTimeout, priority, match, actions,
                successCallback, errorCallback);
    }

    /**
     * Builds and sends one FlowMod. When either callback is set, it registers a handler and sends
     * a barrier with the same xid right after the FlowMod. An ERROR for the FlowMod, or the
     * BARRIER_REPLY if no error came first, then resolves the transaction.
     */
    private void sendFlowMod(short command, int bufferID, final long cookie, OFPort outPort, int flags,
            int idleTimeout, int hardTimeout, int priority, OFMatch match,
            List<OFAction> actions, final CompletionCallback successCallback,
            final CompletionCallback errorCallback) {
        OFFlowMod msg = new OFFlowMod();
        msg.setCommand(command);
        msg.setOutPort(outPort);
        msg.setBufferId(bufferID);
        msg.setCookie(cookie);
        // Each int field passes through IntConverter before being set on the message's narrower
        // fields.
        msg.setFlags(IntConverter.convert(flags));
        msg.setIdleTimeout(IntConverter.convert(idleTimeout));
        msg.setHardTimeout(IntConverter.convert(hardTimeout));
        msg.setPriority(IntConverter.convert(priority));
        msg.setMatch(match);
        msg.setActions(actions);
        OFBarrierRequest barrier = null;
        // only include barrier/callback if client expects some response
        if (successCallback != null || errorCallback != null) {
            // An ERROR reply passes the parsed error type and code to errorCallback; a null type
            // from parseErrorType gives a null code. Any other reply type is logged, and
            // errorCallback runs with no arguments.
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public boolean handleResponse(OFMessage response) {
                    // aborted transaction sends null response
                    if (response != null) {
                        switch (response.getType()) {
                            case BARRIER_REPLY:
                                if (successCallback != null) {
                                    successCallback.invoke();
                                }
                                break;
                            case ERROR:
                                OFError errorMsg = (OFError) response;
                                OFError.OFErrorType errorType = OpenFlow10Switch.this.parseErrorType(errorMsg);
                                if (errorCallback != null) {
                                    errorCallback.invoke(errorType,
                                            OpenFlow10Switch.this.lookupErrorCode(errorType, errorMsg.getErrorCode()));
                                }
                                break;
                            default:
                                log.log(Level.WARNING, "OF1.0: unexpected response for transaction {0} from {1}: {2}",
                                        new Object[]{Integer.valueOf(response.getXid()), OpenFlow10Switch.this.remoteAddress(), response.getType()});
                                if (errorCallback != null) {
                                    errorCallback.invoke();
                                }
                        }
                        return true;
                    } else {
                        // A null response comes only from abortTransactions. The cookie is
                        // narrowed to int to key the pendingRules entry, and errorCallback then runs
                        // with no arguments.
                        log.log(Level.FINE, "OF1.0: transaction {0} aborted from {1}", new Object[]{Long.valueOf(cookie), OpenFlow10Switch.this.remoteAddress()});
                        // The cast keeps the low 32 bits, which returns the cookie to the int that
                        // addRule widened.
                        OpenFlow10Switch.this.pendingRules.remove((int) cookie);
                        if (errorCallback != null) {
                            errorCallback.invoke();
                        }
                        return false;
                    }
                }
            };
            barrier = new OFBarrierRequest();
            int transactionID = this.transactions.add(handler);
            msg.setXid(transactionID);
            barrier.setXid(transactionID);
        }
        // The FlowMod goes out before the barrier, so the switch handles the modification before
        // it answers the barrier.
        this.sendMessage(msg);
        if (barrier != null) {
            this.sendMessage(barrier);
        }
    }

    /**
     * Send a PacketOut message.
     *
     * @param bufferID
     * @param packet
     * @param inPort
     * @param actions
     */
    void sendPacketOut(int bufferID, byte[] packet, short inPort, List<OFAction> actions) {
        // Uses the given actions as set; the caller's bufferID decides whether the switch resends
        // one of its buffered packets or the supplied packet bytes.
        OFPacketOut msg = new OFPacketOut().setPacketData(packet).setActions(actions).setBufferId(bufferID);
        // The actions length is the sum of each action's getLengthU. A single OpenFlow 1.0 output
        // action is 8 bytes, so one output gives 8. The sum is cast to short.
        msg.setActionsLength((short) actions.stream().mapToInt(OFAction::getLengthU).sum());
        msg.setInPort(inPort);
        this.sendMessage(msg);
    }

    /**
     * The error code written is the ordinal of the enum passed as errno, so the code enum's order
     * must follow the protocol numbering.
     */
    private void sendError(OFError.OFErrorType errCode, Enum<?> errno, int transactionID, byte[] data) {
        OFError msg = new OFError();
        msg.setErrorType(errCode);
        msg.setErrorCode((short) errno.ordinal());
        msg.setXid(transactionID);
        msg.setError(data);
        this.sendMessage(msg);
    }

    /**
     * Every outgoing message passes through here. FINE logging skips echo replies, to match the
     * receive side, which skips echo requests.
     */
    private final void sendMessage(OFMessage msg) {
        if (log.isLoggable(Level.FINE) && msg.getType() != OFType.ECHO_REPLY) {
            log.log(Level.FINE, "OF1.0: sending {0} to {1}", new Object[]{msg.getType(), this.remoteAddress()});
        }
        this.channel.send(msg);
    }

    /**
     * Config is printed as at least two hex digits and state and feature fields as at least four,
     * each with a 0x prefix.
     */
    private static final String describePort(OFPhysicalPort port) {
        return "Port{"
                + "number = " + PortNumberConverter.toLong(port.getPortNumber())
                + ", address = " + MacAddressFormatter.format(port.getHardwareAddress())
                + ", name = " + port.getName()
                + ", config = 0x" + String.format("%02x", port.getConfig())
                + ", state = 0x" + String.format("%04x", port.getState())
                + ", current  = 0x" + String.format("%04x", port.getCurrentFeatures())
                + ", advertised = 0x" + String.format("%04x", port.getAdvertisedFeatures())
                + ", supported = 0x" + String.format("%04x", port.getSupportedFeatures())
                + ", peer = 0x" + String.format("%04x", port.getPeerFeatures()) + '}';
    }

    /**
     * Turns the FEATURES_REPLY action bitmask into action-name to boolean entries. Bit n stands
     * for the OFActionType with ordinal n, so a mask of 0x1 marks only output as supported.
     */
    private static class ActionSupportMap extends HashMap<String, Boolean> {

        // bit mask for each action type in bit field:
        private static final long outputMask = 1L << OFActionType.OUTPUT.ordinal();
        private static final long setVlanVidMask = 1L << OFActionType.SET_VLAN_VID.ordinal();
        private static final long setVlanPcpMask = 1L << OFActionType.SET_VLAN_PCP.ordinal();
        private static final long stripVlanMask = 1L << OFActionType.STRIP_VLAN.ordinal();
        private static final long setEthSrcMask = 1L << OFActionType.SET_DL_SRC.ordinal();
        private static final long setEthDstMask = 1L << OFActionType.SET_DL_DST.ordinal();
        private static final long setIpSrcMask = 1L << OFActionType.SET_NW_SRC.ordinal();
        private static final long setIpDstMask = 1L << OFActionType.SET_NW_DST.ordinal();
        private static final long setIpDscpMask = 1L << OFActionType.SET_NW_TOS.ordinal();
        private static final long setTpSrcMask = 1L << OFActionType.SET_TP_SRC.ordinal();
        private static final long setTpDstMask = 1L << OFActionType.SET_TP_DST.ordinal();
        private static final long opaqueEnqueueMask = 1L << OFActionType.OPAQUE_ENQUEUE.ordinal();

        /**
         * TCP, UDP and ICMP setters share the transport source and destination bits, so
         * set_icmp_type follows the same bit as set_tcp_src_port.
         */
        ActionSupportMap(long bitmask) {
            this.put(ActionType.output.getName(), (bitmask & outputMask) != 0L);
            this.put(ActionType.set_vlan_vid.getName(), (bitmask & setVlanVidMask) != 0L);
            this.put(ActionType.set_vlan_pcp.getName(), (bitmask & setVlanPcpMask) != 0L);
            this.put(ActionType.strip_vlan.getName(), (bitmask & stripVlanMask) != 0L);
            this.put(ActionType.set_eth_src.getName(), (bitmask & setEthSrcMask) != 0L);
            this.put(ActionType.set_eth_dst.getName(), (bitmask & setEthDstMask) != 0L);
            this.put(ActionType.set_ip_src.getName(), (bitmask & setIpSrcMask) != 0L);
            this.put(ActionType.set_ip_dst.getName(), (bitmask & setIpDstMask) != 0L);
            this.put(ActionType.set_ip_dscp.getName(), (bitmask & setIpDscpMask) != 0L);
            this.put(ActionType.set_tcp_src_port.getName(), (bitmask & setTpSrcMask) != 0L);
            this.put(ActionType.set_tcp_dst_port.getName(), (bitmask & setTpDstMask) != 0L);
            this.put(ActionType.set_udp_src_port.getName(), (bitmask & setTpSrcMask) != 0L);
            this.put(ActionType.set_udp_dst_port.getName(), (bitmask & setTpDstMask) != 0L);
            this.put(ActionType.set_icmp_type.getName(), (bitmask & setTpSrcMask) != 0L);
            this.put(ActionType.set_icmp_code.getName(), (bitmask & setTpDstMask) != 0L);
            this.put(ActionType.enqueue.getName(), (bitmask & opaqueEnqueueMask) != 0L);
        }
    }

}
