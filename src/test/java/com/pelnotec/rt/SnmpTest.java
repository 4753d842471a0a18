/*
 * Runs a small snmp4j agent on loopback port 161 and checks that the engine fills in interface and
 * agent names by polling it. The first test feeds a counter sample for interface 3 and waits until
 * the decoder reports the polled ifName and sysName. The second drives an SnmpIfNameCache directly
 * with explicit timestamps. It counts the distinct request ids the agent leaves unanswered,
 * showing that a silent agent is asked again only once RETRY_MS has passed.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.Records.AgentId;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP agent on 127.0.0.1:161, built with snmp4j, answers sysName and ifName.3 and leaves any
 * other GET unanswered. SNMP polling is set when SnmpIfNameCache loads, so this class needs a JVM
 * of its own.
 */
class SnmpTest {

    static {
        // This is set in the static initializer so it is already in place when any test first
        // touches SnmpIfNameCache.
        System.setProperty("snmp.ifname", "yes");
    }

    static final OID SYS_NAME = new OID(".1.3.6.1.2.1.1.5.0");
    static final OID IF_NAME_3 = new OID(".1.3.6.1.2.1.31.1.1.1.1.3");
    /**
     * A concurrent set, because processPdu runs on the transport's thread while tests read the
     * size. Retries reuse their id and so add nothing.
     */
    static final Set<Integer> unanswered = ConcurrentHashMap.newKeySet();
    static Snmp responder;

    @BeforeAll
    static void startAgent() throws Exception {
        responder = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
        responder.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU request = event.getPDU();
                // Only GET requests are handled; null PDUs and other types are ignored.
                if(request == null || request.getType() != PDU.GET) return;
                // Copying the request keeps its request id and bindings, so the reply matches what
                // was asked.
                PDU response = new PDU(request);
                response.setType(PDU.RESPONSE);
                for(VariableBinding vb : response.getVariableBindings()) {
                    if(vb.getOid().equals(SYS_NAME)) vb.setVariable(new OctetString("switch1"));
                    else if(vb.getOid().equals(IF_NAME_3)) vb.setVariable(new OctetString("eth3"));
                    else {
                        // retries keep the request id, a new query has a new one
                        unanswered.add(request.getRequestID().toInt());
                        // One unknown OID drops the whole request unanswered, even if earlier
                        // bindings were filled.
                        return;
                    }
                }
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch(Exception e) {
                    throw new IllegalStateException(e);
                }
                // Marks the event as handled once the response has gone out.
                event.setProcessed(true);
            }
        });
        responder.listen();
        // Fails early if the property was set too late to switch polling on.
        assertTrue(SnmpIfNameCache.isSnmpEnabled(), "SnmpIfNameCache was loaded before snmp.ifname=yes: run in its own JVM");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        responder.close();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, then checks once more so a timeout fails with an
        // assertion.
        for(int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void interfaceCounterSampleGetsPolledNames() throws Exception {
        // sFlow v5 datagram from agent 127.0.0.1: one counter sample, source 0:3, generic interface record
        ByteBuffer buf = ByteBuffer.allocate(160);
        buf.putInt(5).putInt(1).put(new byte[] {127, 0, 0, 1}).putInt(0).putInt(1).putInt(1000).putInt(1);
        // Counter sample: type 2, length 108, sequence 1, source id 3 and one record.
        buf.putInt(2).putInt(108).putInt(1).putInt(3).putInt(1);
        // Generic interface record, type 1, with 88 bytes of counters after this header.
        buf.putInt(1).putInt(88);
        // ifIndex 3, ifType 6, speed 1 Gbit/s, direction 1 and status 3.
        buf.putInt(3).putInt(6).putLong(1000000000L).putInt(1).putInt(3);
        // Input counters: 1000 octets, 10 unicast packets, then five zeroed counters. The next
        // line has the same shape for output, so the record totals 24 + 32 + 32 = 88 bytes.
        buf.putLong(1000L).putInt(10).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        buf.putLong(2000L).putInt(20).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        buf.flip();
        Datagram datagram = SflowCounterDecoder.parseHeader(buf, InetAddress.getLoopbackAddress());
        SflowCounterDecoder.decodeDatagram(datagram, buf, SflowCounterDecoder.nowMillis());

        AgentId agent = AgentId.parse("127.0.0.1");
        // Naming happens after the SNMP reply arrives asynchronously, so the test polls until
        // ifName 3 reads "eth3".
        waitFor(() -> "eth3".equals(SflowCounterDecoder.lookupAgentValue(agent, "3", false)));
        // The agent takes its name from the polled sysName.
        assertEquals("switch1", SflowCounterDecoder.resolveAgentName(agent, "3", false));
    }

    @Test
    void silentAgentIsAskedAgainOnlyAfterRetryInterval() throws Exception {
        // Explicit timestamps let the retry window be tested without waiting out RETRY_MS in real
        // time.
        long t0 = 5000L;
        AgentId agent = AgentId.parse("127.0.0.1");
        SnmpIfNameCache cache = new SnmpIfNameCache(t0);
        cache.maybeQueryIfName(agent, "9", t0);
        // ifIndex 9 is not answered by the agent, so the first query leaves one unanswered id.
        waitFor(() -> unanswered.size() == 1);

        // This call falls 1000 ms after the first, inside the retry window. The sleep gives a
        // stray request time to arrive, and the count stays at 1.
        cache.maybeQueryIfName(agent, "9", t0 + 1000L);
        Thread.sleep(300);
        assertEquals(1, unanswered.size());
        assertNull(cache.getIfName("9"));

        // One millisecond past RETRY_MS a new query goes out with a new id. The name stays unknown
        // because the agent is still silent.
        cache.maybeQueryIfName(agent, "9", t0 + SnmpIfNameCache.RETRY_MS + 1);
        waitFor(() -> unanswered.size() == 2);
        assertNull(cache.getIfName("9"));
    }
}
