/*
 * Keeps a process-wide registry of named maps. Each map is turned around when it is built, from
 * label-to-values into value-to-label, so a lookup is one hash get.
 */
package com.pelnotec.rt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named maps set by scripts (setMap): each map gives a label for every value listed under it. Key
 * functions use them to transform a key's value into its label.
 */
public final class MapRegistry {

    /**
     * Shared by all threads; set and get use it with no further locking.
     */
    private static final Map<String, MapRegistry> maps = new ConcurrentHashMap<>();

    private final Map<String, String> labels;

    private MapRegistry(Map<String, List<String>> map) {
        // Example: {"a":["x","y"],"b":["z"]} gives x→a, y→a and z→b.
        labels = new HashMap<>();
        for(Map.Entry<String, List<String>> entry : map.entrySet()) {
            for(String value : entry.getValue()) {
                // A value listed under several labels keeps the first one met.
                labels.putIfAbsent(value, entry.getKey());
            }
        }
    }

    /**
     * Defines or replaces the named map; a null map removes it.
     */
    public static boolean set(String name, Map<String, List<String>> map) {
        // A null name changes nothing and reports false.
        if(name == null) return false;
        if(map == null) {
            maps.remove(name);
        } else {
            // Replacing builds a new instance, so a MapRegistry got from get earlier keeps its old
            // labels.
            maps.put(name, new MapRegistry(map));
        }
        return true;
    }

    public static MapRegistry get(String name) {
        return maps.get(name);
    }

    /**
     * The label of the value, or null when the map does not list it.
     */
    public String map(String value) {
        return labels.get(value);
    }
}
