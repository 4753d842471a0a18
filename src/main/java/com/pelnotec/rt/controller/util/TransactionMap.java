/*
 * Hands out integer ids for pending items and holds each item until remove or takeAll claims it.
 * Every method locks the instance, so adds and removals may come from different threads. After
 * 2^31 - 1 adds the counter wraps to negative ids.
 */
package com.pelnotec.rt.controller.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Pending transactions keyed by the id handed out when each is added. Ids count up from 1, so
 * they serve as xids and rule cookies.
 */
public class TransactionMap<T> {
    private final Map<Integer, T> pending = new HashMap<Integer, T>();
    private int nextId = 0;

    public synchronized int add(T transaction) {
        // 0 is skipped when the counter wraps, since callers use it for "no transaction"
        if (++nextId == 0) nextId = 1;
        pending.put(nextId, transaction);
        return nextId;
    }

    public synchronized T remove(int id) {
        // Returns null for an id never added or already removed, so a second reply for the same id
        // finds nothing.
        return pending.remove(id);
    }

    public synchronized Collection<T> takeAll() {
        // The copy lets the caller walk the items after the lock is released, while later adds
        // start from an empty map.
        Collection<T> all = new ArrayList<T>(pending.values());
        pending.clear();
        return all;
    }
}
