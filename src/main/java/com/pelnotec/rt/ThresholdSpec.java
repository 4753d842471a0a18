/*
 * Keeps a process-wide registry of named threshold rules, grouped by metric name, and checks
 * incoming metric values against them. Changes go through the synchronized register method, which
 * builds a fresh map and swaps it into a volatile field, so readers iterate a stable snapshot
 * without taking the lock. checkAll finds the specs for a metric name. Each spec first applies its
 * filters, then compares either the aggregate value or a single flow key's value against its
 * threshold. Per-spec state stored in the CounterSource suppresses repeat ThresholdEvents until
 * the timeout has elapsed.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.metrics.MetricValue;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Merger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

/**
 * Threshold specification.
 * 
 * Associates a named threshold value with a metric name, optionally
 * restricted by filters.
 * 
 * When a threshold is crossed a {@link ThresholdEvent} is fired.
 */
public final class ThresholdSpec {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.spec");
    
    /**
     * Timeouts are in seconds; register clamps caller-supplied values into the
     * MIN_TIMEOUT..MAX_TIMEOUT range.
     */
    static final double DEFAULT_TIMEOUT = 60;
    static final double MIN_TIMEOUT = 0;
    static final double MAX_TIMEOUT = 600;

    /**
     * Used with US symbols, so numbers print with no grouping and no trailing zeros, e.g. 5.0 as
     * "5" and 0.25 as "0.25".
     */
    private static final String DECIMAL_PATTERN = "0.################";
    
    /**
     * Copy-on-write: register builds a new map and replaces the reference, and never changes a map
     * after it is published.
     */
    private static volatile Map<String,List<ThresholdSpec>> specsByMetric 
            = new HashMap<>();

    /**
     * Returns the list from the current snapshot, or null when no spec is registered for the
     * metric.
     */
    public static List<ThresholdSpec> forMetric(String name) {
        return specsByMetric.get(name);
    }
    
    /**
     * Reads the field once so that the whole loop sees a single snapshot even if register swaps
     * the map meanwhile.
     */
    public static Map<String,Map<String,Object>> describeAll() {
        Map<String, List<ThresholdSpec>> snapshot
                = specsByMetric;
        // The capacity comes from the number of metric entries, not from the number of specs.
        int capacity = SflowCounterDecoder
                .capacityFor(snapshot.size());
        Map<String,Map<String,Object>> specs = new HashMap<>(capacity);
        for(Map.Entry<String,List<ThresholdSpec>> metricEntry : snapshot.entrySet()) {
            for(ThresholdSpec spec : metricEntry.getValue()) {
                Map<String,Object> entry = new HashMap<>();
                entry.put("metric", metricEntry.getKey());
                entry.put("value", spec.threshold);
                entry.put("timeout", spec.timeout);
                if(spec.filters != null) entry.put("filter", spec.filterStrings());
                if(spec.byFlow) entry.put("byFlow", Boolean.TRUE);
                // Keyed by spec name; register removes any earlier spec with the same name under
                // every metric, so entries do not collide.
                specs.put(spec.name, entry);
            }
        }
        return specs;
    }

