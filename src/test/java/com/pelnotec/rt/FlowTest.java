/*
 * Hand-built sFlow v5 datagrams go through SflowCounterDecoder to check that a flow definition
 * counts only the samples its filter admits, and that a threshold on that flow raises a
 * ThresholdEvent. The second test checks how FilterTokenizer handles negation and brackets.
 * MainTest also calls flowSample and sends the same bytes over UDP. FlowRegistry, ThresholdSpec
 * and the listeners are static, so the first test removes everything it registers in its finally
 * block.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class FlowTest {

    /**
     * An sFlow v5 flow sample (data source ifindex 3, 1-in-100) holding one sampled IPv4 record.
     */
    static void flowSample(ByteBuffer b, int seq, int[] src, int[] dst) {
        // The length 72 counts everything after this pair: 32 bytes of sample header on the next
        // two lines, 8 for the record tag and length, and the 32-byte record.
        b.putInt(1).putInt(72);                     // flow sample, length
        b.putInt(seq).putInt(3).putInt(100).putInt(100 * seq).putInt(0);
        b.putInt(3).putInt(4).putInt(1);            // input, output, one record
        b.putInt(3).putInt(32);                     // sampled IPv4, length
        b.putInt(1000).putInt(6);                   // packet length, TCP
        for(int v : src) b.put((byte)v);
        for(int v : dst) b.put((byte)v);
        b.putInt(40000).putInt(80).putInt(0x18).putInt(0);
    }

    @Test
    void flowKeepsFilteredSourceAndFiresThreshold() {
        assertTrue(FlowRegistry.add("pair", "ipsource,ipdestination", "bytes", null, "ipsource=10.0.0.1", null, null,
                null, false, false, null, false, false, null, null, null));
        assertTrue(ThresholdSpec.register("pairhigh", "pair", 1.0, null, true, null));
        List<ThresholdEvent> events = new CopyOnWriteArrayList<>();
        Consumer<ThresholdEvent> listener = events::add;
        ThresholdEvent.addListener(listener);
        try {
            ByteBuffer b = ByteBuffer.allocate(512);
            b.putInt(5).putInt(1).put(new byte[]{(byte)192, 0, 2, 1}); // v5, IPv4 agent 192.0.2.1
            // The sample count of 2 must match the two flowSample calls that follow.
            b.putInt(0).putInt(1).putInt(1000).putInt(2);               // sub-agent, sequence, uptime, samples
            flowSample(b, 1, new int[]{10, 0, 0, 1}, new int[]{10, 0, 0, 2});
            flowSample(b, 2, new int[]{10, 0, 0, 3}, new int[]{10, 0, 0, 2});
            // Flip sets the limit to the bytes written, so the decoder does not read on into the
            // zeros of the 512-byte buffer.
            b.flip();

            Datagram datagram = SflowCounterDecoder.parseHeader(b, InetAddress.getLoopbackAddress());
            SflowCounterDecoder.decodeDatagram(datagram, b, SflowCounterDecoder.nowMillis());

            List<Map<String,Object>> top = MetricStore.topMetrics("192.0.2.1", "pair", 10, 0.0, null, null);
            assertEquals(List.of("10.0.0.1,10.0.0.2"), top.stream().map(m -> m.get("key")).toList());
            assertTrue(events.stream().anyMatch(e -> "pair".equals(e.metric()) && "10.0.0.1,10.0.0.2".equals(e.flowKey())));
            // the same threshold registered again under another metric moves there
            assertTrue(ThresholdSpec.register("pairhigh", "other", 1.0, null, true, null));
            assertNull(ThresholdSpec.forMetric("pair"));
        } finally {
            ThresholdEvent.removeListener(listener);
            ThresholdSpec.unregister("pairhigh");
            FlowRegistry.remove("pair");
        }
    }

    @Test
    void filterKeepsNegationsApartAndRefusesAStrayBracket() throws Exception {
        FlowKeyStore sample = new FlowKeyStore(0, null, null, 0, null, false, null, null);
        sample.put("ipsource", "10.0.0.1");
        sample.put("ipprotocol", "6");
        assertTrue(new FilterTokenizer("ipsource!=10.0.0.1|ipsource!=10.0.0.2").evaluate(sample));
        assertTrue(new FilterTokenizer("!(ipprotocol=17|!(ipsource=10.0.0.1))").evaluate(sample));
        // Parsing happens in the constructor, so the stray closing bracket throws before evaluate
        // could run.
        assertThrows(java.text.ParseException.class, () -> new FilterTokenizer("ipsource=10.0.0.1)&ipprotocol=17"));
    }
}
