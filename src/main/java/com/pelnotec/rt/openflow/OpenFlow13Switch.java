/*
 * Manages one switch connection over OpenFlow 1.3. handleMessage dispatches each incoming message
 * by type. The handshake runs as follows: sendHandshake advertises a version bitmap, handleHello
 * picks the channel's protocol version, and onHandshakeComplete asks for port descriptions, table
 * features and switch features, whose replies fill the shared ports and tableFeatures maps. Flow
 * rules are kept by name in rules and pushed as flow mods through sendFlowModMessage. When a
 * caller needs completion or error notice, a barrier with the same xid is sent and a
 * ResponseHandler is registered in transactions. handleMessage later takes that handler out for
 * the matching ERROR or BARRIER_REPLY, and abortTransactions hands every pending one a null reply.
 */
package com.pelnotec.rt.openflow;

import com.pelnotec.rt.controller.ControllerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openflow.protocol.OFMessage;
import org.openflow.protocol.openflow_1_3.OFBarrierRequest;
import org.openflow.protocol.openflow_1_3.OFEchoReply;
import org.openflow.protocol.openflow_1_3.OFEchoRequest;
import org.openflow.protocol.openflow_1_3.OFError;
import org.openflow.protocol.openflow_1_3.OFError.OFErrorType;
import org.openflow.protocol.openflow_1_3.OFError.OFHelloFailedCode;
import org.openflow.protocol.openflow_1_3.OFFeaturesReply;
import org.openflow.protocol.openflow_1_3.OFFeaturesRequest;
import org.openflow.protocol.openflow_1_3.OFFlowMod;
import org.openflow.protocol.openflow_1_3.OFFlowRemoved;
import org.openflow.protocol.openflow_1_3.OFGroup;
import org.openflow.protocol.openflow_1_3.OFHello;
import org.openflow.protocol.openflow_1_3.OFMatch;
import org.openflow.protocol.openflow_1_3.OFPacketIn;
import org.openflow.protocol.openflow_1_3.OFPacketOut;
import org.openflow.protocol.openflow_1_3.OFPhysicalPort;
import org.openflow.protocol.openflow_1_3.OFPort;
import org.openflow.protocol.openflow_1_3.OFPortStatus;
import org.openflow.protocol.openflow_1_3.OFPortStatus.OFPortReason;
import org.openflow.protocol.openflow_1_3.OFStatisticsReply;
import org.openflow.protocol.openflow_1_3.OFStatisticsRequest;
import org.openflow.protocol.openflow_1_3.OFType;
import org.openflow.protocol.openflow_1_3.action.OFAction;
import org.openflow.protocol.openflow_1_3.action.OFActionType;
import org.openflow.protocol.openflow_1_3.hello.OFHelloElement;
import org.openflow.protocol.openflow_1_3.hello.OFHelloElementType;
import org.openflow.protocol.openflow_1_3.hello.OFHelloElementVersionBitmap;
import org.openflow.protocol.openflow_1_3.instruction.OFInstruction;
import org.openflow.protocol.openflow_1_3.statistics.OFPortDescription;
import org.openflow.protocol.openflow_1_3.statistics.OFStatistics;
import org.openflow.protocol.openflow_1_3.statistics.OFStatisticsType;
import org.openflow.protocol.openflow_1_3.statistics.OFTableFeatures;

import com.pelnotec.rt.controller.util.IntConverter;
import com.pelnotec.rt.controller.util.MacAddressFormatter;
import com.pelnotec.rt.controller.util.PortNumberConverter;
import com.pelnotec.rt.controller.util.TableIdConverter;
import com.pelnotec.rt.controller.util.TransactionMap;
import com.pelnotec.rt.flow.actions.OF13FlowRule;
import com.pelnotec.rt.flow.actions.TableFeatures;
import com.pelnotec.rt.flow.model.ActionType;
import com.pelnotec.rt.flow.model.FlowDefinition;
import com.pelnotec.rt.flow.model.FlowRuleException;
import com.pelnotec.rt.flow.model.OpenFlowVersion;
import com.pelnotec.rt.callback.RateCallback;

public class OpenFlow13Switch extends AbstractSwitch {

    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.controller.ofswitch");

    /**
     * Used only in the warning logged when the peer's version is rejected in handleHello.
     */
    private final static byte ofVersion = OFMessage.OFP_VERSION;
    /**
     * Cached enum values, indexed directly by the reason byte of a PORT_STATUS message;
     * handlePortStatus checks the index against this length first.
     */
    private final static OFPortReason[] portReasons = OFPortReason.values();
    private final static short defaultTableId = 3;
    /**
     * Shared immutable empty list, so the delete flow mods built in deleteFlows carry no
     * instructions.
     */
    private final static List<OFInstruction> emptyInstructions = Collections.emptyList();

