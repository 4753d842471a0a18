/*
 * Runs the OpenFlow controller on a loopback port and plays a switch against it, repeating each
 * test for wire versions 1 and 4. Switch writes and parses raw messages. Its handshake answers
 * HELLO, the features request and, for version 4, the port and table multipart replies, then the
 * barrier; after that the controller lists the switch under DPID. Tests then check what the
 * controller sends for rule adds and deletes and how it treats echo and silence. They also check
 * how errors, barriers and flow-removed messages reach a rule's callbacks. One test runs the
 * packet-in path in a separately started process. Each test's context is stopped afterwards.
 */
package com.pelnotec.rt.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.MainTest;
import com.pelnotec.rt.callback.RateCallback;
import com.pelnotec.rt.flow.model.FlowDefinition;
import com.pelnotec.rt.flow.model.FlowRuleException;
import com.pelnotec.rt.openflow.AbstractSwitch;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The controller on a loopback port with a scripted switch speaking OpenFlow 1.0 (wire version 1)
 * or 1.3 (wire version 4), its messages written and read byte by byte as the specifications lay
 * them out.
 */
class ControllerContextTest {
    /**
     * Reported in the features reply, and the key under which the controller registers the switch.
     */
    static final long DPID = 0x00000000000000abL;
    static final byte[] MAC_A = {2, 0, 0, 0, 0, 0x0a}, MAC_B = {2, 0, 0, 0, 0, 0x0b};
    /**
     * These type codes are the same in both versions; barrier codes differ and come from
     * barrierRequest and barrierReply.
     */
    static final int HELLO = 0, ERROR = 1, ECHO_REQUEST = 2, ECHO_REPLY = 3, FEATURES_REQUEST = 5,
            FEATURES_REPLY = 6, PACKET_IN = 10, FLOW_REMOVED = 11, PACKET_OUT = 13, FLOW_MOD = 14;

    ControllerContext ctx;
    int port;

    @AfterEach
    void stop() {
        // ctx stays null in the packet-in test, which runs the controller in another process.
        if (ctx != null) ctx.stop();
    }

    Switch connect(int v, boolean packetIn, int echoMs) throws Exception {
        // The echo interval is passed twice, and 0 is used where echo is not being tested.
        ctx = new ControllerContext(packetIn, true, true, echoMs, echoMs);
        // The chosen port must be stored before new Switch, whose constructor connects to it.
        port = ctx.start("127.0.0.1", 0);
        return new Switch(v).handshake();
    }

    static FlowDefinition rule(String name, String prefix) {
        // Priority 100, match on the IPv4 destination prefix, output to port 2.
        return new FlowDefinition(name, 100, 0, 0, Map.of("nw_dst", prefix), List.of("output=2"), (short) -1);
    }

