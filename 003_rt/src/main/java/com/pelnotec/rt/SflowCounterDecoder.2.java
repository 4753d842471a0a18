package com.pelnotec.rt;

import com.pelnotec.rt.Metrics.FlowAggregate;
import com.pelnotec.rt.Metrics.MetricValue;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Registry.LinkInfo;
import com.pelnotec.rt.Registry.Merger;
import com.pelnotec.rt.Registry.ScopeSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;

// Metric query and tabulation helpers: they gather per-agent metric values, match them
// against filters and sort or trim the resulting rows.
public final class SflowCounterDecoder  {

    /**
     * The concurrency level follows the worker count so per-agent lookups from workers do not
     * contend.
     */
    private final static Map<AgentAddress, SnmpIfNameCache> agentMetrics = new ConcurrentHashMap<AgentAddress, SnmpIfNameCache>(500,0.75f,RuntimeConfig.WORKERS);
    private final static LongAdder primaryCounter = new LongAdder();
    private final static LongAdder secondaryCounter = new LongAdder();

    
    public static final char SEPARATOR = '.';
    
    public static final String EDGE = "EDGE";
    public static final String UNKNOWN = "unknown";
    public static final String MULTIPLE = "multiple";

    public static final String UUID_KEY = "uuid";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    private static final String[] ARCH_NAMES = {"unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha", "powerpc", "m68k",
            "mips", "arm", "hppa", "s390"};
    