    /**
     * The order matters: handleHello's rejection text names the last entry as the minimum
     * supported version, so the oldest version must stay last.
     */
    private final static OpenFlowVersion[] supportedVersions = {
        OpenFlowVersion.openFlow13,
        OpenFlowVersion.openFlow10
    };

    /**
     * OR of each supported version's bitmask, built once in the static block below and sent as the
     * single bitmap in our HELLO.
     */
    private final static int versionBitmap;
    static {
        int bitmap = 0;
        for(OpenFlowVersion version : supportedVersions) {
            bitmap |= version.getBitmask();
        }
        versionBitmap = bitmap;
    }

    // Track state
    private PacketInHandler13 packetInHandler = null;
    /**
     * Action bitmask read by OutputActionMap; handleFeaturesReply resets it to 0 before the
     * features are processed.
     */
    private int supportedActions;
    /**
     * Keyed by the wire port number, in TreeMap order. The synchronized wrapper only guards single
     * calls, so every iteration below holds the map's lock explicitly.
     */
    private Map<Integer, OFPhysicalPort> ports = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Flow rules installed through this object, keyed by rule name. A second rule with the same
     * name replaces the first.
     */
    private Map<String, OF13FlowRule> rules = Collections.synchronizedMap(new HashMap<>());
    /**
     * Table features in the order the replies arrived. Its key set is the set of table IDs that
     * deleteFlows clears when no tables are given.
     */
    private LinkedHashMap<Integer, TableFeatures> tableFeatures = new LinkedHashMap<>();
    /**
     * Maps an allocated xid to the handler waiting for its reply. add returns the xid, remove
     * takes the handler out so it runs at most once, and takeAll drains everything on abort.
     */
    private TransactionMap<ResponseHandler> transactions = new TransactionMap<>();

    /**
     * Callback for a tracked transaction. A null reply means the transaction was aborted. For an
     * ERROR reply, returning true tells handleMessage to also run the generic handleError.
     */
    private interface ResponseHandler {
        public boolean handle(org.openflow.protocol.openflow_1_3.OFMessage reply);
    }

    /**
     * The packetIn flag decides whether PACKET_IN messages go to a PacketInHandler13 bound to this
     * switch; without it they are only logged.
     */
    public OpenFlow13Switch(ControllerContext context,
                            boolean packetIn,
                            boolean needsInit,
                            boolean needsFlush,
                            int echoIntervalMs,
                            int echoTimeoutMs,
                            boolean startConnecting) {
        super(OpenFlowVersion.openFlow13, context, needsInit, needsFlush, echoIntervalMs,
              echoTimeoutMs, startConnecting);
        if(packetIn) packetInHandler = new PacketInHandler13(this);
    }

    @Override
    public SwitchDescription getTables() {
        SwitchDescription table = null;
        if(tableFeatures != null) {
            table = new SwitchDescription();
            for(TableFeatures feature : tableFeatures.values()) {
                table.add(feature.toRecord());
            }
        }
        return table;
    }

    @Override
    public long getPortNumberByName(String name) {
        synchronized(ports) {
            for(OFPhysicalPort p : ports.values()) {
                if(p.getName().equals(name))
                    return PortNumberConverter.convert(p.getPortNumber());
            }
            return -1L;
        }
    }

    public void handleMessage(org.openflow.protocol.openflow_1_3.OFMessage message) {
        // Echo requests are left out of the fine log. lastActivity is then stamped for every
        // message type, before dispatch, so any traffic counts as activity.
        if(LOG.isLoggable(Level.FINE) && message.getType() != OFType.ECHO_REQUEST) LOG.log(Level.FINE, "OF1.3: received {0} from {1}",new Object[] { message.getType(), getAddress() });
        lastActivity = System.currentTimeMillis();
        ResponseHandler response = null;
        switch(message.getType()) {
        case HELLO:
            handleHello((OFHello)message);
            break;
        case ECHO_REQUEST:
            handleEchoRequest(message.getXid());
            break;
        case ECHO_REPLY:
            handleEchoReply();
            break;
        case FEATURES_REPLY:
            handleFeaturesReply((OFFeaturesReply)message);
            break;
        case PACKET_IN:
            handlePacketIn((OFPacketIn)message);
            break;
        case STATS_REPLY:
            handleStatsReply((OFStatisticsReply)message);
            break;
        case PORT_STATUS:
            handlePortStatus((OFPortStatus)message);
            break;
        case FLOW_REMOVED:
            OFFlowRemoved removed = (OFFlowRemoved)message;
            handleFlowRemoved(removed.getCookie(),removed.getReason());
            break;
        // The pending handler, if any, is removed by xid. When no handler exists, or the handler
        // returns true, the error also goes through the generic handleError.
        case ERROR:
            response = transactions.remove(message.getXid());
            if(response == null || response.handle(message)) this.handleError((OFError)message);
            break;
        // Replies whose xid has no registered handler are dropped silently; removal guarantees a
        // handler sees at most one reply.
        case BARRIER_REPLY:
            response = transactions.remove(message.getXid());
            if(response != null) response.handle(message);
            break;
        default:
            if(LOG.isLoggable(Level.WARNING)) LOG.log(Level.WARNING, "OF1.3: unhandled message {0} from {1}",new Object[] { message.getType(), getAddress() });            
        }
    }

