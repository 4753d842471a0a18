/*
 * Runs small JavaScript files through JSScript and checks the functions scripts can call: storage,
 * shared values, encoding and formatting, commands, HTTP, handlers, topology, groups, flows,
 * events, forwarding and tenants. JSScript.run returns the script's key (owner~file) while the
 * script runs on its own. Each check therefore waits in shared until the script has set its key,
 * then compares the JSON with all whitespace removed. Some tests also call the engine directly
 * (handleRequest, feed, CollectorFilters) and compare what scripts and engine see.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Scripts run as Main runs them (JSScript.run, owner "test"); each reports its results through
 * sharedSet, read back here as JSON text.
 */
class JSScriptTest {

    /**
     * Set once in the static block below, where the checked IOException is turned into
     * ExceptionInInitializerError.
     */
    static final Path DIR;
    static {
        try {
            DIR = Files.createTempDirectory("jsscript");
        } catch(IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // read once, when JSScript loads (another test class may have loaded it already)
        if(System.getProperty("script.store") == null) {
            // Set only when unset, so a location chosen earlier, by another test class or on the
            // command line, is kept.
            System.setProperty("script.store", DIR.resolve("store").toString());
        }
    }

    static String start(String file, String... lines) throws IOException {
        Path path = DIR.resolve(file);
        // Lines are joined with newlines and a final one, then run under owner "test".
        Files.writeString(path, String.join("\n", lines) + "\n");
        return JSScript.run(path.toString(), "test");
    }

    /** The JSON text a script stored under key with sharedSet, waiting up to 10 s for it. */
    static String shared(String key) throws InterruptedException {
        for(int i = 0; i < 200; i++) {
            String json = JSScript.SHARED.get(key);
            // All whitespace is stripped, inside strings too, so formatted JSON compares with
            // compact literals and "1970-01-01 00:00" is compared as "1970-01-0100:00".
            if(json != null) { return json.replaceAll("\\s", ""); }
            Thread.sleep(50);
        }
        // fail always throws; its generic return only satisfies the String return type.
        return fail("script did not set " + key);
    }

    @Test
    void storeKeepsValuesOnDiskAndSharedValuesCrossScripts() throws Exception {
        String key = start("store.js",
                "storeSet('a', {x: 1, y: [2, 3]});",
                "storeSet('gone', 1); storeDelete('gone');",
                "sharedSet('store', {a: storeGet('a'), keys: storeKeys(), gone: storeGet('gone') === undefined});");
        // storeDelete has removed 'gone', so storeGet gives undefined and storeKeys lists only
        // 'a'.
        assertEquals("{\"a\":{\"x\":1,\"y\":[2,3]},\"keys\":[\"a\"],\"gone\":true}", shared("store"));
        assertEquals("test~store.js", key);
        Field storeDir = JSScript.class.getDeclaredField("STORE_DIR");
        storeDir.setAccessible(true);
        // STORE_DIR is private, so reflection reads it; each value is a file named by its key
        // inside a folder named by the script key, written with a space after the colon.
        assertTrue(Files.readString(Path.of((String)storeDir.get(null), key, "a")).contains("\"x\": 1"));

        // A second script reads the first script's shared value, so sharedGet works across
        // scripts.
        start("shared.js", "sharedSet('copy', sharedGet('store').keys.concat(sharedKeys().indexOf('store') >= 0));");
        assertEquals("[\"a\",true]", shared("copy"));
    }

    @Test
    void encodesHashesAndFormats() throws Exception {
        start("formats.js",
                "sharedSet('formats', [base64Encode('hello', false), base64Decode('aGVsbG8='),",
                "  md5('a', 'bc'), formatDate(new Date(0), 'yyyy-MM-dd HH:mm', 'en', 'US', 'UTC'),",
                "  formatNumber(1500, '0.###E0'), formatNumber(1234.5, '#,##0.00', 'de', 'DE')]);");
        assertEquals("[\"aGVsbG8=\",\"hello\",\"900150983cd24fb0d6963f7d28e17f72\",\"1970-01-0100:00\","
                + "\"1.5E3\",\"1.234,50\"]", shared("formats"));
    }

    @Test
    void runCmdReturnsStatusAndOutput() throws Exception {
        start("cmd.js",
                "var ok = runCmd(['echo', 'hi']), bad = runCmd(['sh', '-c', 'echo oops >&2; exit 3']);",
                "sharedSet('cmd', [ok.status, ok.stdout, bad.status, bad.stdout, bad.stderr]);");
        // stdout and stderr come back as arrays of lines, so the failing command's empty stdout is
        // [].
        assertEquals("[0,[\"hi\"],3,[],[\"oops\"]]", shared("cmd"));
    }

    @Test
    void httpGetsAndPostsToLoopbackServer() throws Exception {
        // Port 0 takes any free port; the handler answers with the method, a space and the request
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            byte[] out = (exchange.getRequestMethod() + " " + new String(in, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            start("http.js",
                    "sharedSet('http', [http('" + url + "'), http('" + url + "', 'post', 'text/plain', 'abc')]);");
            // "GET " and "POST abc" lose their spaces in shared, giving "GET" and "POSTabc".
            assertEquals("[\"GET\",\"POSTabc\"]", shared("http"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void intervalAndHttpHandlersAnswer() throws Exception {
        String key = start("handlers.js",
                "setIntervalHandler(function(now) { sharedSet('tick', now > 0); clearIntervalHandler(); }, 1);",
                "setHttpHandler(function(req) {",
                "  if(req.path[0] == 'missing') throw 'not_found';",
                "  return {path: req.path[0], a: req.a[0], n: req.body.n};",
                "});",
                "sharedSet('handlers', true);");
        // Waits until the script has run past both handler registrations before calling them.
        shared("handlers");
        // params as the REST server passes them: query parameters, path segments, method, raw query
        assertEquals("{\"path\":\"echo\",\"a\":\"1\",\"n\":2}", JSScript.handleRequest(key,
                Map.of("a", List.of("1"), "path", List.of("echo"), "method", "POST", "query", "a=1"), "{\"n\": 2}", true));
        // A handler that throws 'not_found' is answered with ERROR_NOT_FOUND.
        assertEquals("ERROR_NOT_FOUND", JSScript.handleRequest(key,
                Map.of("path", List.of("missing"), "method", "GET"), null, true));
        // No script runs under this key, so the request is answered with
        // ERROR_SERVICE_UNAVAILABLE.
        assertEquals("ERROR_SERVICE_UNAVAILABLE", JSScript.handleRequest("test~none.js", Map.of(), null, true));
        assertEquals("true", shared("tick"));
    }

    @Test
    void topologyAnswersShortestPathAndLink() throws Exception {
        start("topology.js",
                "setTopology({nodes: {a: {}, b: {}, c: {}}, links: {",
                "  l1: {node1: 'a', port1: 'p1', node2: 'b', port2: 'p2'},",
                "  l2: {node1: 'c', port1: 'p4', node2: 'b', port2: 'p3'}}});",
                "var l = topologyLink('l2');",
                "sharedSet('topology', {path: topologyShortestPath('a', 'c'), link: [l.node1, l.port1, l.node2, l.port2]});");
        // l2 is written c->b, and the path turns it round to run b->c
        assertEquals("{\"path\":[{\"linkname\":\"l1\",\"startnode\":\"a\",\"endnode\":\"b\",\"startport\":\"p1\",\"endport\":\"p2\"},"
                + "{\"linkname\":\"l2\",\"startnode\":\"b\",\"endnode\":\"c\",\"startport\":\"p3\",\"endport\":\"p4\"}],"
                + "\"link\":[\"c\",\"p4\",\"b\",\"p3\"]}", shared("topology"));
    }

    @Test
    void groupsMatchTheLongestPrefix() throws Exception {
        start("groups.js",
                "setGroups('jsgroups', {inside: ['10.0.0.0/8'], host: ['10.1.2.3/32'], six: ['2001:db8::/32']});",
                "sharedSet('groups', [lookupGroup('10.1.2.3', 'jsgroups'), lookupGroup('10.9.9.9', 'jsgroups'),",
                "  lookupGroup('2001:db8::1', 'jsgroups'), lookupGroup('192.168.1.1', 'jsgroups')]);");
        assertEquals("[\"host\",\"inside\",\"six\",null]", shared("groups"));
    }

    /**
     * An sFlow v5 datagram from agent 10.0.0.{agent} with one flow sample: a UDP packet 10.0.0.1:1234
     * -> 10.0.0.2:80 in an Ethernet header record.
     */
    static byte[] datagram(int agent, int seq) {
        // 44 bytes: a 42-byte Ethernet, IPv4 and UDP header plus 2 bytes of padding to a multiple
        // of 4.
        ByteBuffer packet = ByteBuffer.allocate(44);
        packet.put(new byte[] {0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 1}).putShort((short)0x0800);
        packet.put(new byte[] {0x45, 0}).putShort((short)28).putInt(0).put(new byte[] {64, 17}).putShort((short)0);
        packet.put(new byte[] {10, 0, 0, 1, 10, 0, 0, 2});
        packet.putShort((short)1234).putShort((short)80).putShort((short)8).putShort((short)0);
        int sum = 0;                                                            // IPv4 header checksum
        // Adds the ten 16-bit words of the IPv4 header at offsets 14 to 33, with the checksum
        // field still zero.
        for(int i = 14; i < 34; i += 2) { sum += packet.getShort(i) & 0xffff; }
        packet.putShort(24, (short)~((sum & 0xffff) + (sum >>> 16)));
        ByteBuffer buf = ByteBuffer.allocate(200);
        // The agent address is 10.0.0.agent, the uptime is seq × 1000, and there is one sample.
        buf.putInt(5).putInt(1).put(new byte[] {10, 0, 0, (byte)agent}).putInt(0).putInt(seq).putInt(seq * 1000).putInt(1);
        // 100 bytes: 32 of sample header, 8 for the record tag and length, 16 of raw-header fields
        // and the 44 packet bytes.
        buf.putInt(1).putInt(32 + 8 + 16 + 44);                                 // flow sample
        buf.putInt(seq).putInt(3).putInt(1).putInt(seq).putInt(0).putInt(3).putInt(4).putInt(1);
        buf.putInt(1).putInt(16 + 44);                                          // raw packet header
        // Protocol 1 (Ethernet), frame length 1500, 4 bytes stripped and 42 header bytes, followed
        // by the padded 44-byte buffer.
        buf.putInt(1).putInt(1500).putInt(4).putInt(42).put(packet.array());     // 42 bytes, padded
        return Arrays.copyOf(buf.array(), buf.position());
    }

    static void feed(int seq) throws Exception {
        // Agent 254 keeps these samples apart from the agent 253 datagram in the forwarding test.
        ByteBuffer buf = ByteBuffer.wrap(datagram(254, seq));
        Datagram d = SflowCounterDecoder.parseHeader(buf, InetAddress.getLoopbackAddress());
        SflowCounterDecoder.decodeDatagram(d, buf, SflowCounterDecoder.nowMillis());
    }

    @Test
    void flowAndEventHandlersReceiveWhatTheEngineEmits() throws Exception {
        start("flows.js",
                "setFlow('jsflow', {keys: 'ipsource,ipdestination', value: 'bytes', log: true, flowStart: true});",
                "setFlowHandler(function(f) { sharedSet('flow', [f.name, f.agent, f.flowKeys]); }, ['jsflow']);",
                "setThreshold('jsthreshold', {metric: 'jsflow', value: 1});",
                "setEventHandler(function(e) { sharedSet('event', [e.thresholdID, e.metric, e.agent]); }, ['jsthreshold']);",
                "sharedSet('flowsready', true);");
        shared("flowsready");
        // Feeds one datagram every 100 ms, at most 100 times, and stops once both the flow and the
        // event handler have reported.
        for(int seq = 1; seq <= 100 && (JSScript.SHARED.get("flow") == null || JSScript.SHARED.get("event") == null); seq++) {
            feed(seq);
            Thread.sleep(100);
        }
        assertEquals("[\"jsflow\",\"10.0.0.254\",\"10.0.0.1,10.0.0.2\"]", shared("flow"));
        assertEquals("[\"jsthreshold\",\"jsflow\",\"10.0.0.254\"]", shared("event"));
    }

    @Test
    void forwardsDatagramsAndDefinesTenants() throws Exception {
        int collectorPort;
        try(DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            collectorPort = probe.getLocalPort();
        }
        // The collector listens on the probed port; the script below tries to forward to that same
        // port as its loop case.
        Main.startSflowCollector("127.0.0.1", collectorPort);
        try(DatagramSocket destination = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket sender = new DatagramSocket()) {
            destination.setSoTimeout(5000);
            start("forward.js",
                    "sharedSet('forward', [setForward('jsforward', '127.0.0.1', " + destination.getLocalPort() + "),",
                    "  setForward('loop', '127.0.0.1', " + collectorPort + ")]);",
                    "sharedSet('tenant', [setTenant('jstenant', '127.0.0.1', 7343, {cidr: ['10.0.0.0/8']}),",
                    "  setTenant('bad', '127.0.0.1', 7344, {vlan: ['1']}),",
                    "  setTenant('gone', '127.0.0.1', 7345, {cidr: ['192.168.0.0/16']}), setTenant('gone')]);");
            // forwarding to the collector's own port would loop and is refused
            assertEquals("[true,false]", shared("forward"));
            // Agent 253 sets this datagram apart from those that feed sends, and the forwarded
            // copy must match it byte for byte.
            byte[] sent = datagram(253, 1);
            sender.send(new DatagramPacket(sent, sent.length, InetAddress.getLoopbackAddress(), collectorPort));
            DatagramPacket got = new DatagramPacket(new byte[1500], 1500);
            destination.receive(got);
            assertArrayEquals(sent, Arrays.copyOf(got.getData(), got.getLength()));
        }
        // an unknown filter type is refused; a name alone removes the tenant
        assertEquals("[true,false,true,true]", shared("tenant"));
        // The tenant keeps the port it was given.
        assertEquals(7343, CollectorFilters.getCollector("jstenant").get("collectorPort"));
        assertNull(CollectorFilters.getCollector("bad"));
        assertNull(CollectorFilters.getCollector("gone"));
    }

    @Test
    void syntaxErrorFailsTheScript() throws Exception {
        String key = start("broken.js", "function ( {");
        // The script fails on its own thread, so status is polled for up to 5 s.
        for(int i = 0; i < 100 && JSScript.scriptStatusOK(key); i++) { Thread.sleep(50); }
        assertFalse(JSScript.scriptStatusOK(key));
        // A script stopped by an error is recorded as not having exited gracefully.
        assertFalse((Boolean)JSScript.getScriptInfo().get(key).get("gracefulExit"));
    }
}
