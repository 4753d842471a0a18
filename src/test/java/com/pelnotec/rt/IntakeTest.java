/*
 * Drives the intake side end to end. Hand-built sFlow v5 datagrams and pcap captures reach the
 * decoder by a direct call, over loopback UDP or through PcapReader. The tests then check
 * forwarding, counter rates, tenant collectors, flow exports, host location, sampled-header
 * decoding and licence status. The builders nest: xdr puts a tag and length around a body,
 * ifCounters, hostAdapters and flow wrap records into samples, and datagram puts an agent header
 * in front of the samples. Engine state is static and shared by all tests, so each test uses its
 * own agent address and removes the definitions it adds.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.MacAddress;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IntakeTest {
    static {
        // read once by CollectorFilters and HostLocator at class load
        System.setProperty("tenant.coreflows", "yes");
        System.setProperty("host.ip.refresh", "0");
    }

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    // ---- hand-built sFlow v5 ----

    static byte[] datagram(String agent, int seq, byte[]... samples) throws Exception {
        // 1400 bytes holds any sample set built here; copyOf trims the result to the bytes
        // actually written.
        ByteBuffer b = ByteBuffer.allocate(1400);
        // The header is version 5, address type 1 (IPv4), agent address, sub-agent 0, sequence,
        // uptime 1000 and the number of samples passed in.
        b.putInt(5).putInt(1).put(new IpV4Address(agent).getAddress()).putInt(0).putInt(seq).putInt(1000).putInt(samples.length);
        for (byte[] s : samples) b.put(s);
        return Arrays.copyOf(b.array(), b.position());
    }

    static byte[] xdr(int tag, byte[] body) {
        // The body is not padded here, so callers pass bodies whose length is a multiple of 4 (88,
        // 20 and 60 bytes below), as XDR requires.
        return ByteBuffer.allocate(8 + body.length).putInt(tag).putInt(body.length).put(body).array();
    }

    /** Counter sample (2) number seq with generic interface counters (record 1) for ifIndex. */
    static byte[] ifCounters(int seq, int ifIndex, long inOctets) {
        // 88 bytes hold the generic interface counters: ifIndex, type, speed, direction, status,
        // then in octets and five in counts, then out octets 2000 and five out counts.
        ByteBuffer r = ByteBuffer.allocate(88);
        r.putInt(ifIndex).putInt(6).putLong(1000000000L).putInt(1).putInt(3)
         .putLong(inOctets).putInt(10).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
         .putLong(2000).putInt(20).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        byte[] rec = xdr(1, r.array());
        // The 12-byte sample header holds the sequence, a source id equal to ifIndex with type 0
        // in its top byte, and a record count of 1.
        return xdr(2, ByteBuffer.allocate(12 + rec.length).putInt(seq).putInt(ifIndex).putInt(1).put(rec).array());
    }

    /** Counter sample for data source 2.1 holding a host_adapters record (2001) with one MAC. */
    static byte[] hostAdapters(byte[] mac) {
        ByteBuffer r = ByteBuffer.allocate(20);
        // One adapter on ifIndex 7 with one MAC: the 6 MAC bytes plus 2 zero bytes bring the body
        // to 20, a multiple of 4.
        r.putInt(1).putInt(7).putInt(1).put(mac).putShort((short) 0);
        byte[] rec = xdr(2001, r.array());
        // A source id of (2 << 24) | 1 puts type 2 in the top byte and index 1 below it, which the
        // host test reads back as "2.1".
        return xdr(2, ByteBuffer.allocate(12 + rec.length).putInt(1).putInt((2 << 24) | 1).putInt(1).put(rec).array());
    }

    /** Ethernet / IPv4 (ttl 64) / UDP to dstPort, then the payload. */
    static byte[] udpFrame(byte[] srcMac, String src, String dst, int dstPort, byte[] payload) throws Exception {
        // 14 Ethernet, 20 IPv4 and 8 UDP bytes make 42; the 2 extra bytes lie outside the IP total
        // length and pad the empty-payload frame to 44 for the XDR record in flow.
        ByteBuffer h = ByteBuffer.allocate(44 + payload.length);
        h.put(new byte[]{0, 0, 0, 0, 0, 2}).put(srcMac).putShort((short) 0x0800);
        // Version 4 with a 5-word header, a total length covering IP, UDP and payload, zero id and
        // flags, TTL 64, protocol 17 (UDP) and a zero checksum that is filled in below.
        h.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
         .put(new IpV4Address(src).getAddress()).put(new IpV4Address(dst).getAddress());
        h.putShort((short) 1234).putShort((short) dstPort).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
        // The checksum goes in last, at 14 + 10 = 24, so the sum covers finished fields and a zero
        // checksum field.
        h.putShort(24, ipChecksum(h.array(), 14));
        return h.array();
    }

    /** Flow sample (1) on input ifIndex 4 with a sampled header: Ethernet / IPv4 (ttl 64) / UDP. */
    static byte[] flow(int seq, byte[] srcMac, String src, String dst) throws Exception {
        byte[] h = udpFrame(srcMac, src, dst, 5678, new byte[0]);
        // The sampled-header record holds protocol 1 (Ethernet), frame length 46 of which 4 are
        // stripped, 42 header bytes, then the 44-byte buffer padded to a multiple of 4.
        byte[] rec = xdr(1, ByteBuffer.allocate(16 + 44).putInt(1).putInt(46).putInt(4).putInt(42).put(h).array());
        // The flow sample holds the sequence, source 4, sampling rate 1, pool, drops 0, input 4,
        // output 5 and one record; the input interface is what the host test expects as location
        // "4".
        return xdr(1, ByteBuffer.allocate(32 + rec.length).putInt(seq).putInt(4).putInt(1).putInt(seq).putInt(0)
                .putInt(4).putInt(5).putInt(1).put(rec).array());
    }

    /** IPv4 header checksum of the 20 bytes at offset (the decoder checks it). */
    static short ipChecksum(byte[] b, int offset) {
        int sum = 0;
        // Sums big-endian 16-bit words, then folds carries back in: a sum of 0x1A3C5 becomes
        // 0xA3C5 + 1 = 0xA3C6 before it is inverted.
        for (int i = offset; i < offset + 20; i += 2) sum += ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (short) ~sum;
    }

    static void decode(byte[] d) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(d);
        Datagram dg = SflowCounterDecoder.parseHeader(buf, LOOPBACK);
        assertNotNull(dg);
        // parseHeader moves the position, so the buffer is rewound and decodeDatagram gets the
        // datagram from its first byte.
        buf.rewind();
        SflowCounterDecoder.decodeDatagram(dg, buf, SflowCounterDecoder.nowMillis());
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // forwarder under test can bind it.
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) { return s.getLocalPort(); }
    }

    static DatagramSocket listener() throws Exception {
        DatagramSocket s = new DatagramSocket(0, LOOPBACK);
        // The timeout makes a missing packet fail the test instead of blocking forever.
        s.setSoTimeout(5000);
        return s;
    }

    static byte[] receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        s.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        }
        return false;
    }

    static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts once more, so a condition that
        // never holds fails the test.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(cond.getAsBoolean());
    }

    // ---- tests ----

    @Test
    void udpDatagramReachesEngineAndIsForwarded() throws Exception {
        int port = freePort();
        SFlowForwarder forwarder = new SFlowForwarder("127.0.0.1", port);
        forwarder.start();
        try (DatagramSocket copy = listener(); DatagramSocket sender = new DatagramSocket()) {
            assertTrue(forwarder.addForwarder("copy", "127.0.0.1", copy.getLocalPort(), null));
            // A forward to the collector's own port would send datagrams back to itself, so the
            // call returns false.
            assertFalse(forwarder.addForwarder("loop", "127.0.0.1", port, null));
            // totalBytes counts across all tests, so the check compares growth from this starting
            // value.
            long before = SflowCounterDecoder.totalBytes();
            byte[] d = datagram("10.0.0.1", 1, ifCounters(1, 3, 1000));
            sender.send(new DatagramPacket(d, d.length, LOOPBACK, port));
            assertArrayEquals(d, receive(copy));
            // The agent entry appears only after decoding finishes off this thread, hence the
            // wait.
            waitFor(() -> SflowCounterDecoder.getAgent(v4("10.0.0.1")) != null);
            assertTrue(SflowCounterDecoder.totalBytes() >= before + d.length);
        }
    }

    static IpV4Address v4(String s) {
        // Wraps the checked exception so v4 can be called inside a lambda.
        try { return new IpV4Address(s); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    /** Ethernet, IPv4 and UDP from 10.0.0.2 to the sFlow port around a datagram. */
    static byte[] frame(int port, byte[] payload) {
        // No trailing padding here: the frame is exactly 14 + 20 + 8 bytes plus the datagram, with
        // zero MACs and the IP checksum left at 0.
        ByteBuffer f = ByteBuffer.allocate(14 + 20 + 8 + payload.length);
        f.put(new byte[12]).putShort((short) 0x0800);
        f.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length)).putInt(0).put((byte) 64).put((byte) 17)
         .putShort((short) 0).put(new byte[]{10, 0, 0, 2}).put(new byte[]{127, 0, 0, 1});
        f.putShort((short) 40000).putShort((short) port).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
        return f.array();
    }

    /** Two counter samples half a second apart in the capture, 500000 octets more in the second. */
    @ParameterizedTest
    @CsvSource({"LITTLE_ENDIAN, a1b2c3d4, 1000", "BIG_ENDIAN, a1b23c4d, 1000000"})
    void pcapFileIsReplayedAtTheCapturesPace(String order, String magic, int fractionsPerMilli, @TempDir Path dir) throws Exception {
        int port = 16343;
        // Each parameter uses its own agent, so the second run does not compute a rate from the
        // first run's counters.
        String agent = order.startsWith("L") ? "10.0.0.2" : "10.0.0.12";
        Path file = dir.resolve("in.pcap");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            ByteBuffer h = ByteBuffer.allocate(24).order(order.startsWith("L") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            // The magic is written in the chosen byte order; reading it back tells the reader the
            // file's byte order and whether fractions are micro- or nanoseconds. The rest is
            // version 2.4, zone 0, sigfigs 0, snaplen 65535 and link type 1 (Ethernet).
            out.write(h.putInt((int) Long.parseLong(magic, 16)).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1).array());
            for (int i = 0; i < 2; i++) {
                byte[] f = frame(port, datagram(agent, i + 1, ifCounters(i + 1, 5, 500 + i * 500000L)));
                // Packet i is stamped at second 1 + i with a fraction of 500 ms × (1 − i), so the
                // first is at 1.5 s and the second at 2.0 s. The fraction is scaled by
                // fractionsPerMilli to the unit the magic selects, and only the 16-byte record
                // header is written.
                out.write(h.clear().putInt(1 + i).putInt(500 * (1 - i) * fractionsPerMilli).putInt(f.length).putInt(f.length).array(), 0, 16);
                out.write(f);
            }
        }
        PcapReader reader = new PcapReader(file.toString(), port);
        long started = System.nanoTime();
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
        // The reader waits out the 0.5 s gap between the two packets, so the run cannot take less
        // than that.
        assertTrue(System.nanoTime() - started >= 500_000_000L);
        double rate = ((Number) SflowCounterDecoder.queryMetrics(agent, "5.ifinoctets", null).get(0).get("metricValue")).doubleValue();
        // 500000 more octets over 0.5 s is 1,000,000 octets per second, accepted within 10 %.
        assertEquals(1000000.0, rate, 100000.0);
    }

    @Test
    void tenantCollectorGetsOnlyMatchingFlows() throws Exception {
        try (DatagramSocket tenant = listener()) {
            assertTrue(CollectorFilters.setCollector("t1", "127.0.0.1", tenant.getLocalPort(),
                    Map.of("cidr", List.of("10.1.0.0/16"))));
            // A /40 prefix is longer than an IPv4 address, so the collector is refused.
            assertFalse(CollectorFilters.setCollector("bad", "127.0.0.1", 1, Map.of("cidr", List.of("10.1.0.0/40"))));
            byte[] mac = {0, 0, 0, 0, 0, 9};
            decode(datagram("10.0.0.3", 1, flow(1, mac, "192.168.1.1", "192.168.1.2")));
            decode(datagram("10.0.0.3", 2, flow(2, mac, "10.1.2.3", "192.168.1.2")));
            byte[] got = receive(tenant);
            // The tenant receives an sFlow datagram: its first word is version 5.
            assertEquals(5, ByteBuffer.wrap(got).getInt());
            assertTrue(contains(got, new byte[]{10, 1, 2, 3}));
            tenant.setSoTimeout(300);
            assertThrows(java.net.SocketTimeoutException.class, () -> receive(tenant));
            assertEquals(1L, CollectorFilters.getSampleCounts().get("t1"));
            assertTrue(CollectorFilters.setCollector("t1", null, -1, null));
        }
    }

    @Test
    void flowDefinitionSendsSamplesAndIpfixRecords() throws Exception {
        try (DatagramSocket sflow = listener(); DatagramSocket ipfix = listener()) {
            assertTrue(FlowRegistry.add("intakeflow", "ipsource", "bytes", null, "ipdestination=172.16.0.1", null, 1.0, null,
                    false, false, null, false, false, new String[]{"127.0.0.1:" + ipfix.getLocalPort()},
                    "127.0.0.1:" + sflow.getLocalPort(), null));
            try {
                decode(datagram("10.0.0.4", 1, flow(1, new byte[]{0, 0, 0, 0, 0, 8}, "10.2.0.1", "172.16.0.1")));
                byte[] sample = receive(sflow);
                assertEquals(5, ByteBuffer.wrap(sample).getInt());
                assertTrue(contains(sample, new byte[]{10, 2, 0, 1}));
                // Expiring at a time 60 s ahead makes the flow's entries due, and the records then
                // go to the IPFIX socket.
                FlowKeyStore.expire(SflowCounterDecoder.nowMillis() + 60000);
                byte[] records = receive(ipfix);
                // The first 16 bits of an IPFIX message carry version 10.
                assertEquals(10, ByteBuffer.wrap(records).getShort());
                assertTrue(contains(records, new byte[]{10, 2, 0, 1}));
            } finally {
                FlowRegistry.remove("intakeflow");
            }
        }
    }

    @Test
    void hostAdaptersThenFlowLocateHost() throws Exception {
        byte[] mac = {0x02, 0, 0, 0, 0, 0x55};
        decode(datagram("10.0.0.5", 1, hostAdapters(mac)));
        HostCache host = HostLocator.hostRecordByMac(new MacAddress(mac));
        assertNotNull(host);
        assertEquals("10.0.0.5", host.agent().toString());
        assertEquals("2.1", host.dataSource());
        decode(datagram("10.0.0.6", 1, flow(1, mac, "10.5.5.5", "10.6.6.6")));
        assertSame(host, HostLocator.hostRecordByIp(new IpV4Address("10.5.5.5")));
        assertEquals("4", HostLocator.locationByMac(new MacAddress(mac)).ifIndex());
        // a new source address gives the old one up
        decode(datagram("10.0.0.6", 2, flow(2, mac, "10.5.5.7", "10.6.6.6")));
        assertNull(HostLocator.hostRecordByIp(new IpV4Address("10.5.5.5")));
    }

    /** The fields the packet decoder records for an Ethernet frame. */
    static FlowKeyStore decodeFrame(byte[] frame) {
        // The constructor arguments are all zero or null; only the keys decodeHeaders puts in the
        // store are read.
        FlowKeyStore fs = new FlowKeyStore(0, null, null, 0, null, false, null, null);
        new PacketDecoder(ByteBuffer.wrap(frame), fs, PacketDecoder.HeaderType.ETHERNET).decodeHeaders();
        return fs;
    }

    /** GTP-U v1 with the extension flag, one extension of length extLength, then an inner IPv4 header. */
    static byte[] gtp(int extLength) {
        ByteBuffer inner = ByteBuffer.allocate(20).put((byte) 0x45).put((byte) 0).putShort((short) 20).putInt(0)
                .put((byte) 64).put((byte) 59).putShort((short) 0).put(new byte[]{10, 9, 9, 9}).put(new byte[]{10, 8, 8, 8});
        inner.putShort(10, ipChecksum(inner.array(), 0));
        // GTP flags version 1 with the extension bit set, message 0xff, and a length of 28: 4
        // bytes of sequence, N-PDU and next-type, the 4-byte extension and the 20-byte inner
        // header. extLength counts 4-byte units, so 1 covers exactly the extension written here.
        return ByteBuffer.allocate(36).put((byte) 0x34).put((byte) 0xff).putShort((short) 28).putInt(1)
                .putShort((short) 0).put((byte) 0).put((byte) 0x85)
                .put((byte) extLength).putShort((short) 0).put((byte) 0).put(inner.array()).array();
    }

    @Test
    void sampledHeadersDecodeGtpExtensionsAndDnsFlags() throws Exception {
        byte[] mac = {0, 0, 0, 0, 0, 1};
        // UDP port 2152 leads the decoder into GTP-U, and the inner header's source is stored
        // under the layer-1 key ipsource.1.
        assertEquals("10.9.9.9", String.valueOf(decodeFrame(udpFrame(mac, "10.0.0.1", "10.0.0.2", 2152, gtp(1))).get("ipsource.1")));
        // an extension of length 0 ends the walk instead of looping on it
        FlowKeyStore bad = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                () -> decodeFrame(udpFrame(mac, "10.0.0.1", "10.0.0.2", 2152, gtp(0))));
        assertNull(bad.get("ipsource.1"));
        byte[] query = ByteBuffer.allocate(12).putShort((short) 1).putShort((short) 0x0100).array(); // recursion desired
        // Port 53 makes the payload decode as DNS, whose flags word sets only RD, so RA reads
        // false.
        FlowKeyStore dns = decodeFrame(udpFrame(mac, "10.0.0.1", "10.0.0.2", 53, query));
        assertEquals("true", dns.get("dnsrd"));
        assertEquals("false", dns.get("dnsra"));
    }

    @Test
    void licenseWithoutKeyIsNonProductionAndTamperedKeyRefused() throws Exception {
        // The relative path resolves in the working directory, where the licence check looks; the
        // test needs it absent at the start.
        Path key = Path.of("swkey.json");
        assertFalse(Files.exists(key));
        assertEquals("non-production", ((Map<?, ?>) LicenseChecker.status().get("license")).get("type"));
        try {
            Files.writeString(key, "{\"account\":\"a\",\"type\":\"production\",\"key\":\"0123456789abcdef0123456789abcdef\"}");
            // A key that does not verify leaves the status non-production and gives no account.
            Map<?, ?> license = (Map<?, ?>) LicenseChecker.status().get("license");
            assertEquals("non-production", license.get("type"));
            assertNull(license.get("account"));
        } finally {
            // The file is deleted even after a failed assert, so later runs again start without a
            // key.
            Files.deleteIfExists(key);
        }
    }
}