    private void handleHello(OFHello message) {
        // A HELLO is only acted on while disconnected; in any other state it is logged and
        // ignored.
        if(connectionState == ConnectionState.disconnected) {
            int peerBitmap = 0;
            List<OFHelloElement> elements = message.getHelloElements();
            if(elements != null) {
                // The loop stops at the first VERSION_BITMAP element whose first bitmap is
                // nonzero. If no such element exists, peerBitmap stays 0 and selection falls back
                // on the header version passed alongside it.
                for(Iterator<OFHelloElement> elementIt = elements.iterator();peerBitmap == 0 && elementIt.hasNext();) {
                    OFHelloElement element = elementIt.next();
                    if(element.getType() == OFHelloElementType.VERSION_BITMAP) {
                        OFHelloElementVersionBitmap vbe = (OFHelloElementVersionBitmap)element;
                        // grab first bitmap
                        List<Integer> bitmaps = vbe.getBitmaps();
                        if(!bitmaps.isEmpty()) peerBitmap = bitmaps.get(0);                    
                    }                
                }
            }
            // The selected version switches the channel's codec. Any other result rejects the
            // peer: a HELLO_FAILED/INCOMPATIBLE error with a text reason is sent, then the channel
            // is closed.
            OpenFlowVersion version = OpenFlowVersion.select(supportedVersions, peerBitmap, message.getVersion());
            switch(version) {
            case openFlow10:
                channel.setOpenFlow10();
                break;
            case openFlow13:
                channel.setOpenFlow13();
                break;
            default:
                byte peerVersion = message.getVersion();
                LOG.log(Level.WARNING, "OF1.3: {0} unsupported: OF version = {1}, minimum supported = {2}",
                        new Object[]{ describeSwitch(), peerVersion , ofVersion });
                String msg = "Minimum supported OpenFlow version is "
                        + supportedVersions[supportedVersions.length-1].getLabel()
                        + " (" + peerVersion + " requested)";
                sendError( OFErrorType.OFPET_HELLO_FAILED,
                           OFHelloFailedCode.OFPHFC_INCOMPATIBLE,
                           message.getXid(),
                           msg.getBytes(charset));
                // The channel is closed after the error has been handed to channel.send, so the
                // error is queued before shutdown.
                channel.close();            
            }        
        } else {
            LOG.log(Level.WARNING, "OF1.3: unexpected HELLO received from {0} ({1})",new Object[] { this.describeSwitch(), this.connectionState.name() }); 
        }
    }

    private void handleFeaturesReply(OFFeaturesReply message) {
        // Only accepted during the capabilities phase; a late or duplicate reply is logged and
        // otherwise ignored.
        if(connectionState == ConnectionState.capabilities) {
            supportedActions = 0;
            handleFeatures(message.getDatapathId(), message.getBuffers(), message.getTables(), message.getCapabilities());
        } else {
            LOG.log(Level.WARNING, "OF1.3: unexpected FEATURES_REPLY received from {0} ({1})",new Object[] { this.describeSwitch(), this.connectionState.name() }); 
        }
    }

    private void handlePacketIn(OFPacketIn message) {
        // Without a handler the packet is dropped. At FINER level its headers are parsed into a
        // match for the log, using OFPP_ALL as the in-port.
        if(packetInHandler != null) {
            packetInHandler.handle(message);
        } else {
            if(LOG.isLoggable(Level.WARNING)) LOG.log(Level.WARNING, "OF1.3: unexpected PACKET_IN from {0}",getAddress());
            if(LOG.isLoggable(Level.FINER)) {
                OFMatch match = new OFMatch();
                match.loadFromPacket(message.getPacketData(), OFPort.OFPP_ALL.getValue());                
                LOG.log(Level.FINER,"OF1.3: unhandled packet: {0}",match);            
            }
        }    
    }