    /**
     * This matches a dot-free name, a single '.', then exactly 12 lowercase hex digits, for
     * example "vm.0123456789ab".
     */
    private static final Pattern NAME_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    private static final String[] DOMAIN_STATES = {"nostate", "running", "blocked", "paused", "shutdown", "shutoff", "crashed",
            "pmsuspended"};

    
    public static List<List<Map<String,Object>>> tabulate(String scope, String columns, Map<String,String[]> filters) {
        List<List<Map<String,Object>>> table = new ArrayList<List<Map<String,Object>>>();
        if(scope == null || columns == null) return table;

        List<String> groups = new ArrayList<String>();
        int sortColumn = -1;
        int limit = -1;
        boolean ascending = false;

        String[] cols = columns.split(",");
        Set<String> nullGroups = new HashSet<String>();
        for(int i = 0; i < cols.length; i++) {
            String col = cols[i];
            int idx = col.indexOf(':');
            if(idx != -1) {
                String opt = col.substring(0,idx);
                if("sort".equalsIgnoreCase(opt)) {
                    // A second "sort:" column makes the whole spec invalid, so at most one column
                    // drives ordering. Malformed specs return null, while missing inputs or empty
                    // results return an empty table.
                    if(sortColumn != -1) return null;
                    sortColumn = i;
                    col = col.substring(idx+1);
                    idx = col.indexOf(':');
                    if(idx != -1) {
                        String s = col.substring(idx+1);
                        // A bare "-" flips the order without trimming.
                        if("-".equals(s)) {
                            ascending = true;
                        } else {
                            try {
                                limit = Integer.parseInt(s);
                            } catch(NumberFormatException nfe) {
                                return null;
                            }
                            // A negative limit also flips the order and keeps its magnitude. For
                            // example "sort:bytes:-5" gives sortColumn at that position, limit 5
                            // and ascending=true.
                            if(limit < 0) {
                                ascending = true;
                                limit = -limit;
                            }
                        }
                        col = col.substring(0,idx);
                    }
                } else if ("null".equalsIgnoreCase(opt)) {
                    col = col.substring(idx+1);
                    nullGroups.add(col);
                } else return null;
            }
            // Names containing '.' are rejected, so each column is a plain group name and groups
            // stays index-aligned with cols, which is what sortColumn refers to.
            idx = col.lastIndexOf('.');
            if(idx != -1) {
                return null;
            }
            groups.add(col);
        }

        if(groups.isEmpty()) return table;
        
        ScopeSpec scopeSpec = parseScopeSpec(scope);
        String scopeName = scopeSpec != null ? scopeSpec.getName() : scope;
        boolean isEdge = EDGE.equals(scopeName);
        boolean isCore = "CORE".equals(scopeName);
        Merger merger = Merger.getInstance();
        if((isEdge || isCore) && merger == null) {
            return table;
        }
        Set<AgentAddress> agents = selectAgents(scope, merger, scopeSpec);
        if(agents.isEmpty()) return table;
        Map<String,ThresholdSpec> thresholds = ThresholdSpec.parseFilters(filters);
        
        for(AgentAddress ip : agents) {
            SnmpIfNameCache ifData = agentMetrics.get(ip);
            if(ifData == null) continue;
            Map<String,Map<String,Object>> dataSources = new HashMap<String,Map<String,Object>>();
            // All reads of one agent's cache, including the shared "now", happen under that
            // cache's monitor, so a row reflects a single instant.
            synchronized(ifData) {
                long now = nowMillis();
                MetricValue parentValue = null;
                for(String group : groups) {
                    Map<String,MetricValue> map = ifData.flowsByGroup.get(group);
                    if(map == null) continue;
                    for(Entry<String,MetricValue> entry : map.entrySet()) {
                        // EDGE keeps only non-link ports and CORE only link ports. merger is
                        // non-null here because of the guard above.
                        if(isEdge && merger.isLinkPort(ip, entry.getKey(), scopeSpec)) continue;
                        if(isCore && !merger.isLinkPort(ip, entry.getKey(), scopeSpec)) continue;
                        if(thresholds != null) {
                            if(!ThresholdSpec.filtersPass(ip,ifData,entry.getKey(),now,thresholds)) continue;
                        }
                        MetricValue val = entry.getValue();
                        if(parentValue == null) {
                            // The parent lookup is retried per entry until one data source yields
                            // a host_parent metric. After that the first one found is kept for the
                            // whole agent.
                            parentValue = ifData.getFlow(entry.getKey(), "host_parent");
                        }
                        Object v = val.getValue(now);
                        if(v == null) continue;
                        // One map is kept per data source, keyed by group, and each becomes at
                        // most one row.
                        Map<String,Object> dSource = dataSources.computeIfAbsent(entry.getKey(), k -> new HashMap<String,Object>());
                        Map<String,Object> m = new HashMap<String,Object>();

                        m.put("agent", ip.toString());
                        m.put("dataSource", entry.getKey());
                        m.put("metricName", group);
                        m.put("metricValue", v);
                        // lastUpdate is reported as an age, for example now 10000 and lastUpdate
                        // 7500 give 2500.
                        m.put("lastUpdate", now - val.lastUpdate);
                        Map<String,Object> others = val.getAttributes(now);
                        // Attributes are merged last, so an attribute with a standard key such as
                        // "metricValue" overwrites it.
                        if(others != null)   m.putAll(others);
                        dSource.put(group, m);
                    }
                }
                // Parent data source supplies metrics that a data source lacks
                String parent = null;
                if(parentValue != null) parent = (String)parentValue.getValue(now);
                if(parent == null) {
                    // This default parent applies when no data source has a host_parent value.
                    parent = "2.1";
                }
                
                for(Entry<String,Map<String,Object>> dsEntry : dataSources.entrySet()) {
                    Map<String,Object> dSource = dsEntry.getValue();
                    List<Map<String,Object>> row = new ArrayList<Map<String,Object>>(groups.size());
                    boolean nullrow = false;
                    for(int i = 0; i < groups.size(); i++) {
                        // Only apply null check to groups not explicitly allowed to be null
                        boolean allowNull = nullGroups.contains(groups.get(i));
                        Map<String,Object> metric = (Map<String,Object>)dSource.get(groups.get(i));
                        if(metric != null) {
                            // Even if the metric is found double check the metricValue field is non-null
                            if(metric.get("metricValue") == null) nullrow = !allowNull;
                        } else if(parent != null) {
                            // if not found then look for a metric using the parent dataSource
                            MetricValue val = ifData.getFlow(parent, groups.get(i));
                            Object v = val != null ? val.getValue(now) : null;
                            if(v != null) {
                                metric = new HashMap<String,Object>();
                                metric.put("agent", ip.toString());
                                metric.put("dataSource", parent);
                                metric.put("metricName", groups.get(i));
                                metric.put("metricValue", v);
                                metric.put("lastUpdate", now - val.lastUpdate);
                                Map<String,Object> others = val.getAttributes(now);
                                if(others != null)   metric.putAll(others);
                            } else {
                                nullrow = !allowNull;
                            }
                        } else {
                            nullrow = !allowNull;
                        }
                        // A slot is added for every group in column order, possibly null when that
                        // group may be null, so the comparator can index rows by sortColumn.
                        row.add(i, metric);
                        if(nullrow) break;
                    }
                    if(!nullrow) {
                        // Skip the parent data source's row unless it is the only data source
                        if(dataSources.size() == 1 || !parent.equals(dsEntry.getKey())) {
                            table.add(row);
                        }
                    }
                }
            }
        }
                
        if(sortColumn == -1) return table;
        // Orders rows by the metricValue in the sort column; missing values sort first
        class TableComparator<T extends Comparable<T>> implements Comparator<List<Map<String,Object>>> {
            int index;
            TableComparator(int i) { index = i; }
            @Override
            public int compare(List<Map<String,Object>> a, List<Map<String,Object>> b) {
                Map<String,Object> rowA = a.get(index);
                Map<String,Object> rowB = b.get(index);
                Object av = rowA != null ? rowA.get("metricValue") : null;
                Object bv = rowB != null ? rowB.get("metricValue") : null;
                if(av == null && bv == null) return 0;
                if(av != null && bv == null) return 1;
                if(av == null && bv != null) return -1;
                // The raw cast means every metricValue in the sort column must be mutually
                // comparable, or the sort throws ClassCastException.
                return ((Comparable)av).compareTo(bv);
            }
        }  
        Comparator<List<Map<String,Object>>> comparator = new TableComparator<String>(sortColumn);
        // The comparator already orders smallest first with missing values first. The ascending
        // flag wraps it in reverseOrder, so "-" or a negative limit puts the largest values first.
        if(ascending) comparator = Collections.reverseOrder(comparator);
        Collections.sort(table, comparator);
        if(limit > 0) {
            // The subList is copied so the returned table does not stay a view over the full
            // sorted list.
            table = new ArrayList<List<Map<String,Object>>>(table.subList(0,Math.min(table.size(), limit)));
        }
        return table;
    }

