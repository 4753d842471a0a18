/*
 * Turns successive readings into a current value. It keeps the previous reading, its time and a
 * primed flag between calls. A gauge uses set, counters and time counters use count, and a ratio
 * uses ratio; count and ratio both store into previous and the primed flag. Until a second reading
 * arrives, a computed value stays null.
 */
package com.pelnotec.rt.metrics;

/**
 * A value built from a series of polled readings: a gauge keeps the last reading; a counter gives
 * its rate per second between the last two readings; a rate counter (time in milliseconds, such as
 * CPU or GC time) gives the percentage of the elapsed time it grew by; a ratio gives, in percent,
 * how much one counter grew against another (hits against lookups).
 */
public class MetricSeries extends MetricValue {

    public enum Kind { GAUGE, COUNTER32, COUNTER64, RATE, RATIO }

    private final Kind kind;
    private Double value;
    private boolean primed;
    private long previousTime;
    private long previous;
    private long previousBase;

    public MetricSeries(long now, Kind kind) {
        super(now);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * A gauge reading.
     */
    public void set(long now, double reading) {
        value = reading;
        lastUpdate = now;
    }

    /**
     * A counter reading (COUNTER32 uses the low 32 bits, unsigned, and survives a wrap; COUNTER64
     * treats a reading below the previous one as a reset; RATE is a time counter in ms).
     */
    public void count(long now, long reading) {
        if(kind == Kind.COUNTER32) reading &= 0xffffffffL;
        // The first reading only primes the series. A reading at the same time as the last, or
        // earlier, is stored but yields no new value, which also avoids dividing by zero.
        if(primed && now > previousTime) {
            long delta;
            // Masking the difference handles a wrap: previous 0xfffffff0 and reading 0x10 give 32.
            if(kind == Kind.COUNTER32) delta = (reading - previous) & 0xffffffffL;
            else delta = Long.compareUnsigned(reading, previous) >= 0 ? reading - previous : -1;
            double elapsed = now - previousTime;
            if(delta < 0) value = null;
            else if(kind == Kind.RATE) value = delta * 100.0 / elapsed;
            else value = delta * 1000.0 / elapsed;
        }
        primed = true;
        previous = reading;
        previousTime = now;
        lastUpdate = now;
    }

    /**
     * A reading of two counters; the value is the growth of the first in percent of the growth
     * of the second, e.g. hits 50 of lookups 200 since the last reading gives 25.
     */
    public void ratio(long now, long part, long whole) {
        if(primed) {
            long dp = part - previous;
            long dw = whole - previousBase;
            // A counter that went down clears the value.
            if(dp < 0 || dw < 0) value = null;
            else if(dw > 0) value = dp * 100.0 / dw;
        }
        primed = true;
        previous = part;
        previousBase = whole;
        previousTime = now;
        lastUpdate = now;
    }

    @Override
    public Object getValue(long now) {
        return value;
    }

    @Override
    public void reset() {
        primed = false;
        // A gauge keeps its last reading. Other kinds lose theirs and need two fresh readings
        // again.
        value = kind == Kind.GAUGE ? value : null;
    }
}