    private void handleStatsReply(OFStatisticsReply message) {
        List<OFStatistics> stats;
        // Only TABLE_FEATURES and PORT_DESC replies are used; every other statistics type falls
        // through the switch unchanged.
        switch(message.getStatisticsType()) {
        case TABLE_FEATURES:
            stats = message.getStatistics();
            for(OFStatistics stat : stats) {
                TableFeatures feature = new TableFeatures((OFTableFeatures)stat);
                // A repeated table ID overwrites the stored features but, as LinkedHashMap does,
                // keeps the table's original position in iteration order.
                tableFeatures.put(IntConverter.convert(feature.getTableId()),feature);
            }
        break;
        case PORT_DESC:
            stats = message.getStatistics();
            for(OFStatistics stat : stats) {
                OFPhysicalPort p = ((OFPortDescription)stat).getPort();
                ports.put(p.getPortNumber(), p);
            }
        break;
        }    
    }

    private void handlePortStatus(OFPortStatus message) {
        // The reason is used as an index into portReasons. A value at or beyond its length is
        // logged as severe and the message is dropped.
        if(message.getReason() >= portReasons.length) {
            if(LOG.isLoggable(Level.SEVERE)) LOG.log(Level.SEVERE, "OF1.3: illegal reason in PortStatus from {0}: {1}", new Object[]{ this.getAddress(), message.getReason() });
            return;
        }
        OFPhysicalPort desc = message.getDesc();
        switch(portReasons[message.getReason()]) {
        // MODIFY and ADD both store the new description, replacing any entry for that port number.
        case OFPPR_MODIFY:
            // Fall through
        case OFPPR_ADD:
            ports.put(desc.getPortNumber(), desc);
            break;
        case OFPPR_DELETE:
            // A delete for a port number not in the map only produces a warning.
            if(ports.remove(desc.getPortNumber()) == null) LOG.log(Level.WARNING, "OF1.3: unknown port {0} removed from {1}",new Object[] { desc.getPortNumber(), this.getAddress() });
        }
    }

    private void handleError(OFError message) {        
        // findErrorType has already logged an unknown type, so the error is dropped here without
        // further work.
        OFErrorType errorType = findErrorType(message);
        if(errorType == null) return;

        Enum<?> code = findErrorCode(errorType, IntConverter.convert(message.getErrorCode()));

        logError(errorType, code, message);

        // A failed HELLO ends the connection. All other error types are only logged.
        switch(errorType) {
        case OFPET_HELLO_FAILED:
            // The Hello protocol failed
            this.disconnect();
            break;
        default:    
        }    
    }

    private final void logError(OFErrorType errorType, Enum<?> code, OFError message) {
        String msg = "OF1.3: error from {0}: type = {1}, code = {2}";                        
        // When the switch flags the payload as ASCII it is decoded with charset as a message text;
        // otherwise the offending message is logged as the cause.
        if(message.isErrorIsAscii()) {
            LOG.log(Level.WARNING, msg + ", message = {3}", new Object[]{ this.getAddress(), errorType, code, new String(message.getError(),charset) });        
        } else {
            LOG.log(Level.WARNING, msg + ", cause = {3}", new Object[]{ this.getAddress(), errorType, code, message.getOffendingMsg() });        
        }    
    }

    private OFErrorType findErrorType(OFError message) {
        // The wire type, converted to an int, is used as an index into OFErrorType.values(), so
        // the enum's declaration order must match the wire numbering. For example, an index of 1
        // yields values()[1], while an index equal to values().length or above is logged as severe
        // and yields null.
        short errorTypeCode = message.getErrorType();
        int errorTypeIndex = IntConverter.convert(errorTypeCode);
        OFErrorType[] values = OFErrorType.values();
        if(errorTypeIndex < values.length) {
            return values[errorTypeIndex];
        } else if(LOG.isLoggable(Level.SEVERE)) { 
            LOG.log(Level.SEVERE, "OF1.3: unknown error type {0} from {1}", new Object[]{ errorTypeIndex, this.getAddress() });
        }
        return null;
    }

