// Stand-in for org.openflow.protocol.openflow_1_3.OFFlowMod (OpenFlow 1.3 openflowj fork, not on
// Maven Central): FLOW_MOD of OpenFlow 1.3 (cookie, cookie_mask, table_id, command, idle and hard
// timeouts, priority, buffer_id, out_port, out_group, flags, 2 bytes pad, match, instructions).
// The cookie mask is 0.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.openflow.protocol.openflow_1_3.instruction.OFInstruction;

/**
 * Only the sending side is given in this stub: there are no getters, readFrom is the inherited
 * header-only read, and the cookie mask is always written as 0.
 */
public class OFFlowMod extends OFMessage {
    private long cookie;
    private byte tableId, command;
    private short idleTimeout, hardTimeout, priority, flags;
    private int bufferId;
    private OFPort outPort = OFPort.OFPP_ANY;
    private OFGroup outGroup = OFGroup.OFPG_ANY;
    private OFMatch match = new OFMatch();
    private List<OFInstruction> instructions = Collections.emptyList();

    public OFFlowMod() {
        super(OFType.FLOW_MOD);
    }

    public void setCookie(long cookie) { this.cookie = cookie; }
    public void setTableId(byte tableId) { this.tableId = tableId; }
    public void setCommand(byte command) { this.command = command; }
    public void setIdleTimeout(short idleTimeout) { this.idleTimeout = idleTimeout; }
    public void setHardTimeout(short hardTimeout) { this.hardTimeout = hardTimeout; }
    public void setPriority(short priority) { this.priority = priority; }
    public void setFlags(short flags) { this.flags = flags; }
    public void setBufferId(int bufferId) { this.bufferId = bufferId; }
    public void setOutPort(OFPort outPort) { this.outPort = outPort; }
    public void setOutGroup(OFGroup outGroup) { this.outGroup = outGroup; }
    public void setMatch(OFMatch match) { this.match = match; }
    public void setInstructions(List<OFInstruction> instructions) { this.instructions = instructions; }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putLong(cookie).putLong(0L).put(tableId).put(command);
        bb.putShort(idleTimeout).putShort(hardTimeout).putShort(priority);
        bb.putInt(bufferId).putInt(outPort.getValue()).putInt(outGroup.getValue());
        bb.putShort(flags).putShort((short) 0);
        match.writeTo(bb);
        for (OFInstruction i : instructions) i.writeTo(bb);
    }
}
