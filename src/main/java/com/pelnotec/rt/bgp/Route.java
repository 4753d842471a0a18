/*
 * Keeps one prefix's paths and two decaying traffic rates behind the route's monitor, with
 * bestPath volatile so it can be read without the lock. setPath and removePath switch between the
 * single-path field and the id-keyed map, and recompute bestPath after each change. anyPath and
 * findMacPath read whichever form is in use. The add methods fold each sample into the stored rate
 * at its time, and the value methods decay that rate to the reading time without storing it.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.MacAddress;

import java.util.Map;
import java.util.TreeMap;

/**
 * A route learned from a peer, with the traffic credited to it. bestPath is set while the route
 * has a single path; with ADD-PATH the paths are kept in paths by path id and, once there is more
 * than one, bestPath is null and a flow picks its path by next-hop MAC address (findMacPath).
 * Every change to paths or the traffic values is made under the route's monitor.
 *
 * Traffic is held as a rate that decays exponentially: each flow adds its value divided by the
 * averaging interval (seconds) and the sum decays with that interval as time constant, so a steady
 * stream of v per second reads as v.
 */
final class Route {

    final Prefix prefix;
    volatile PathAttributes bestPath;
    /**
     * Stays null while only null path ids are set; once created it is never dropped, even when
     * emptied.
     */
    Map<Integer, PathAttributes> paths;

    /**
     * Each rate is as of its own ingressTime or egressTime, not as of now.
     */
    private double ingress, egress;
    private long ingressTime, egressTime;
    /**
     * -1 marks a side that has never been credited, which lastUpdate and the time updates check.
     */
    private long ingressSequence = -1, egressSequence = -1;
    private double interval = 1.0;

    Route(Prefix prefix) {
        this.prefix = prefix;
    }

    /**
     * Sets the path with the given id (null without ADD-PATH); returns true if the route had no
     * such path before.
     */
    synchronized boolean setPath(Integer pathId, PathAttributes attr) {
        // Single-path mode: the new path replaces bestPath, and added is true only if there was
        // none.
        if(pathId == null && paths == null) {
            boolean added = bestPath == null;
            bestPath = attr;
            return added;
        }
        if(paths == null) paths = new TreeMap<Integer, PathAttributes>();
        // Once the map exists, a null id is stored under key 0.
        boolean added = paths.put(pathId != null ? pathId : 0, attr) == null;
        // With two or more paths no single best exists, so callers must fall back to findMacPath
        // or anyPath.
        bestPath = paths.size() == 1 ? paths.values().iterator().next() : null;
        return added;
    }

    /**
     * Removes the path with the given id; returns true when the route has no path left.
     */
    synchronized boolean removePath(Integer pathId) {
        // Without the map there is at most one path, so any removal leaves the route empty
        // whatever the id.
        if(paths == null) {
            bestPath = null;
            return true;
        }
        paths.remove(pathId != null ? pathId : 0);
        bestPath = paths.size() == 1 ? paths.values().iterator().next() : null;
        return paths.isEmpty();
    }

    synchronized PathAttributes anyPath() {
        if(bestPath != null) return bestPath;
        return paths == null || paths.isEmpty() ? null : paths.values().iterator().next();
    }

    private static double decay(double value, long from, long to, double seconds) {
        // Times are in milliseconds: with a 1 s interval, a 1000 ms gap multiplies the value by
        // e^-1, about 0.368. A reading at or before the stored time leaves the value unchanged.
        return to > from ? value * Math.exp(-(to - from) / (seconds * 1000.0)) : value;
    }

    /**
     * Credits traffic to the route as destination. A sample already credited (same sequence number
     * and time) is not counted twice.
     */
    synchronized void addIngress(double value, long time, double seconds, long sequence) {
        if(sequence == ingressSequence && time == ingressTime) return;
        // A value of 500 over a 1 s interval adds 500 to the rate; over 5 s it adds 100.
        ingress = decay(ingress, ingressTime, time, seconds) + value / seconds;
        // The first sample takes its own time; later ones never move the time backward, so a late
        // sample is added without decaying the rest.
        ingressTime = ingressSequence == -1 ? time : Math.max(time, ingressTime);
        ingressSequence = sequence;
        // The last interval seen by either side is the one both value methods decay with.
        interval = seconds;
    }

    /**
     * Credits traffic to the route as source.
     */
    synchronized void addEgress(double value, long time, double seconds, long sequence) {
        if(sequence == egressSequence && time == egressTime) return;
        egress = decay(egress, egressTime, time, seconds) + value / seconds;
        egressTime = egressSequence == -1 ? time : Math.max(time, egressTime);
        egressSequence = sequence;
        interval = seconds;
    }

    synchronized double ingressValue(long timestamp) {
        return decay(ingress, ingressTime, timestamp, interval);
    }

    synchronized double egressValue(long timestamp) {
        return decay(egress, egressTime, timestamp, interval);
    }

    /**
     * When traffic was last credited, Long.MIN_VALUE if never (times are monotonic clock readings
     * and may be negative).
     */
    synchronized long lastUpdate() {
        // Each side counts only once it has a sequence, so an uncredited side's zero time cannot
        // win.
        return Math.max(ingressSequence == -1 ? Long.MIN_VALUE : ingressTime,
                egressSequence == -1 ? Long.MIN_VALUE : egressTime);
    }

    /**
     * The path whose next hop the MAC table maps to the given MAC address, or null.
     */
    synchronized PathAttributes findMacPath(Map<AgentId, MacAddress> macTable, MacAddress mac) {
        if(paths == null) return null;
        for(PathAttributes attr : paths.values()) {
            // Paths without a next hop are skipped; the first path whose next hop maps to mac in
            // the table wins, in path id order.
            if(attr.getNextHop() != null && mac.equals(macTable.get(attr.getNextHop()))) return attr;
        }
        return null;
    }
}