    /**
     * Looks up the code enum for the given error type and indexes it the same way as
     * findErrorType. An out-of-range index is caught, and a type with no case here also falls out
     * of the switch; both are logged as severe and return null. A null errorType returns null
     * without logging.
     */
    private Enum<?> findErrorCode(OFErrorType errorType, int errorCodeIndex) {
        if(errorType != null) {
            try {
                switch(errorType) {
                case OFPET_HELLO_FAILED: return OFError.OFHelloFailedCode.values()[errorCodeIndex];
                case OFPET_BAD_REQUEST: return OFError.OFBadRequestCode.values()[errorCodeIndex];
                case OFPET_BAD_ACTION: return OFError.OFBadActionCode.values()[errorCodeIndex];
                case OFPET_FLOW_MOD_FAILED: return OFError.OFFlowModFailedCode.values()[errorCodeIndex];
                case OFPET_PORT_MOD_FAILED: return OFError.OFPortModFailedCode.values()[errorCodeIndex];
                case OFPET_QUEUE_OP_FAILED: return OFError.OFQueueOpFailedCode.values()[errorCodeIndex];
                case OFPET_BAD_INSTRUCTION: return OFError.OFBadInstructionCode.values()[errorCodeIndex];
                case OFPET_BAD_MATCH: return OFError.OFBadMatchCode.values()[errorCodeIndex];
                case OFPET_GROUP_MOD_FAILED: return OFError.OFGroupModFailedCode.values()[errorCodeIndex];
                case OFPET_TABLE_MOD_FAILED: return OFError.OFTableModFailedCode.values()[errorCodeIndex];
                case OFPET_SWITCH_CONFIG_FAILED: return OFError.OFSwitchConfigFailedCode.values()[errorCodeIndex];
                case OFPET_ROLE_REQUEST_FAILED: return OFError.OFRoleRequestFailedCode.values()[errorCodeIndex];
                case OFPET_METER_MOD_FAILED: return OFError.OFMeterModFailedCode.values()[errorCodeIndex];
                case OFPET_TABLE_FEATURES_FAILED: return OFError.OFTableFeaturesFailedCode.values()[errorCodeIndex];
                }
            } catch(ArrayIndexOutOfBoundsException e) {
            }
            if(LOG.isLoggable(Level.SEVERE)) LOG.log(Level.SEVERE, "OF1.3: unknown error code {0} for type {1}, from {2}", new Object[]{ errorCodeIndex, errorType, this.getAddress() });        
        }
        return null;
    }

    @Override
    public Collection<PortInfo> getPorts() {
        // Copies each port into a PortInfo while holding the lock, so callers can iterate the
        // result without synchronization.
        synchronized(ports) {
            Collection<PortInfo> result = new ArrayList<PortInfo>(ports.values().size());
            for(OFPhysicalPort p : ports.values()) {
                result.add(new PortInfo(p));
            }
            return result;
        }
    }

    @Override
    protected Map<String, Boolean> getFeatureFlags() {
        return new OutputActionMap(this.supportedActions);
    }

    @Override
    protected StringBuilder appendPorts(StringBuilder builder) {
        boolean first = true;
        synchronized(ports) {
            for(OFPhysicalPort port : ports.values()) {
                if(first) {
                    first = false;
                } else {
                    // Entries after the first are preceded by a newline and indentation so they
                    // line up in a multi-line switch description.
                    builder.append(",\n                 ");
                }
                builder.append(describePort(port));
            }
        }
        return builder;    
    }

    @Override
    protected void sendHandshake() {
        // The HELLO carries one VERSION_BITMAP element holding the combined bitmap of every
        // supported version.
        OFHello hello = new OFHello();
        OFHelloElementVersionBitmap vbe = new OFHelloElementVersionBitmap();
        vbe.setBitmaps(Collections.singletonList(versionBitmap));
        hello.setHelloElements(Collections.singletonList((OFHelloElement)vbe));
        sendMessage(hello);
    }

    @Override
    protected void onHandshakeComplete() {
        // Get port descriptions
        OFStatisticsRequest portRequest = new OFStatisticsRequest();
        portRequest.setStatisticsType(OFStatisticsType.PORT_DESC);
        sendMessage(portRequest);

        // Get Table Features.
        OFStatisticsRequest tableFeaturesRequest = new OFStatisticsRequest();
        tableFeaturesRequest.setStatisticsType(OFStatisticsType.TABLE_FEATURES);
        sendMessage(tableFeaturesRequest);

        // Get switch features
        OFFeaturesRequest freq = new OFFeaturesRequest();
        sendMessage(freq);
    }

    @Override
    protected void sendKeepAlive() {
        // The reply comes back through handleMessage, which refreshes lastActivity before calling
        // handleEchoReply.
        sendMessage(new OFEchoRequest());        
    }

    @Override
    protected void sendEchoReply(int xid) {
        // The reply reuses the request's xid so the switch can pair them.
        OFEchoReply reply = new OFEchoReply();
        reply.setXid(xid);
        sendMessage(reply);    
    }