    /**
     * Linear search over every metric list; returns null for a null or unknown name.
     */
    public static Map<String,Object> describe(String thresholdName) {
        if(thresholdName == null) return null;
        for(Map.Entry<String,List<ThresholdSpec>> metricEntry : specsByMetric.entrySet()) {
            for(ThresholdSpec spec : metricEntry.getValue()) {
                if(thresholdName.equals(spec.name)) {
                    Map<String,Object> entry = new HashMap<>();
                    entry.put("metric", metricEntry.getKey());
                    entry.put("value", spec.threshold);
                    entry.put("timeout", spec.timeout);
                    if(spec.filters != null) entry.put("filter", spec.filterStrings());
                    if(spec.byFlow) entry.put("byFlow", Boolean.TRUE);
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Passing null metric, value and filterMap means removal; then byFlow and timeout are ignored.
     * Returns false only for an invalid name or a spec that cannot be built.
     */
    public synchronized static boolean register(String name, String metric, Double value,
            Map<String,String[]> filterMap, boolean byFlow, Double timeout) {
        if(!MetricNameValidator.isValidName(name)) {
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "ThresholdSpec invalid name {0}", name);
            return false;
        }
        ThresholdSpec spec = null;
        // A non-null filterMap alone is not a removal request, so it still requires both metric
        // and value.
        if(metric != null || value != null || filterMap != null) {
            if(metric == null) {
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "ThresholdSpec missing metric");
                return false;
            }
            if(!MetricNameValidator.isValidName(metric)) {
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "ThresholdSpec invalid metric name {0}", metric);
                return false;
            }
            if(value == null) {
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "ThresholdSpec missing value");
                return false;
            }
            try {
                // A null timeout gives 60 s; 900 clamps to 600 and -5 clamps to 0.
                double timeoutValue = DEFAULT_TIMEOUT;
                if(timeout != null) {
                    timeoutValue = timeout;
                    if(timeoutValue < MIN_TIMEOUT) timeoutValue = MIN_TIMEOUT;
                    else if(timeoutValue > MAX_TIMEOUT) timeoutValue = MAX_TIMEOUT;
                }
                spec = new ThresholdSpec(name, value, filterMap, byFlow, timeoutValue);
            } catch(PatternSyntaxException ex) {
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "ThresholdSpec filter {0}", ex.getMessage());
                return false;
            } catch(IllegalArgumentException ex) {
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "ThresholdSpec filter {0}", ex.getMessage());
                return false;
            }
        }

        // Every existing spec is copied except the one with this name, so a rename to another
        // metric or a removal drops it from its old list.
        Map<String, List<ThresholdSpec>> current = specsByMetric;
        Map<String, List<ThresholdSpec>> updated = new HashMap<>();
        for(Map.Entry<String, List<ThresholdSpec>> entry : current.entrySet()) {
            List<ThresholdSpec> specs = new ArrayList<>();

            for(ThresholdSpec existing : entry.getValue()) {
                if(name.equals(existing.name)) {
                    // Spec name matched an existing one.

                    // If spec was not null, check that it was different
                    // from the existing entry, otherwise return success
                    if(spec != null && entry.getKey().equals(metric) && existing.sameAs(spec)) return true;

                    // If the spec was null, step over the existing spec
                    // - removal.

                    // If the specs were non null and different, step over
                    // the old spec and pick up new spec (below).
                } else {
                    specs.add(existing);
                }
            }
            // Add specs unless there were none left.
            if(!specs.isEmpty()) updated.put(entry.getKey(), specs);
        }

        // The new spec is appended after existing specs for the metric, so checkAll evaluates it
        // last.
        if(spec != null) {
            // Add spec to list for metric, or create new list.
            List<ThresholdSpec> specs = updated.computeIfAbsent(metric, key -> new ArrayList<>());
            specs.add(spec);
        }

        // Removing an unknown name still publishes a new copy and returns true.
        specsByMetric = updated;
        return true;
    }

    /**
     * Delegates to register with the all-null removal form.
     */
    public static boolean unregister(String name) {
        return register(name,null,null,null,false,null);
    }
    
    // Filter patterns keyed by agent, ds, node, port, linked or metric name
    final Map<String, FilterPattern[]> filters;
    
    // Suppression timeout in seconds
    final double timeout;
    /**
     * Rounded to whole milliseconds, e.g. 1.5 s gives 1500; a timeout under 0.0005 s gives 0,
     * which disables suppression.
     */
    final long timeoutMillis;

    final String name;
    final double threshold;
    final boolean byFlow;
    
    /**
     * Compiles every pattern up front, so a bad pattern fails registration instead of failing
     * later evaluation.
     */
    static Map<String, FilterPattern[]> parseFilters(Map<String, String[]> filterMap)
            throws PatternSyntaxException, IllegalArgumentException {
        // Returning null rather than an empty map lets filtersPass and describe treat "no filters"
        // the same way.
        if(filterMap == null || filterMap.isEmpty()) return null;
        Map<String, FilterPattern[]> compiled = new HashMap<>();
        for (Map.Entry<String, String[]> entry : filterMap.entrySet()) {
            String[] patterns = entry.getValue();
            FilterPattern[] compiledPatterns = new FilterPattern[patterns.length];
            for (int i = 0; i < compiledPatterns.length; i++) {
                compiledPatterns[i] = FilterPattern.compile(patterns[i]);
            }
            compiled.put(entry.getKey(), compiledPatterns);
        }
        return compiled;
    }
    
    /**
     * Throws if any filter pattern fails to compile; register turns that into a false result.
     */
    ThresholdSpec(String name, double threshold, Map<String,String[]> filterMap, boolean byFlow, double timeout)
            throws PatternSyntaxException, IllegalArgumentException {
        this.name = name;
        this.threshold = threshold;
        this.filters = parseFilters(filterMap);
        this.byFlow = byFlow;
        this.timeout = timeout;
        this.timeoutMillis = Math.round(timeout * 1000);
    }
    
    /**
     * Filters are compared by their pattern strings in array order, so the same patterns listed in
     * a different order count as different.
     */
    boolean sameAs(ThresholdSpec that) {
        if(this.threshold != that.threshold) return false;
        if(this.name == null && that.name != null) return false;
        if(this.name != null && !this.name.equals(that.name)) return false;
        if(this.byFlow != that.byFlow) return false;
        if(this.timeoutMillis != that.timeoutMillis) return false;

        if(this.filters == null && that.filters != null) return false;
        if(this.filters != null) {
            if(that.filters == null) return false;
            Map<String, String[]> thisStrings = this.filterStrings();
            Map<String, String[]> thatStrings = that.filterStrings();
            if(thisStrings.size() != thatStrings.size()) return false;
            for(Map.Entry<String, String[]> entry : thisStrings.entrySet()) {
                String[] thatPatterns = thatStrings.get(entry.getKey());
                if(thatPatterns == null) return false;
                String[] thisPatterns = entry.getValue();
                if(thisPatterns.length != thatPatterns.length) return false;
                for(int i=0; i < thisPatterns.length; i++) {
                    if(!thisPatterns[i].equals(thatPatterns[i])) return false;
                }
            }
        }

        return true;
    }

    private Map<String, String[]> filterStrings() {
        if(filters == null) return null;
        Map<String, String[]> strings = new HashMap<>();
        for(Map.Entry<String, FilterPattern[]> entry : filters.entrySet()) {
            FilterPattern[] patterns = entry.getValue();
            String[] s = new String[patterns.length];
            for(int i=0; i < s.length; i++) {
                s[i] = patterns[i].toString();
            }
            strings.put(entry.getKey(), s);
        }
        return strings;
    }
    
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = ThreadLocal.withInitial(() -> {
        DecimalFormat f = new DecimalFormat(DECIMAL_PATTERN,
                DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(16);
        return f;
    });

    /**
     * A null resolved value never matches, so a filter on an attribute that cannot be found
     * rejects the metric.
     */
    private static boolean matchesAny(Object value, FilterPattern[] patterns) {
        if(value == null) return false;
        // Numbers are formatted first, so a pattern such as "5" matches the Double 5.0 rather than
        // its toString form "5.0".
        String s = value instanceof Number
                ? DECIMAL_FORMAT.get().format((Number) value)
                : value.toString();
        for(FilterPattern pattern : patterns) {
            if(pattern.matches(s)) return true;
        }
        return false;
    }

    /**
     * Maps a filter key to the value it tests: the fixed keys read agent or interface data, and
     * any other key is looked up as a flow value.
     */
    private static Object resolveValue(String dsName, String filterKey,
            AgentAddress agent, SnmpIfNameCache flows, long time) {
        switch(filterKey) {
            case "agent":
                return agent;
            case "ds":
                return dsName;
            case "node":
                return SflowCounterDecoder.getAgentValue(agent, dsName);
            case "port":
                return SflowCounterDecoder.getAgentValueDefault(agent, dsName);
            case "linked":
                Merger merger = Merger.current();
                // With no Merger available, "linked" resolves to false, which then matches only a
                // pattern for "false".
                return merger == null ? false : merger.interfaceLinked(agent, dsName);
            default:
                // Looks for the key on this data source first, then on the parent named by its
                // "host_parent" value.
                MetricValue v = flows.getFlow(dsName, filterKey);
                if(v != null) {
                    return v.getValue(time);
                }
                // When no "host_parent" value exists, the fixed name "2.1" is used as the parent.
                MetricValue mv = flows.getFlow(dsName, "host_parent");
                String parent = (mv != null ? mv.getValue(time).toString() : "2.1");
                MetricValue pv = flows.getFlow(parent, filterKey);
                return pv != null ? pv.getValue(time) : null;
        }
    }

    // AND semantics: every key in filterMap must match
    static boolean filtersPass(AgentAddress agent,
            SnmpIfNameCache flows, String dsName, long time,
            Map<String, FilterPattern[]> filterMap) {
        // Filters combine with AND across keys but OR across the patterns of one key; an empty map
        // passes everything.
        if(filterMap == null || filterMap.isEmpty()) return true;
        for(Map.Entry<String, FilterPattern[]> entry : filterMap.entrySet()) {
            Object value = resolveValue(dsName, entry.getKey(),
                    agent, flows, time);
            if(!matchesAny(value, entry.getValue())) return false;
        }
        return true;
    }

    private boolean passes(AgentAddress agent, SnmpIfNameCache flows,
            String dsName, long time) {
        return filtersPass(agent, flows, dsName, time, filters);
    }
    
    /**
     * Each spec for the metric is evaluated on its own; one spec firing does not stop the others.
     */
    static final void checkAll(AgentAddress agent,
            SnmpIfNameCache flows, CounterSource metrics, String dsName,
            String metricName, MetricValue metricValue, long time,
            boolean globalKeyed, String flowKey) {
        List<ThresholdSpec> specs = specsByMetric.get(metricName);
        if(specs == null || specs.isEmpty()) return;

        for(ThresholdSpec spec : specs) {
            spec.evaluate(agent, flows, dsName, metrics, metricName, time,
                    globalKeyed, metricValue, flowKey);
        }
    }

    private void evaluate(AgentAddress agent, SnmpIfNameCache flows,
            String dsName, CounterSource metrics, String metricName,
            long time, boolean globalKeyed, MetricValue metricValue,
            String flowKey) {
        if(!passes(agent, flows, dsName, time)) return;
        // Per-key checking applies only when the metric is globally keyed and the spec asks for
        // byFlow; otherwise the aggregate value is used.
        if(globalKeyed && byFlow) {
            // Per-key threshold checking
            Double val = metricValue.valueFor(time, flowKey);
            if(val == null) return;
            if(checkKeyed(metrics, val, time, flowKey)) {
                new ThresholdEvent(agent, dsName, metricName, threshold, val,
                        SflowCounterDecoder.toWallClock(time), name, flowKey,
                        metricValue.samples(time, flowKey)).fire();
            }
        } else {
            // Aggregate threshold checking
            Object val = metricValue.getValue(time);
            // Non-numeric aggregate values, including null, are skipped silently.
            if(!(val instanceof Number)) return;
            double v = ((Number) val).doubleValue();
            if(checkThreshold(metrics, v, time)) {
                new ThresholdEvent(agent, dsName, metricName, threshold, v,
                        SflowCounterDecoder.toWallClock(time), name,
                        null, null).fire();
            }
        }
    }

    /**
     * Returns true when this key's value crosses the threshold and the key has not crossed within
     * timeoutMillis. With a 60000 ms timeout: a cross at 0 fires, a cross at 30000 is suppressed
     * and moves the key's time to 30000, and a cross at 95000 fires again.
     */
    private boolean checkKeyed(CounterSource metrics, double value, long time,
                           String flowKey) {
        boolean over = value >= threshold;
        ThresholdState state = metrics.state(this);

        if(over) {
            if(state == null) {
                // With timeoutMillis 0 no state is kept, so every crossing fires.
                if(timeoutMillis > 0) {
                    state = new ThresholdState(time);
                    state.timestampsByKey = new HashMap<>();
                    state.timestampsByKey.put(flowKey, time);
                    metrics.putState(this, state);
                }
            } else {
                // A key with no entry defaults to time 0, so its first crossing normally fires.
                Long lastFired = state.timestampsByKey.getOrDefault(flowKey, 0L);
                if(time - lastFired < timeoutMillis) over = false;
                state.timestampsByKey.put(flowKey, time);
            }
        } else if(state != null) {
            // A key is forgotten only once it has stayed quiet for the full timeout after its last
            // crossing; the state is dropped when no keys remain.
            Long lastFired = state.timestampsByKey.get(flowKey);
            if(lastFired != null && time - lastFired >= timeoutMillis) {
                state.timestampsByKey.remove(flowKey);
                if(state.timestampsByKey.isEmpty()) {
                    metrics.removeState(this);
                    state = null;
                }
            }
        }

        // Lazy cleanup
        if(state != null && time - state.getTimestamp() > 5000) {
            // Roughly every 5 seconds, keys whose last crossing is older than the timeout are
            // pruned; here the state timestamp serves as the last cleanup time.
            state.timestampsByKey.entrySet().removeIf(e ->
                    time - e.getValue() >= timeoutMillis);
            if(state.timestampsByKey.isEmpty()) {
                metrics.removeState(this);
            } else {
                state.setTimestamp(time);
            }
        }
        return over;
    }

    /**
     * Aggregate version of the suppression rule. With a 60000 ms timeout: fire at 0, suppress at
     * 10000 (timestamp moves to 10000), keep state when below at 50000, drop state when below at
     * 75000, so the next crossing fires.
     */
    private boolean checkThreshold(CounterSource metrics, double value, long time) {
        boolean over = value >= threshold;
        ThresholdState state = metrics.state(this);
        if(over) {
            if(state == null) {
                if(timeoutMillis > 0) {
                    state = new ThresholdState(time);
                    metrics.putState(this, state);
                }
            } else {
                // Every suppressed crossing refreshes the timestamp, so a value that stays over
                // fires only once.
                if(time - state.getTimestamp() < timeoutMillis) over = false;
                state.setTimestamp(time);
            }
        } else {
            if(state != null && time - state.getTimestamp() >= timeoutMillis) {
                metrics.removeState(this);
            }
        }
        return over;
    }

    /**
     * Reports whether a crossing at this time would be suppressed, without changing any state.
     */
    boolean isSuppressed(CounterSource metrics, String flowKey, long time) {
        ThresholdState state = metrics.state(this);
        if(state == null) return false;
        if(byFlow) {
            // A byFlow spec without a key, or with state that has no key map, reports not
            // suppressed.
            if(flowKey == null || state.timestampsByKey == null) return false;
            return time - state.timestampsByKey
                    .getOrDefault(flowKey, 0L) < timeoutMillis;
        }
        return time - state.getTimestamp() < timeoutMillis;
    }

    /**
     * State used to implement thresholds.
     */
    static final class ThresholdState {
        /**
         * For aggregate checks this is the last crossing time; for keyed checks it is the creation
         * or last cleanup time.
         */
        long timestamp;
        /**
         * Used only by keyed checks; maps each flow key to the time of its last crossing.
         */
        Map<String,Long> timestampsByKey;

        ThresholdState(long timestamp) {
            this.timestamp = timestamp;
        }

        void setTimestamp(long timestamp) { this.timestamp = timestamp; }
        long getTimestamp() { return timestamp; }
    }
}