    public static List<Map<String,Object>> queryMetrics2(String scope, String metrics, Map<String,String[]> filters) {
        List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
        if(scope == null || metrics == null) return result;

        Set<String> groups = null;
        if(!"ALL".equals(metrics)) {
            // Either ',' or ';' separates names. ':' or '.' in any name makes the query invalid
            // and returns null.
            String[] ids = metrics.split("[,;]");
            groups = new HashSet<String>();
            for(String group : ids) {
                int sepIndex = group.indexOf(':');
                if(sepIndex != -1) return null;
                sepIndex = group.lastIndexOf('.');
                if(sepIndex != -1) return null;
                groups.add(group);
            }
        }

        ScopeSpec scopeSpec = parseScopeSpec(scope);
        String scopeName = scopeSpec != null ? scopeSpec.getName() : scope;
        boolean isEdge = EDGE.equals(scopeName);
        boolean isCore = "CORE".equals(scopeName);
        Merger merger = Merger.getInstance();
        if((isEdge || isCore) && merger == null) {
            return result;
        }
        Set<AgentAddress> agents = selectAgents(scope, merger, scopeSpec);
        if(agents.isEmpty()) return result;
        Map<String,ThresholdSpec> thresholds = ThresholdSpec.parseFilters(filters);

        for(AgentAddress ip : agents) {
            SnmpIfNameCache ifData = agentMetrics.get(ip);
            if(ifData == null) continue;
            synchronized(ifData) {
                long now = nowMillis();
                boolean found = false;
                Set<String> dsFound = new HashSet<String>();
                MetricValue parentValue = null;
                // With "ALL", the cache's own key set is iterated while its monitor is held.
                Set<String> searchKeys = groups != null ? groups : ifData.flowsByGroup.keySet();
                for(String group : searchKeys) {
                    Map<String,MetricValue> map = ifData.flowsByGroup.get(group);
                    if(map == null) continue;
                    for(Entry<String,MetricValue> entry : map.entrySet()) {
                        if(isEdge && merger.isLinkPort(ip, entry.getKey(), scopeSpec)) continue;
                        if(isCore && !merger.isLinkPort(ip, entry.getKey(), scopeSpec)) continue;
                        if(thresholds != null) {
                            if(!ThresholdSpec.filtersPass(ip,ifData,entry.getKey(),now,thresholds)) continue;
                        }
                        found = true;
                        dsFound.add(group);
                        MetricValue val = entry.getValue();
                        if(parentValue == null) {
                            parentValue = ifData.getFlow(entry.getKey(), "host_parent");
                        }
                        Object v = val.getValue(now);
                        if(v == null) continue;
                        Map<String,Object> m = new HashMap<String,Object>();

                        m.put("agent", ip.toString());
                        m.put("dataSource", entry.getKey());
                        m.put("metricName", group);
                        m.put("metricValue", v);
                        m.put("lastUpdate", now - val.lastUpdate);
                        Map<String,Object> others = val.getAttributes(now);
                        if(others != null)   m.putAll(others);
                        result.add(m);
                    }
                }

                // Only perform second lookup if we have filters in place
                if(thresholds != null && found && (groups == null || groups.size() > dsFound.size())) {
                    String parent = null;
                    if(parentValue != null) parent = (String)parentValue.getValue(now);
                    if(parent == null) {
                        parent = "2.1";
                    }

                    searchKeys = groups != null ? groups : ifData.flowsByGroup.keySet();
                    for(String group : searchKeys) {
                        Map<String,MetricValue> map = ifData.flowsByGroup.get(group);
                        if(map == null) continue;
                        if(groups != null && !groups.contains(group)) continue;
                        if(dsFound.contains(group)) continue;
                        // These entries bypass the EDGE/CORE and threshold checks and are all
                        // labelled with the parent data source rather than their own key.
                        for(Entry<String,MetricValue> entry : map.entrySet()) {
                            MetricValue val = entry.getValue();
                            if(val.getValue(now) == null) continue;
                            Map<String,Object> m = new HashMap<String,Object>();

                            m.put("agent", ip.toString());
                            m.put("dataSource", parent);
                            m.put("metricName", group);
                            m.put("metricValue", val.getValue(now));
                            m.put("lastUpdate", now - val.lastUpdate);
                            Map<String,Object> others = val.getAttributes(now);
                            if(others != null)   m.putAll(others);
                            result.add(m);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    public static List<Map<String,Object>> queryEndpoints(String scope, String metrics, String neighbour) {
        if(scope == null || metrics == null) return null;
        
        Merger merger = Merger.getInstance();

        // Endpoint queries need an active merger and a known link, otherwise they return null
        // rather than an empty list.
        if(merger == null || !merger.isActive()) return null;
        LinkInfo link = merger.getLink(scope);
        if(link == null) return null;
        
        String[] ids = metrics.split(",");
        
        List<Map<String,Object>> fromResult = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> toResult = new ArrayList<Map<String,Object>>();
        // Every id adds one map to each side, left empty when the value is absent, so the result
        // always has 2 × ids entries with positions matching the ids.
        for(String id : ids) {
            Map<String,Object> fromMetric = new HashMap<String,Object>();
            fromResult.add(fromMetric);
            Map<String,Object> toMetric = new HashMap<String,Object>();
            toResult.add(toMetric);
            
            if(link.getFromAgent() != null && link.getFromDataSource() != null) {
                AgentAddress ip = link.getFromAgent();
                SnmpIfNameCache ifData = agentMetrics.get(ip);
                if(ifData != null) {
                    synchronized(ifData) {
                        long now = nowMillis();
                        MetricValue val = ifData.getFlow(link.getFromDataSource(),id);
                        if(val != null) {
                            Object v = val.getValue(now);
                            if(v != null) {
                                fromMetric.put("agent", ip.toString());
                                fromMetric.put("dataSource", link.getFromDataSource());
                                fromMetric.put("metricName", id);
                                fromMetric.put("metricValue", v);
                                fromMetric.put("lastUpdate", now - val.lastUpdate);
                                Map<String,Object> others = val.getAttributes(now);
                                if(others != null)   fromMetric.putAll(others);
                            } 
                        }
                    }
                }
            }
            if(link.getToAgent() != null && link.getToDataSource() != null) {
                AgentAddress ip = link.getToAgent();
                SnmpIfNameCache ifData = agentMetrics.get(ip);
                if(ifData != null) {
                    synchronized(ifData) {
                        long now = nowMillis();
                        MetricValue val = ifData.getFlow(link.getToDataSource(),id);
                        if(val != null) {
                            Object v = val.getValue(now);
                            if(v != null) {
                                toMetric.put("agent", ip.toString());
                                toMetric.put("dataSource", link.getToDataSource());
                                toMetric.put("metricName", id);
                                toMetric.put("metricValue", v);
                                toMetric.put("lastUpdate", now - val.lastUpdate);
                                Map<String,Object> others = val.getAttributes(now);
                                if(others != null)   toMetric.putAll(others);
                            }
                        }
                    }
                }
            }
        }
        
        boolean swap = false;
        if(neighbour != null) {
            Map<String,Object> link2 = merger.getLinkAttributes(scope);
            if(link2 != null) {
                // When the neighbour is the link's node2, the to-side entries come first.
                if(neighbour.equals(link2.get("node2"))) swap = true;
            }
        }
        List<Map<String,Object>> result;
        if(swap) {
            result = toResult;
            result.addAll(fromResult);
        } else {
            result = fromResult;
            result.addAll(toResult);
        }
        return result;
    }
    
    // Checks that each non-empty part of match equals the sep-delimited segment of val at the same position
    private static boolean matchesSegments(String val, String[] match, String sep) {
        int pos = 0;
        int len = sep.length();
        int count = match.length;
        int valLen = val.length();
        for(int i = 0; i < count; i++) {
            String part = match[i];
            if(pos > valLen) return false;
            int next = val.indexOf(sep, pos);
            if(next == -1) next = valLen;
            if(!part.isEmpty()) {
                int partLen = next - pos;
                if(part.length() != partLen || !val.regionMatches(false, pos, part, 0, partLen)) return false;
            }
            // pos jumps past the separator. Once the value is exhausted it lands beyond valLen,
            // which the check above catches on the next part.
            pos = next + len;
        } 
        return true;
    }
    
    private static Map<String,Object> toFlowMap(String id, FlowAggregate flow) {
        Map<String,Object> m = new HashMap<String,Object>();
        m.put("key", id);
        m.put("value", flow.getValue());
        m.put("flowN", flow.getFlowCount());
        AgentAddress ip = flow.getAgent();
        // agent and dataSource keys are omitted rather than set to null when absent.
        if(ip != null) m.put("agent", ip.toString());
        String source = flow.getDataSource();
        if(source != null) m.put("dataSource", source);
        // "values" is present only when the aggregate holds at least one value, and each one is
        // boxed as a Double.
        int len = flow.getValueCount();
        if(len > 0) {
            List<Object> values = new ArrayList<Object>(len);
            for(int i = 0; i < len; i++) values.add(i, Double.valueOf(flow.getValueAt(i)));
            m.put("values", values);
        }
        return m;
    }
        
    /**
     * Entries are sorted by value, largest first, and appended to acc, which is mutated and
     * returned. A top of zero or less appends nothing. Double.compare places NaN values first.
     */
    private static List<Map<String,Object>> appendTopEntries(List<Map<String,Object>> acc, Map<String,FlowAggregate> map, int top) {
        List<Entry<String,FlowAggregate>> entries = new ArrayList<Entry<String,FlowAggregate>>(map.entrySet());
        Collections.sort(entries, (a,b) -> Double.compare(b.getValue().getValue(), a.getValue().getValue()));
        int count = Math.min(entries.size(), top);
        for(int i = 0; i < count; i++) {
            Entry<String,FlowAggregate> entry = entries.get(i);
            acc.add(toFlowMap(entry.getKey(), entry.getValue()));
        }
        return acc;
    }
}