    /**
     * Send a barrier request and execute the onBarrier callback once a response arrives.
     */
    @Override
    protected void sendBarrier(CompletionCallback onBarrier) {
        // Returns true for any non-null reply. onBarrier runs both for a BARRIER_REPLY and for an
        // unexpected type. On abort (null) it returns false and onBarrier is not run.
        ResponseHandler barrierResponse = new ResponseHandler() {
            @Override
            public boolean handle(org.openflow.protocol.openflow_1_3.OFMessage reply) {
                if(reply != null) {
                    switch(reply.getType()) {
                    case BARRIER_REPLY:
                        // Normal case
                        if(onBarrier != null) onBarrier.invoke();
                        break;
                    default:
                        // Unexpected response
                        LOG.log(Level.WARNING, "OF1.3: unexpected response for transaction {0} from {1}: {2}", new Object[]{ reply.getXid(), getAddress(), reply.getType() });
                        if(onBarrier!= null) onBarrier.invoke();
                    }
                    return true;
                } else {
                    return false;
                }            
            }
        };

        OFBarrierRequest barrier = new OFBarrierRequest();
        // The xid comes from transactions, so the matching BARRIER_REPLY finds this handler.
        barrier.setXid(transactions.add(barrierResponse));
        sendMessage(barrier);        
    }

    @Override
    protected void flushRules() {
        // Send a single instruction to each table that clears all flow rules.
        deleteFlows(null,null);
    }

    @Override
    public void deleteFlows(Set<Integer> tableIds, RateCallback onComplete) {
        // A null or empty set means every table in tableFeatures. If no table features have
        // arrived yet, that set is empty and no flow mod is sent.
        Set<Integer> toInit = ((tableIds == null || tableIds.isEmpty()) ? tableFeatures.keySet():tableIds);
        for(int tableId : toInit) {
            // An empty match with the delete command selects every flow in the table. With no
            // callbacks, sendFlowMod sends no per-table barrier.
            sendFlowMod( (byte)3, // OFPFC_DELETE
                         OFPacketOut.BUFFER_ID_NONE, // no buffer_id
                         0, // cookie
                         0, // flags
                         0, // idle timeout
                         0, // hard timeout
                         0, // priority
                         IntConverter.convert(tableId), // tableId
                         new OFMatch(),  // empty match
                         emptyInstructions, // empty instructions
                         null,  // no barrier
                         null ); // no error
        }
        // A single barrier follows all the deletes, so onComplete reports true only after the
        // switch has processed them. It is not called if the transaction is aborted.
        if(onComplete != null) {
            sendBarrier(new CompletionCallback() {
                @Override
                public void invoke(Object... args) {
                    onComplete.onResult(true);
                }            
            });
        }    
    }

    @Override
    protected void initialize() {
        // This version installs no default rule; initialization only logs a warning.
        if(LOG.isLoggable(Level.WARNING)) LOG.log(Level.WARNING, "OF1.3: cannot add NORMAL rule to {0} with OF1.3", getAddress());
    }

    @Override
    protected boolean hasRule(String name) {
        return rules.containsKey(name);
    }

    @Override
    public Map<String, FlowDefinition> getRules(String match) {
        Map<String, FlowDefinition> result = new HashMap<>();
        synchronized(rules) {
            for(OF13FlowRule rule : rules.values()) {
                if(match == null || rule.getName().equals(match)) {
                    result.put(rule.getName(), rule.getEntry());
                }
            }
        }
        return result;
    }

    @Override
    protected void removeRule(String key) {
        rules.remove(key);    
    }

    @Override
    protected void addRule(FlowDefinition rule, CompletionCallback onBarrier, CompletionCallback onError, int cookie) throws FlowRuleException {
        OF13FlowRule flowRule = new OF13FlowRule(rule, tableFeatures);
        this.rules.put(flowRule.getName(), flowRule);

        if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "OF1.3: adding {0} to {1}, cookie = {2}", new Object[]{ flowRule, this.getAddress(), super.formatHex((long) cookie) });