    /** Records what a rule's callbacks are told. */
    static class Calls implements RateCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onResult(boolean ok, Object... args) {
            // Results are recorded as "ok [args]" so tests can compare plain strings.
            events.add(ok + " " + Arrays.toString(args));
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        String next() throws InterruptedException {
            // Returns null after five seconds, so a missing callback fails an assertion instead of
            // hanging.
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void handshakeRegistersTheSwitchWithItsPorts(int v) throws Exception {
        try (Switch sw = connect(v, false, 0)) {
            AbstractSwitch s = ctx.getSwitch(DPID);
            assertNotNull(s, "registered");
            Map<String, Object> info = s.describe();
            assertEquals(v, ((Number) info.get("openFlowVersion")).intValue());
            List<Object> names = new ArrayList<>();
            // Port names must come back in the order the features or port-description reply gave
            // them.
            for (Map<?, ?> p : (Collection<Map<?, ?>>) info.get("ports")) names.add(p.get("name"));
            assertEquals(List.of("eth1", "eth2"), names);
            assertNotNull(s.getTables().get((short) 0));
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void echoKeepsTheSwitchAndSilenceDropsIt(int v) throws Exception {
        try (Switch sw = connect(v, false, 200)) {
            AbstractSwitch s = ctx.getSwitch(DPID);
            sw.send(ECHO_REQUEST, 77, ByteBuffer.allocate(0));
            // The reply must carry the request's xid, 77.
            assertEquals(77, sw.expect(ECHO_REPLY).getInt(4));
            // A 50 ms timeout keeps the loop polling. With echoMs 200, at least two echo requests
            // should come within 1.2 s.
            sw.socket.setSoTimeout(50);
            int echoes = 0;
            for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; ) {
                try {
                    ByteBuffer m = sw.next();
                    if (m.get(1) == ECHO_REQUEST) {
                        echoes++;
                        sw.send(ECHO_REPLY, m.getInt(4), ByteBuffer.allocate(0));
                    }
                } catch (SocketTimeoutException e) {
                }
            }
            assertTrue(echoes >= 2, "echoes " + echoes);
            // Answered echoes keep the same switch object registered.
            assertSame(s, ctx.getSwitch(DPID));
            sw.socket.setSoTimeout(3000);
            // Once echoes go unanswered the controller closes the connection, which shows as EOF,
            // and then drops the switch.
            assertThrows(EOFException.class, () -> { while (true) sw.next(); });
            assertNull(ctx.getSwitch(DPID));
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void ruleGoesOutAsFlowModAndItsBarrierOrErrorEndsIt(int v) throws Exception {
        try (Switch sw = connect(v, false, 0)) {
            AbstractSwitch s = ctx.getSwitch(DPID);
            Calls listener = new Calls(), completion = new Calls();
            s.addRule(rule("r1", "10.1.0.0/16"), listener, completion);
            ByteBuffer mod = sw.expect(FLOW_MOD);
            if (v == 1) {
                // Version 1 offsets: dl_type at 30 and nw_dst at 40 in the 40-byte match. The
                // nw_dst wildcard field at bit 14 counts ignored low bits, 16 for a /16. Priority
                // is at 62 and the output port at 76.
                assertEquals(0x0800, mod.getShort(30));
                assertEquals(0x0a010000, mod.getInt(40));
                assertEquals(16, mod.getInt(8) >> 14 & 0x3f, "nw_dst wildcard bits");
                assertEquals(100, mod.getShort(62));
                assertEquals(2, mod.getShort(76));
            } else {
                // Version 4 match at 48 holds OXM eth_type, then ipv4_dst with mask ffff0000, 22
                // bytes in all. Padded to 24, the instructions start at 72: APPLY_ACTIONS, with
                // the output port at 84.
                assertEquals(22, mod.getShort(50), "match length");
                assertEquals(0x80000a02, mod.getInt(52));
                assertEquals(0x0800, mod.getShort(56));
                assertEquals(0x80001908, mod.getInt(58));
                assertEquals(0x0a010000, mod.getInt(62));
                assertEquals(0xffff0000, mod.getInt(66));
                assertEquals(100, mod.getShort(30));
                assertEquals(4, mod.getShort(72), "apply actions");
                assertEquals(2, mod.getInt(84));
            }
            ByteBuffer barrier = sw.expect(sw.barrierRequest());
            // The barrier reuses the FLOW_MOD's xid, and the rule is reported added only after the
            // barrier reply.
            assertEquals(mod.getInt(4), barrier.getInt(4));
            sw.send(sw.barrierReply(), barrier.getInt(4), ByteBuffer.allocate(0));
            assertEquals("true []", listener.next());
            assertTrue(s.getRules(null).containsKey("r1"));

            s.addRule(rule("r2", "10.2.0.0/16"), listener, completion);
            mod = sw.expect(FLOW_MOD);
            // The error body is type, code, then the offending message: 3/1 for version 1 and 5/3
            // for version 4. It is sent with r2's xid so the controller links it to r2.
            ByteBuffer error = ByteBuffer.allocate(4 + mod.capacity()).putShort((short) (v == 1 ? 3 : 5));
            sw.send(ERROR, mod.getInt(4), error.putShort((short) (v == 1 ? 1 : 3)).put(mod.array()));
            assertEquals("false [OFPET_FLOW_MOD_FAILED, OFPFMFC_OVERLAP]", listener.next());
            assertEquals("complete", completion.next());
            // The failed rule is not kept, so r1 is the only rule left.
            assertEquals(List.of("r1"), List.copyOf(s.getRules(null).keySet()));
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void deleteRuleSendsTheDeleteAndForgetsTheRule(int v) throws Exception {
        try (Switch sw = connect(v, false, 0)) {
            AbstractSwitch s = ctx.getSwitch(DPID);
            s.addRule(rule("r1", "10.1.0.0/16"), null, null);
            sw.expect(FLOW_MOD);
            assertTrue(s.deleteRule("r1"));
            ByteBuffer delete = sw.expect(FLOW_MOD);
            // The command byte sits at 56 in version 1 and at 25 in version 4; 4 means
            // DELETE_STRICT in both.
            assertEquals(4, v == 1 ? delete.getShort(56) : delete.get(25), "DELETE_STRICT");
            assertTrue(s.getRules(null).isEmpty());
            // A second delete finds no rule and returns false.
            assertFalse(s.deleteRule("r1"));
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void flowRemovedReachesTheRulesCallback(int v) throws Exception {
        try (Switch sw = connect(v, false, 0)) {
            AbstractSwitch s = ctx.getSwitch(DPID);
            Calls completion = new Calls();
            s.addRule(rule("r1", "10.1.0.0/16"), null, completion);
            ByteBuffer mod = sw.expect(FLOW_MOD);
            // Body offsets exclude the 8-byte header. In version 1 a 40-byte match comes first, so
            // the cookie goes at 40. In version 4 the cookie leads, and an empty OXM match of type
            // 1, length 4, sits at 40.
            ByteBuffer removed = ByteBuffer.allocate(v == 1 ? 80 : 48);
            if (v == 1) removed.position(40);
            // The cookie is copied from the FLOW_MOD so the controller can find the rule. It is
            // followed by priority 100 and reason 1, hard timeout.
            removed.putLong(mod.getLong(v == 1 ? 48 : 8)).putShort((short) 100).put((byte) 1);
            if (v == 4) removed.position(40).putShort((short) 1).putShort((short) 4);
            // Position at capacity makes send's flip include the zero-filled fields.
            sw.send(FLOW_REMOVED, 0, removed.position(removed.capacity()));
            assertEquals("true [OFPRR_HARD_TIMEOUT]", completion.next());
            assertTrue(s.getRules(null).isEmpty());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void malformedMatchIsRefusedWithItsParseError(int v) throws Exception {
        try (Switch sw = connect(v, false, 0)) {
            AbstractSwitch s = ctx.getSwitch(DPID);
            // The bad prefix is rejected synchronously by addRule, before anything goes to the
            // switch.
            FlowRuleException e = assertThrows(FlowRuleException.class, () -> s.addRule(rule("bad", "10.1.0.0/33"), null, null));
            assertEquals("Illegal CIDR prefix: 33", e.getMessage());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void packetInFromANewMacIsFloodedAndTheReplyInstallsAFlow(int v) throws Exception {
        // A free port is found by binding and closing, then passed to the child process.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Process main = MainTest.start(Files.createTempDirectory("of"), "-Dopenflow.start=yes", "-Dopenflow.packetin=yes",
                "-Dopenflow.port=" + port, "-Dsflow.port=0", "-Dhttp.port=0");
        BufferedReader log = new BufferedReader(new InputStreamReader(main.getInputStream()));
        // Reading stops at the listening line, so the controller is up before the switch connects.
        // ctx stays null here, so handshake skips its wait.
        for (String line = ""; line != null && !line.contains("Listening, HTTP port"); ) line = log.readLine();
        try (Switch sw = new Switch(v).handshake()) {
            // The first frame has no buffer, in port 1, and goes from MAC_A to the unknown MAC_B.
            // The controller learns MAC_A and floods.
            sw.send(PACKET_IN, 0, packetIn(v, -1, 1, MAC_B, MAC_A));
            ByteBuffer out = sw.expect(PACKET_OUT);
            assertEquals(1, v == 1 ? out.getShort(12) : out.getInt(12), "in port");
            // Version 1 packet-out has in_port as a short at 12 and the output port at 20. Version
            // 4 has them as ints at 12 and 28. Flood is 0xfffb or 0xfffffffb.
            assertEquals(v == 1 ? 0xfffb : 0xfffffffb, v == 1 ? out.getShort(20) & 0xffff : out.getInt(28), "flood");

            // The reply from MAC_B to MAC_A on port 2 uses buffer 7. Both MACs are now known, so a
            // flow toward port 1 is installed using that buffer.
            sw.send(PACKET_IN, 0, packetIn(v, 7, 2, MAC_A, MAC_B));
            ByteBuffer mod = sw.expect(FLOW_MOD);
            byte[] dst = new byte[6];
            // dl_dst sits at 20 in the version 1 match; in version 4 it is the first OXM value, at
            // 56.
            mod.get(v == 1 ? 20 : 56, dst);
            assertArrayEquals(MAC_A, dst);
            assertEquals(7, mod.getInt(v == 1 ? 64 : 32), "buffer id");
            assertEquals(5, mod.getShort(v == 1 ? 58 : 26), "idle timeout");
            assertEquals(50, mod.getShort(v == 1 ? 60 : 28), "hard timeout");
            assertEquals(1, v == 1 ? mod.getShort(76) : mod.getInt(76), "output port");
        } finally {
            main.destroyForcibly().waitFor();
        }
    }

    /**
     * Version 1 body: buffer id, total length 60, in port, reason and pad. Version 4 adds a cookie
     * and an OXM in_port match padded to 16, then two pad bytes. The 60-byte frame follows: dst,
     * src, IPv4 ethertype and 46 zero bytes.
     */
    static ByteBuffer packetIn(int v, int bufferId, int inPort, byte[] dst, byte[] src) {
        ByteBuffer b = ByteBuffer.allocate(128).putInt(bufferId).putShort((short) 60);
        if (v == 1) b.putShort((short) inPort).putShort((short) 0);
        else b.putShort((short) 0).putLong(0).putShort((short) 1).putShort((short) 12).putInt(0x80000004).putInt(inPort).putInt(0).putShort((short) 0);
        return b.put(dst).put(src).putShort((short) 0x0800).put(new byte[46]);
    }

    /** A switch on a TCP connection to the controller. */
    class Switch implements AutoCloseable {
        final int v;
        final Socket socket;
        final DataInputStream in;

        Switch(int v) throws IOException {
            this.v = v;
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
        }

        int barrierRequest() { return v == 1 ? 18 : 20; }
        int barrierReply() { return v == 1 ? 19 : 21; }

        void send(int type, int xid, ByteBuffer body) throws IOException {
            body.flip();
            ByteBuffer msg = ByteBuffer.allocate(8 + body.remaining());
            // The caller's body is flipped here, so callers pass buffers still in write mode. The
            // length field counts the 8-byte header.
            msg.put((byte) v).put((byte) type).putShort((short) msg.capacity()).putInt(xid).put(body);
            socket.getOutputStream().write(msg.array());
        }

        ByteBuffer next() throws IOException {
            byte[] header = new byte[8];
            in.readFully(header);
            // The length is read unsigned and includes the header, so only the rest is read after
            // the header.
            byte[] msg = Arrays.copyOf(header, ByteBuffer.wrap(header).getShort(2) & 0xffff);
            in.readFully(msg, 8, msg.length - 8);
            return ByteBuffer.wrap(msg);
        }

        /** The next message of this type; ECHO requests on the way are answered, others skipped. */
        ByteBuffer expect(int type) throws IOException {
            while (true) {
                ByteBuffer msg = next();
                // Every message, skipped ones included, must carry this switch's version.
                assertEquals(v, msg.get(0), "version");
                if (msg.get(1) == type) return msg;
                if (msg.get(1) == ECHO_REQUEST) send(ECHO_REPLY, msg.getInt(4), ByteBuffer.allocate(0));
            }
        }

        ByteBuffer port(int number, String name) {
            // Port descriptions are 48 bytes in version 1 and 64 in version 4, with address
            // 02:00:00:00:01:number and the name padded to 16 bytes. The position is set to
            // capacity so the caller's flip includes the zero tail.
            ByteBuffer p = ByteBuffer.allocate(v == 1 ? 48 : 64);
            if (v == 1) p.putShort((short) number); else p.putInt(number).putInt(0);
            p.put(new byte[] {2, 0, 0, 0, 1, (byte) number});
            if (v == 4) p.putShort((short) 0);
            return p.put(Arrays.copyOf(name.getBytes(), 16)).position(p.capacity());
        }

        /** HELLO, features (ports and, for 1.3, table 0's features) and the barrier that completes the handshake. */
        Switch handshake() throws Exception {
            ByteBuffer hello = ByteBuffer.allocate(v == 1 ? 0 : 8);
            // The version-bitmap element has type 1 and length 8; bits 1 and 4 offer wire versions
            // 1 and 4.
            if (v == 4) hello.putShort((short) 1).putShort((short) 8).putInt(0x12);
            send(HELLO, 1, hello);
            expect(HELLO);
            int featuresXid = expect(FEATURES_REQUEST).getInt(4);
            // Datapath id, 256 buffers, one table and 3 pad bytes, then the capabilities and one
            // more word.
            ByteBuffer features = ByteBuffer.allocate(1024).putLong(DPID).putInt(256).put((byte) 1).put(new byte[3]);
            features.putInt(0xc7).putInt(1);
            if (v == 1) {
                // In version 1 the ports travel inside the features reply itself.
                features.put(port(1, "eth1").flip()).put(port(2, "eth2").flip());
            } else {
                // Version 4 sends the ports as a multipart reply, type 19, of kind 13 with zero
                // flags and 4 pad bytes, before the features reply.
                ByteBuffer ports = ByteBuffer.allocate(512).putShort((short) 13).putShort((short) 0).putInt(0);
                send(19, 2, ports.put(port(1, "eth1").flip()).put(port(2, "eth2").flip()));
                ByteBuffer tables = ByteBuffer.allocate(512).putShort((short) 12).putShort((short) 0).putInt(0);
                // The table 0 entry is 112 bytes: a 64-byte fixed part with a 32-byte name, then
                // properties of 8, 8, 16 and 16 bytes.
                tables.putShort((short) 112).put((byte) 0).put(new byte[5]).put(Arrays.copyOf("t0".getBytes(), 32)).put(new byte[24]);
                tables.putShort((short) 0).putShort((short) 8).putShort((short) 4).putShort((short) 4); // instructions: apply
                tables.putShort((short) 6).putShort((short) 8).putShort((short) 0).putShort((short) 4); // apply actions: output
                tables.putShort((short) 8).putShort((short) 16).putInt(0x80000606).putInt(0x80000a02).putInt(0x80001908); // match
                tables.putShort((short) 10).putShort((short) 16).putInt(0x80000606).putInt(0x80000a02).putInt(0x80001804); // wildcards
                send(19, 3, tables);
            }
            send(FEATURES_REPLY, featuresXid, features);
            ByteBuffer barrier = expect(barrierRequest());
            send(barrierReply(), barrier.getInt(4), ByteBuffer.allocate(0));
            // When the controller runs in-process, this waits up to two seconds for the switch to
            // be registered.
            for (int i = 0; i < 100 && ctx != null && ctx.getSwitch(DPID) == null; i++) Thread.sleep(20);
            return this;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
