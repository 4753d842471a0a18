/*
 * Drives a running BgpServer over a real TCP session from a hand-built peer that encodes and
 * decodes messages with the project's MessageEncoder and MessageDecoder. The main test takes a
 * session through OPEN and KEEPALIVE to established and sends IPv4 and IPv6 updates. It then
 * checks the learned routes, credits a sampled flow to the matching prefix and reads the peer
 * summary. Finally it sees a locally added route announced back and withdraws one prefix. A second
 * test checks that an OPEN with the wrong AS is answered with a notification and a closed
 * connection. The server starts once per class on a port found at setup.
 */
package com.pelnotec.rt.bgp;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.FlowKeyStore;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A test peer on loopback speaks BGP to a started BgpServer with the project's own messages.
 */
class BgpServerTest {

    static final int AS = 65000;
    static final IpV4Address SERVER_ID = new IpV4Address(new byte[] {10, (byte)255, 0, 1});
    static int port;

    @BeforeAll
    static void start() throws IOException {
        // Binding to port 0 and closing again yields a free port number to hand to the server.
        try(ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        System.setProperty("bgp.port", Integer.toString(port));
        System.setProperty("bgp.hostname", "127.0.0.1");
        // start runs after both properties are set, so the server uses this port and host.
        BgpServer.start();
    }

    /**
     * The neighbour's end of a session: a socket from the given loopback address.
     */
    static final class TestPeer implements AutoCloseable {
        /**
         * The socket is left unbound so it can be bound to a chosen source address. That way the
         * connection comes from the neighbour address given to addPeer.
         */
        final Socket socket = new Socket();
        final DataInputStream in;
        final MessageDecoder decoder = new MessageDecoder();

        TestPeer(String from) throws Exception {
            socket.bind(new InetSocketAddress(from, 0));
            // Connection attempts are retried every 50 ms for up to five seconds.
            long until = System.currentTimeMillis() + 5000;
            while(true) {
                try {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                    break;
                } catch(IOException e) {
                    // the server binds asynchronously
                    if(System.currentTimeMillis() > until) throw e;
                    Thread.sleep(50);
                }
            }
            // The five-second read timeout turns a missing reply into an exception instead of a
            // hang.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            // The decoder reads AS numbers as four bytes wide.
            decoder.fourByteAs = true;
        }

        void send(BgpMessage msg) throws IOException {
            ByteBuf buf = Unpooled.buffer();
            // The channel context is passed as null, so encoding runs outside any Netty pipeline.
            new MessageEncoder().encode(null, msg, buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            socket.getOutputStream().write(bytes);
        }

        BgpMessage read() throws IOException {
            byte[] header = new byte[BgpMessage.HEADER_LENGTH];
            in.readFully(header);
            // A BGP header is a 16-byte marker followed by a big-endian length that counts the
            // header too. For a KEEPALIVE the length equals the header length, so nothing more is
            // read.
            int length = ((header[16] & 0xff) << 8) | (header[17] & 0xff);
            byte[] bytes = new byte[length];
            System.arraycopy(header, 0, bytes, 0, header.length);
            in.readFully(bytes, header.length, length - header.length);
            List<Object> out = new ArrayList<>();
            decoder.decode(null, Unpooled.wrappedBuffer(bytes), out);
            // Each call feeds exactly one whole message, so the decoder emits one object.
            return (BgpMessage)out.get(0);
        }

        void open(int as) throws IOException {
            // The server speaks first; the reply's AS is the caller's choice so a mismatch can be
            // tested.
            assertInstanceOf(OpenMessage.class, read());
            send(new OpenMessage((short)4, as, new IpV4Address(new byte[] {10, 0, 0, 2}), 90,
                    true, true, false, false, false, false, false, false, false));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails once five seconds pass.
        long until = System.currentTimeMillis() + 5000;
        while(!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "timed out");
            Thread.sleep(20);
        }
    }

    static Prefix prefix(String text) {
        int slash = text.indexOf('/');
        return new Prefix(Short.parseShort(text.substring(slash + 1)), AgentId.parse(text.substring(0, slash)).getAddress());
    }

    static UpdateMessage update(List<Prefix> withdrawn, List<Prefix> reachable, PathAttributes attr, int afi) {
        // afi selects the address family; the other flags are the same for every update sent here.
        return new UpdateMessage(withdrawn, reachable, attr, true, false, false, false, false, false, false, afi, 1);
    }

    /**
     * A FlowKeyStore as the engine makes one for a sample (its constructor is the engine's).
     */
    static FlowKeyStore sample(AgentAddress agent, long time) throws Exception {
        // The constructor is not public, so it is opened by reflection. Arguments are chosen by
        // type: time for long, zero or false for primitives, the agent for AgentAddress. Any other
        // type stays null.
        Constructor<?> ctor = FlowKeyStore.class.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for(int i = 0; i < types.length; i++) {
            if(types[i] == long.class) args[i] = time;
            else if(types[i] == int.class) args[i] = 0;
            else if(types[i] == boolean.class) args[i] = false;
            else if(types[i] == AgentAddress.class) args[i] = agent;
        }
        return (FlowKeyStore)ctor.newInstance(args);
    }

    @Test
    void sessionLearnsRoutesCreditsFlowsAndAdvertises() throws Exception {
        InetAddress neighbor = InetAddress.getByName("127.0.0.1");
        // as bgpAddNeighbor('127.0.0.1', 65000, '10.255.0.1', {ipv6:true}) does
        BgpServer.addPeer(neighbor, AS, SERVER_ID, true, true, false, false, false, false, null);
        try(TestPeer peer = new TestPeer("127.0.0.1")) {
            peer.open(AS);
            // After the OPEN exchange the server sends a KEEPALIVE, and answering it completes the
            // move to ESTABLISHED.
            assertInstanceOf(BgpMessage.Keepalive.class, peer.read());
            peer.send(new BgpMessage.Keepalive());
            await(() -> BgpServer.getPeerState(neighbor) == Peer.ESTABLISHED);

            PathAttributes v4 = new PathAttributes("IGP", AgentId.parse("10.0.0.2"), null, 100L, null,
                    "65001-65002", null, null, null);
            PathAttributes v6 = new PathAttributes("IGP", AgentId.parse("2001:db8::1"), null, 100L, null,
                    "65001-65003", null, null, null);
            peer.send(update(null, List.of(prefix("10.1.0.0/16")), v4, BgpServer.AFI_IPV4));
            peer.send(update(null, List.of(prefix("2001:db8::/32")), v6, BgpServer.AFI_IPV6));
            // Updates are processed on the server's threads, so the test waits for the route
            // count.
            await(() -> BgpServer.getRouteCount(neighbor) == 2);

            // Both families come back together in one list.
            assertEquals(List.of("10.1.0.0/16", "2001:db8::/32"), BgpServer.listRoutes(neighbor));
            Map<String, Object> route = BgpServer.getRoute(neighbor, "10.1.0.0/16");
            assertEquals("10.0.0.2", route.get("nexthop"));
            assertEquals("65001-65002", route.get("aspath"));
            assertEquals("2001:db8::1", BgpServer.getRoute(neighbor, "2001:db8::/32").get("nexthop"));

            // a flow to 10.1.2.3 is credited to 10.1.0.0/16 and annotated with its route
            AgentId agent = AgentId.parse("192.0.2.1");
            BgpServer.addRouteSource(agent, neighbor, null, 1.0, "bytes");
            long now = 1_000_000L;
            FlowKeyStore flow = sample(agent, now);
            flow.put("bytes", 1500);
            flow.put("ipsource", new IpV4Address(new byte[] {(byte)192, 0, 2, 10}));
            flow.put("ipdestination", new IpV4Address(new byte[] {10, 1, 2, 3}));
            BgpServer.updateFlowMetrics(flow, "ip");
            assertEquals("65002", flow.get("bgpdestinationas"));
            assertEquals((short)16, flow.get("ipdestinationmaskbits"));
            Map<String, Object> metrics = BgpServer.getRouteMetrics(neighbor, AgentId.parse("10.1.2.3"), now);
            assertEquals("10.1.0.0/16", metrics.get("prefix"));
            // The whole 1500 bytes is credited to the prefix as ingress.
            assertEquals(1500.0, (Double)metrics.get("valueIngress"), 1e-9);

            Map<String, Object> summary = BgpServer.getPeerSummary(neighbor, false, 10, 0.0, "destination", false, 0, false, now);
            assertEquals("established", summary.get("state"));
            // One prefix is counted here, though two routes are held.
            assertEquals(1, summary.get("nPrefixes"));
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> top = (List<Map<String, Object>>)summary.get("topPrefixes");
            assertEquals("10.1.0.0/16", top.get(0).get("prefix"));
            assertEquals(1500.0, (Double)top.get(0).get("value"), 1e-9);

            // a route added here is announced to the neighbour, with the iBGP default LOCAL_PREF
            assertTrue(BgpServer.addRoute(neighbor, "192.0.2.0/24", "10.255.0.1", null, null, "IGP", null, null, "65000:666"));
            BgpMessage msg;
            // KEEPALIVEs can arrive first, so they are skipped until the update shows up.
            do {
                msg = peer.read();
            } while(msg instanceof BgpMessage.Keepalive);
            UpdateMessage announced = (UpdateMessage)msg;
            assertEquals(List.of(prefix("192.0.2.0/24")), announced.reachableRoutes);
            assertEquals("10.255.0.1", announced.pathAttributes.getNextHop().toString());
            assertEquals(100L, announced.pathAttributes.getLocalPref());
            assertEquals("65000:666", announced.pathAttributes.getCommunities());

            // Only the IPv4 prefix is withdrawn; the IPv6 route must survive.
            peer.send(update(List.of(prefix("10.1.0.0/16")), null, null, BgpServer.AFI_IPV4));
            await(() -> BgpServer.getRouteCount(neighbor) == 1);
            assertNull(BgpServer.getRoute(neighbor, "10.1.0.0/16"));
            assertEquals(List.of("2001:db8::/32"), BgpServer.listRoutes(neighbor));
        }
    }

    @Test
    void neighborWithWrongAsIsRefused() throws Exception {
        // A separate neighbour address keeps this session apart from the other test's.
        BgpServer.addPeer(InetAddress.getByName("127.0.0.2"), AS, SERVER_ID, true, false, false, false, false, false, null);
        try(TestPeer peer = new TestPeer("127.0.0.2")) {
            // OPEN with AS + 1: the server answers with an OPEN error, subcode 2, then closes, so
            // the next read ends in EOF.
            peer.open(AS + 1);
            BgpMessage.Notification notification = (BgpMessage.Notification)peer.read();
            assertEquals(BgpMessage.Notification.OPEN_ERROR, notification.code);
            assertEquals(2, notification.subcode); // Bad Peer AS
            assertThrows(EOFException.class, peer::read);
        }
    }
}
