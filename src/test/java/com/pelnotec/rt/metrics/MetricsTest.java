/*
 * Unit tests pin down the metrics arithmetic: a 32-bit counter rate taken across a wrap, a sampled
 * flow rate that settles, keeps only the top keys and decays once samples stop, and a threshold
 * event that reaches a registered listener with its id taken from a global count.
 */
package com.pelnotec.rt.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.ThresholdEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void counter32RateSurvivesWrap() {
        MetricSeries octets = new MetricSeries(0, MetricSeries.Kind.COUNTER32);
        octets.count(0, 0xfffffc18L);          // 1000 below the wrap
        // The first sample only sets the baseline, so there is no rate yet.
        assertNull(octets.getValue(0));
        octets.count(2000, 1000);               // 2000 octets in 2 s
        assertEquals(1000.0, (Double) octets.getValue(2000), 1e-9);
        // 0xfffffffb is 5 below the wrap, so a step to 5 counts 5 + 5 = 10.
        assertEquals(10, MetricValue.delta(5, 0xfffffffb));
    }

    @Test
    void flowRateSettlesAndKeepsTopKeys() {
        CounterMetric flows = new CounterMetric(0, new CounterMetric.Config(10, 2), null);
        // 100 bytes sampled 1 in 10, every 100 ms for 200 s: 10000 bytes/s on key "a"
        for(long t = 0; t <= 200000; t += 100) {
            flows.update(t, "a", 100, null, 10, null, null, null, null, null);
        }
        // The tolerance of 100 allows 1% while the rate settles.
        assertEquals(10000.0, flows.valueFor(200000, "a"), 100.0);
        flows.update(200000, "b", 1, null, 1, null, null, null, null, null);
        flows.update(200000, "c", 2, null, 1, null, null, null, null, null);
        // n = 2: "c" displaced the smallest key, "b"
        assertNull(flows.valueFor(200000, "b"));
        assertNotNull(flows.valueFor(200000, "c"));
        // the rate decays with t = 10 s once samples stop
        assertEquals(flows.valueFor(200000, "a") * Math.exp(-1), flows.valueFor(210000, "a"), 1.0);
    }

    @Test
    void firedEventReachesListener() {
        List<ThresholdEvent> seen = new ArrayList<>();
        Consumer<ThresholdEvent> listener = seen::add;
        ThresholdEvent.addListener(listener);
        try {
            // The generated count is global, so the test checks one step up from its current value
            // rather than a fixed id.
            long before = ThresholdEvent.getGeneratedCount();
            new ThresholdEvent(AgentId.parse("10.0.0.1"), "2", "bytes", 100, 150, 1234L, "big", "10.0.0.1,10.0.0.2",
                    new double[] {3}).fire();
            assertEquals(1, seen.size());
            assertEquals(before + 1, seen.get(0).eventId());
            assertEquals(before + 1, ThresholdEvent.getGeneratedCount());
            assertEquals("big", seen.get(0).toMap().get("thresholdID"));
            assertEquals(List.of(3.0), seen.get(0).toMap().get("values"));
        } finally {
            // Removing the listener stops this static registration from collecting events that
            // other tests fire.
            ThresholdEvent.removeListener(listener);
        }
    }
}