        // The int cookie is widened to long for the flow mod, and onBarrier and onError are passed
        // through so a tracked barrier is sent when either is set.
        byte command = 0; // OFPFC_ADD
        int flags = 3; // send flow removed messages, check overlap
        sendFlowMod(
                command,
                OFPacketOut.BUFFER_ID_NONE, // no buffer_id
                cookie,
                flags,
                flowRule.getIdleTimeout(),
                flowRule.getHardTimeout(),
                flowRule.getPriority(),
                flowRule.getTableId(),
                flowRule.getMatch(),
                flowRule.getInstructions(),
                onBarrier,
                onError
            );    
    }

    @Override
    public boolean deleteRule(String ruleName) {
        // The rule leaves the local map before the delete is sent. A strict delete needs the same
        // table, priority and match as the installed flow, which is why these are taken from the
        // stored rule.
        OF13FlowRule flowRule = this.rules.remove(ruleName);
        if(flowRule != null) {
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "OF1.3: deleting rule {0} from {1}", new Object[]{ flowRule, this.getAddress() });

            byte command = 4; // OFPFC_DELETE_STRICT
            int flags = 0x1; // send flow removed messages.
            sendFlowMod(
                    command,
                    OFPacketOut.BUFFER_ID_NONE, // no buffer_id
                    0, // cookie
                    flags,
                    flowRule.getIdleTimeout(),
                    flowRule.getHardTimeout(),
                    flowRule.getPriority(),
                    flowRule.getTableId(),
                    flowRule.getMatch(),
                    flowRule.getInstructions(),
                    null,
                    null
                );
            // true means a delete was sent, not that the switch confirmed it; no callback is
            // attached.
            return true;
        } else if(LOG.isLoggable(Level.WARNING)) {
            LOG.log(Level.WARNING, "OF1.3: rule {0} not found on {1}", new Object[]{ ruleName, this.getAddress() });
            return false;
        }
        return false;    
    }

    @Override
    protected void abortTransactions() {
        // Tell every pending handler that its transaction was aborted
        for(ResponseHandler response : this.transactions.takeAll()) {
            response.handle(null);
        }    
    }

    /**
     * Fills in OFPP_ANY and OFPG_ANY for the out port and out group, so deletes are not narrowed
     * by output port or group.
     */
    void sendFlowMod( byte command,
              int bufferId,
              long cookie,
              int flags,
              int idleTimeout,
              int hardTimeout,
              int priority,
              short tableId,
              OFMatch match,
              List<OFInstruction> instructions,
              CompletionCallback onBarrier,
              CompletionCallback onError) {
        sendFlowModMessage(command, bufferId, cookie, OFPort.OFPP_ANY, OFGroup.OFPG_ANY, flags, idleTimeout, hardTimeout, priority, tableId, match, instructions, onBarrier, onError);    
    }

    private void sendFlowModMessage(
            final byte command,
            int bufferId,
            final long cookie,
            OFPort outPort,
            OFGroup outGroup,
            int flags,
            int idleTimeout,
            int hardTimeout,
            int priority,
            short tableId,
            OFMatch match,
            List<OFInstruction> instructions,
            final CompletionCallback onBarrier,
            final CompletionCallback onError ) {

        OFFlowMod flowMod = new OFFlowMod();
        flowMod.setCommand(command);
        flowMod.setOutPort(outPort);
        flowMod.setOutGroup(outGroup);
        flowMod.setBufferId(bufferId);
        flowMod.setCookie(cookie);
        // The int fields are narrowed through IntConverter, and the table ID through
        // TableIdConverter, to the flow mod's field types.
        flowMod.setFlags(IntConverter.convert(flags));
        flowMod.setIdleTimeout(IntConverter.convert(idleTimeout));
        flowMod.setHardTimeout(IntConverter.convert(hardTimeout));
        flowMod.setPriority(IntConverter.convert(priority));
        flowMod.setTableId(TableIdConverter.convert(tableId));
        flowMod.setMatch(match);
        flowMod.setInstructions(instructions);

        // If there is a callback provided always send a barrier with the same xid.
        OFBarrierRequest barrier = null;
        // A barrier and handler are only created when a callback is given. The flow mod and the
        // barrier share one xid, so an ERROR for the flow mod and the BARRIER_REPLY both map to
        // this handler. Whichever arrives first removes it. For example, if an ERROR arrives
        // first, onError runs and the later BARRIER_REPLY finds no handler, so onBarrier is not
        // called.
        if(onBarrier != null || onError != null) {
            ResponseHandler barrierResponse = new ResponseHandler() {
                @Override
                public boolean handle(org.openflow.protocol.openflow_1_3.OFMessage reply) {
                    if(reply != null) {
                        switch(reply.getType()) {
                        case ERROR:                        
                            OFError message = (OFError)reply;                        
                            OFErrorType errorType = findErrorType(message);
                            // onError receives the resolved error type and code; either may be
                            // null when the switch sent values outside the known enums.
                            if(onError != null) onError.invoke(errorType,findErrorCode(errorType,message.getErrorCode()));
                            break;
                        case BARRIER_REPLY:
                            if(onBarrier != null) onBarrier.invoke();
                            break;
                        default:
                            // Unexpected response
                            LOG.log(Level.WARNING, "OF1.3: unexpected response for transaction {0} from {1}: {2}", new Object[]{ reply.getXid(), getAddress(), reply.getType() });
                            if(onError != null) onError.invoke();
                        }
                        // Returning true for an ERROR also sends it through handleError, so the
                        // error is logged even when onError is set.
                        return true;
                    } else {
                        // On abort, the cookie (not the xid) is logged and dropped from
                        // pendingRules. onError is then called with no arguments, so error
                        // callbacks must accept an empty argument list.
                        LOG.log(Level.FINE, "OF1.3: transaction {0} aborted from {1}", new Object[]{ cookie, getAddress() });
                        // The cookie is narrowed back to int, matching the int cookie addRule
                        // received.
                        pendingRules.remove((int)cookie);
                        if(onError != null) onError.invoke();
                        return false;
                    }
                }
            };

            barrier = new OFBarrierRequest();
            int xid = transactions.add(barrierResponse);
            flowMod.setXid(xid);
            barrier.setXid(xid);
        }
        // The flow mod goes first, so the barrier's reply shows the switch has processed it.
        sendMessage(flowMod);
        if(barrier != null) {
            sendMessage(barrier);
        }
    }

    void sendPacketOut(int bufferId, byte[] packetData, int port, List<OFAction> actions) {
        // The in-port is set separately from the constructor's packet data, actions and buffer ID.
        OFPacketOut out = new OFPacketOut(packetData,actions,bufferId);
        out.setInPort(port);
        sendMessage(out);
    }    

    private void sendError(OFErrorType errorType,
                           Enum<?> errorCode,
                           int xid,
                           byte[] data) {
        OFError message = new OFError();
        message.setErrorType(errorType);
        // The wire code is taken from the enum's ordinal, relying on the same ordering that
        // findErrorCode assumes.
        message.setErrorCode((short)errorCode.ordinal());
        message.setXid(xid);
        message.setError(data);
        sendMessage(message);
    }

    private final void sendMessage(org.openflow.protocol.openflow_1_3.OFMessage message) {
        // Every outgoing message passes through here. Echo replies are left out of the fine log.
        if(LOG.isLoggable(Level.FINE) && message.getType() != OFType.ECHO_REPLY) LOG.log(Level.FINE,"OF1.3: sending {0} to {1}",new Object[]{ message.getType(), this.getAddress() });
        channel.send(message);
    }    

    private final static String describePort(OFPhysicalPort port) {
        // Config is printed as two hex digits and the state and feature bitmaps as four, each
        // prefixed with 0x.
        StringBuilder builder = new StringBuilder();
        builder.append("Port{number = ");        
        builder.append(PortNumberConverter.convert(port.getPortNumber()));
        builder.append(", address = ");
        builder.append(MacAddressFormatter.format(port.getHardwareAddress()));
        builder.append(", name = ");
        builder.append(port.getName());
        builder.append(", config = 0x");
        builder.append(String.format("%02x",port.getConfig()));
        builder.append(", state = 0x");
        builder.append(String.format("%04x",port.getState()));
        builder.append(", current  = 0x");
        builder.append(String.format("%04x",port.getCurrentFeatures()));
        builder.append(", advertised = 0x");
        builder.append(String.format("%04x",port.getAdvertisedFeatures()));
        builder.append(", supported = 0x");
        builder.append(String.format("%04x",port.getSupportedFeatures()));
        builder.append(", peer = 0x");
        builder.append(String.format("%04x",port.getPeerFeatures()));
        builder.append('}');
        return builder.toString(); 
    }

    @Override
    public StringBuilder appendExtra(StringBuilder builder) {
        // Appends the table features collection on a new indented line, using the collection's
        // default list formatting.
        builder.append("\n         ").append(this.tableFeatures.values());
        return builder;
    }

    /**
     * Feature flags holding one entry, keyed by the output action's name. It is true when the bit
     * at OFActionType.OUTPUT's ordinal is set. If OUTPUT had ordinal 0, the flag would be 1, and
     * an actions value of 1 would give true while 0 would give false.
     */
    private static class OutputActionMap extends HashMap<String, Boolean> {
        private final static long OUTPUT_FLAG = 1L<<OFActionType.OUTPUT.ordinal();

        OutputActionMap(long actions) {
            put(ActionType.output.getName(),(actions & OUTPUT_FLAG) == 0 ? false:true);
        }
    }
}
