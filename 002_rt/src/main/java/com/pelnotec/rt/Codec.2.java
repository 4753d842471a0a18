/*
 * Answers metric queries over a shared map from agent address to that agent's table of values,
 * which are indexed by metric name and then by data source. The three scope-based queries follow
 * the same steps. They parse a name list, resolve the scope to a set of agents and lock each
 * agent's table while reading it. Data sources are filtered by EDGE/CORE tenant membership and by
 * optional threshold conditions, and each value becomes a map with agent, dataSource, metricName,
 * metricValue, lastUpdate and any extra fields. When conditions match on an agent, metrics not
 * found there are filled from a fallback source named by that agent's host_parent value, or "2.1".
 * A pair query reads the same metrics from both sides of a peer pair and orders the two sides by
 * the requesting node.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.FlowTypes.Label;
import com.pelnotec.rt.FlowTypes.FlowValue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Codec {
    /**
     * Process-wide map from agent address to its field table, read by every query below without a
     * global lock; readers instead synchronize on each FieldTable, so they take turns with any
     * other code that locks the same table.
     */
    static final Map<IpAddress,FieldTable> agents = new ConcurrentHashMap<IpAddress,FieldTable>(500, 0.75f, ConcurrencyConfig.CONCURRENCY_LEVEL);
    static final int MAX_ENTRIES2 = 100000;
    public static final String HOST_NAME = "host_name";
    public static final String OS_RELEASE = "os_release";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    private static final String[] HTTP_METHODS = new String[] { "OTHER",
            "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE",
            "CONNECT"};
    /**
     * Returns one map per requested name, in request order, including names that are skipped or
     * find nothing; a null scope or names gives an empty list. Labels collect values across all
     * selected agents, and only at the end write their results into the matching maps.
     */
    public static List<Map<String,Object>> getMetricValues(String scope, String names, Map<String, String[]> query) {
        List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
        if(scope == null || names == null) return result;
        // Kept index-aligned with mnames and result: exactly one element, a Label or null, is
        // added per name, which the final loop relies on when it pairs metrics.get(i) with
        // result.get(i).
        List<Label> metrics = new ArrayList<Label>();
        String[] mnames = names.split(",");
        int nmetrics = mnames.length;
        Map<String, Thresholds.Condition> conditions = Thresholds.parse(query);          
        for(String mname : mnames) {
            Map<String,Object> entry =  new HashMap<String,Object>();
            // The map keeps the name exactly as requested, including any kind prefix, because
            // mname is reassigned only after this point.
            entry.put("metricName",mname);
            result.add(entry);
            Label.Kind kind = FlowValue.DEFAULT;
            // Optional kind prefix: "a:2.1.load" passes "a" to Label.parseKind and continues with
            // "2.1.load"; without a colon the kind stays FlowValue.DEFAULT.
            int kidx = mname.indexOf(':');
            if(kidx != -1) {
                String type = mname.substring(0,kidx);
                kind = Label.parseKind(type);
                if(kind == null) {
                    // unrecognized type
                    metrics.add(null);
                    // Skipping after the null placeholder keeps indexes aligned; the result map
                    // for this name is left with only metricName.
                    continue;
                }
                mname = mname.substring(kidx + 1);
            }
            String dataSource = null;
            String metricName = mname;
            // Splits on the last dot, so data source names may contain dots: "2.1.load" gives
            // dataSource "2.1" and metricName "load". A name without a dot asks for that metric on
            // any data source of the agent.
            int idx = mname.lastIndexOf('.');
            if(idx != -1) {
                dataSource = mname.substring(0, idx);
                metricName = mname.substring(idx + 1);
            }
            metrics.add(new Label(dataSource,metricName,kind));
        }

        // The alias name, or else the raw scope string, decides EDGE/CORE filtering; both need a
        // current TenantIndex, and without one the name-only maps built above are returned.
        AgentAlias alias = parseScope(scope);
        String select = alias != null ? alias.name() : scope;
        boolean edge = "EDGE".equals(select);
        boolean core = "CORE".equals(select);
        TenantIndex index = TenantIndex.current();
        if((edge || core) && index == null) return result;
        Set<IpAddress> keys = selectAgents(scope,index,alias);
        for(IpAddress key : keys) {
            FieldTable table = agents.get(key);
            if(table == null) continue;
            // The timestamp, all lookups and the fallback pass happen under this table's monitor,
            // so they see one consistent state per agent.
            synchronized(table) {
                long time = nowMillis();
                boolean match = false;
                FlowValue parent = null;
                // matches[i] marks the requested metrics that found at least one passing data
                // source on this agent; the fallback pass below fills only the others.
                boolean[] matches = new boolean[metrics.size()];
                for(int i = 0; i < nmetrics; i++) {
                    Label m = metrics.get(i);
                    if(m == null) continue;
                    if(m.dataSource != null) {
                        FlowValue value = table.lookup(m.dataSource,m.metricName);
                        if(value != null) {
                            // EDGE keeps only data sources with no tenant in the index; CORE keeps
                            // only those with one.
                            if(edge && index.lookupTenant(key, m.dataSource, alias) != null) continue;
                            if(core && index.lookupTenant(key, m.dataSource, alias) == null) continue;
                            // With threshold conditions, a data source must also pass
                            // Thresholds.matches for this agent and time.
                            if(conditions != null && 
                               !Thresholds.matches(key, table, m.dataSource, time, conditions)) continue;
                            match = true;
                            // The host_parent value from the first passing data source is kept; it
                            // names the fallback source used below.
                            if(parent == null) parent = table.lookup(m.dataSource, "host_parent");
                            matches[i] = true;
                            m.record(key, m.dataSource, value, time);
                        }
                    } else {       
                        Map<String,FlowValue> submap = table.byMetric.get(m.metricName);
                        if(submap != null) {
                            for(Map.Entry<String,FlowValue> sub : submap.entrySet()) {
                                if(edge && index.lookupTenant(key, sub.getKey(), alias) != null) continue;
                                if(core && index.lookupTenant(key, sub.getKey(), alias) == null) continue;
                                if(conditions != null && 
                                   !Thresholds.matches(key, table, sub.getKey(), time, conditions)) continue;
                                match = true;
                                if(parent == null) parent = table.lookup(sub.getKey(), "host_parent");
                                matches[i] = true;
                                m.record(key,sub.getKey(),sub.getValue(),time);
                            }
                        }
                    }
                }
                // The fallback runs only when conditions were given and at least one source passed
                // on this agent. Each metric that found nothing is read from the host_parent
                // source, or from "2.1" if there is no parent or no value, and is recorded under
                // that source name.
                if(conditions != null && match) {
                    String topoSource = null;
                    if(parent != null) topoSource = (String)parent.valueAt(time);
                    if(topoSource == null) topoSource = "2.1";
                    for(int i = 0; i < nmetrics; i++) {
                        Label m = metrics.get(i);
                        if(m == null) continue;
                        if(matches[i]) continue;
                        FlowValue value = table.lookup(topoSource, m.metricName);
                        if(value == null) continue;
                        m.record(key, topoSource, value, time);
                    }
                }
             }
        }
        // One fresh timestamp is used to write every Label's collected values into its result map,
        // after all agents have been scanned.
        long time = nowMillis();
        // result.size() equals metrics.size() here, so metrics.get(i) stays in range.
        for(int i = 0; i < result.size(); i++) {
            Label m = metrics.get(i);
            if(m == null) continue;
            m.record(result.get(i),time);
        }
        return result;
    }

    /**
     * Returns one row per agent and data source, with one cell per requested metric in request
     * order. A malformed name list returns null; a null scope or names, no columns, or no agents
     * returns an empty list.
     */
    public static List<List<Map<String,Object>>> getMetricTable(String scope, String names, Map<String, String[]> query) {
        List<List<Map<String,Object>>> result =  new ArrayList<List<Map<String,Object>>>();
        if(scope == null || names == null) return result;
        List<String> metrics = new ArrayList<String>();

        // sort is the column index of the "sort:" item, top is the row limit (-1 or 0 keeps every
        // row), and ascending is the direction.
        int sort = -1;
        int top = -1;
        boolean ascending = true;

        String[] items = names.split(",");
        Set<String> nullPlaceholders = new HashSet<String>();
        for(int i = 0; i < items.length; i++) {
            String item = items[i];
            int kidx = item.indexOf(':');
            if(kidx != -1) {
                String type = item.substring(0, kidx);
                // Examples: "sort:load" sorts ascending by that column, "sort:load:-" sorts
                // descending, and "sort:load:5" keeps 5 rows in ascending order. "sort:load:-5"
                // parses as -5, giving descending order with top 5. A second sort item or a
                // non-integer modifier returns null.
                if ("sort".equalsIgnoreCase(type)) {
                    if(sort != -1) return null;
                    // i counts items, and each accepted item is appended to metrics once, so it is
                    // also this column's position in every row.
                    sort = i;
                    item = item.substring(kidx + 1);
                    int tidx = item.indexOf(':');
                    if(tidx != -1) {
                        String mods = item.substring(tidx + 1);
                        if("-".equals(mods)) ascending = false;
                        else {
                            try {
                                top = Integer.parseInt(mods);
                            } catch (NumberFormatException e) {
                                return null;
                            }
                            if(top < 0) {
                                ascending = false;
                                top = -top;
                            }
                        }
                        item = item.substring(0, tidx);
                    }
                } else if("null".equalsIgnoreCase(type)) {
                    item = item.substring(kidx + 1);
                    nullPlaceholders.add(item);
                } else {
                    return null;
                }
            }
            // Qualified names such as "2.1.load" are rejected; columns are plain metric names
            // matched against every data source that holds them.
            if(item.lastIndexOf('.') != -1) return null;
            metrics.add(item);
        }
        if(metrics.isEmpty()) return result;

        AgentAlias alias = parseScope(scope);
        String select = alias != null ? alias.name() : scope;
        boolean edge = "EDGE".equals(select);
        boolean core = "CORE".equals(select);
        TenantIndex index = TenantIndex.current();
        if((edge || core) && index == null) return result;
        Set<IpAddress> keys = selectAgents(scope,index,alias);
        if(keys.isEmpty()) return result;
        Map<String, Thresholds.Condition> conditions = Thresholds.parse(query);
        for(IpAddress key : keys) {
            FieldTable table = agents.get(key);
            if(table == null) continue;           
            // Groups this agent's cells by data source, then by metric name.
            Map<String,Map<String,Object>> rows = new HashMap<String,Map<String,Object>>();
            synchronized(table) {
                long time = nowMillis();
                FlowValue parent = null;
                for(String mname : metrics) {
                    Map<String,FlowValue> submap = table.byMetric.get(mname);
                    if(submap == null) continue;
                    for(Map.Entry<String,FlowValue> sub : submap.entrySet()) {
                        if(edge && index.lookupTenant(key, sub.getKey(), alias) != null) continue;
                        if(core && index.lookupTenant(key, sub.getKey(), alias) == null) continue;
                        if(conditions != null && 
                           !Thresholds.matches(key, table, sub.getKey(), time, conditions)) continue;
                        FlowValue value = sub.getValue();
                        if(parent == null) parent = table.lookup(sub.getKey(), "host_parent");
                        Object v = value.valueAt(time);
                        // A metric whose current value is null produces no cell; row building then
                        // treats it as missing.
                        if(v == null) continue;
                        Map<String,Object> row = rows.computeIfAbsent(sub.getKey(), k -> new HashMap<String,Object>());
                        Map<String,Object> entry =  new HashMap<String,Object>();
                        entry.put("agent",key.toString());
                        entry.put("dataSource",sub.getKey());
                        entry.put("metricName",mname);
                        entry.put("metricValue",v);
                        entry.put("lastUpdate", time - value.updatedAt);
                        Map<String,Object> extra = value.extraAt(time);
                        if(extra != null) entry.putAll(extra);
                        row.put(mname,entry);
                    }                    
                }

                // Each collected data-source row is turned into an ordered list, and missing cells
                // are borrowed from the fallback source (the host_parent value or "2.1").
                String topoSource = null;
                if(parent != null) topoSource = (String)parent.valueAt(time);
                if(topoSource == null) topoSource = "2.1";
                for(Map.Entry<String,Map<String,Object>> rowEntry : rows.entrySet()) {
                    Map<String,Object> row = rowEntry.getValue();
                    List<Map<String,Object>> tableRow = new ArrayList<Map<String,Object>>(metrics.size());
                    boolean hasAll = true;
                    // Cells are built column by column. A nullable column with no value gets a
                    // null cell, and the loop stops at the first required column that has no
                    // value.
                    for(int i = 0; i < metrics.size(); i++) {
                        String mname = metrics.get(i);
                        boolean isNullable = nullPlaceholders.contains(mname);
                        Map<String, Object> entry = (Map<String,Object>)row.get(mname);
                        if(entry != null) {
                            Object v = entry.get("metricValue");
                            if(v == null && !isNullable) hasAll = false;
                        } else if(topoSource != null) {
                            FlowValue value = table.lookup(topoSource,metrics.get(i));
                            if(value != null) {
                                Object v = value.valueAt(time);
                                if(v != null) {
                                    entry = new HashMap<String,Object>();
                                    entry.put("agent",key.toString());
                                    entry.put("dataSource",topoSource);
                                    entry.put("metricName",metrics.get(i));
                                    entry.put("metricValue",v);
                                    entry.put("lastUpdate", time - value.updatedAt);
                                    Map<String,Object> extra = value.extraAt(time);
                                    if(extra != null) entry.putAll(extra);
                                } else {
                                    hasAll = isNullable;                           
                                }
                            } else {
                                hasAll = isNullable;              
                            }
                        } else {
                            hasAll = isNullable;              
                        }
                        tableRow.add(i,entry);
                        if(!hasAll) break;
                    }
                    // Only complete rows are kept. The fallback source's own row is dropped when
                    // other rows exist, because its values were already lent to them, but it is
                    // kept when it is the agent's only row. Example: rows "2.1" and "3.4" with
                    // fallback "2.1" keep only "3.4".
                    if(hasAll && (rows.size() == 1 || !topoSource.equals(rowEntry.getKey()))) result.add(tableRow);
                }
            }
        }

        if(sort == -1) return result;
        // Orders rows by the metricValue in one column, counting a null cell or null value as
        // smaller than any value; non-null values are compared with their own compareTo, so a sort
        // column must hold mutually comparable values.
        class TableComparator<T extends Comparable<T>> implements Comparator<List<Map<String,Object>>>  {
            int column;
            public TableComparator(int column) { this.column = column;}
            @Override
            public int compare(List<Map<String,Object>> row1, List<Map<String,Object>> row2) {
                Map<String,Object> cell1 = row1.get(column);
                Map<String,Object> cell2 = row2.get(column);
                Object value1 = cell1 != null ? cell1.get("metricValue") : null;
                Object value2 = cell2 != null ? cell2.get("metricValue") : null;
                if(value1 == null && value2 == null) return 0;
                if(value1 != null && value2 == null) return 1;
                if(value1 == null && value2 != null) return -1;
                return ((T)value1).compareTo((T)value2);
            }
        }
        Comparator comparator = new TableComparator(sort);
        // Descending order reverses the comparator, which also moves null values to the end.
        if(!ascending) comparator = Collections.reverseOrder(comparator);
        Collections.sort(result, comparator);
        // The limit applies after sorting and copies the slice into a new list; a top of 0 or -1
        // keeps every row.
        if(top > 0) result = new ArrayList<List<Map<String,Object>>>(result.subList(0, Math.min(result.size(), top)));
        return result;
    }

    /**
     * Returns a flat list with one cell per agent, data source and metric that has a non-null
     * value; "ALL" means every metric each table holds. Names may be separated by commas or
     * semicolons, and any colon or dot in a name returns null.
     */
    public static List<Map<String,Object>> getMetricList(String scope, String names, Map<String, String[]> query) {
        List<Map<String,Object>> result =  new ArrayList<Map<String,Object>>();
        if(scope == null || names == null) return result;
        Set<String> metrics = null;
        if(!"ALL".equals(names)) {
            String[] toks = names.split("[,;]");
            metrics = new HashSet<String>();
            for(String name : toks) {
                if(name.indexOf(':') != -1) return null;
                if(name.lastIndexOf('.') != -1) return null;
                metrics.add(name);
            }
        }


        AgentAlias alias = parseScope(scope);
        String select = alias != null ? alias.name() : scope;
        boolean edge = "EDGE".equals(select);
        boolean core = "CORE".equals(select);
        TenantIndex index = TenantIndex.current();
        if((edge || core) && index == null) return result;
        Set<IpAddress> keys = selectAgents(scope,index,alias);
        if(keys.isEmpty()) return result;
        Map<String, Thresholds.Condition> conditions = Thresholds.parse(query);
        for(IpAddress key : keys) {
            FieldTable table = agents.get(key);
            if(table == null) continue;
            synchronized(table) {
                long time = nowMillis();
                boolean match = false;
                // Collects metric names that had at least one passing data source, even when the
                // value was null and no cell was added.
                Set<String> matched = new HashSet<String>();
                FlowValue parent = null;
                // With "ALL" the table's own key set is iterated directly, so the scan has to stay
                // inside the lock.
                Set<String> scanMetrics = metrics != null ? metrics : table.byMetric.keySet();
                for(String mname : scanMetrics) {
                    Map<String,FlowValue> submap = table.byMetric.get(mname);
                    if(submap == null) continue;
                    for(Map.Entry<String,FlowValue> sub : submap.entrySet()) {
                        if(edge && index.lookupTenant(key, sub.getKey(), alias) != null) continue;
                        if(core && index.lookupTenant(key, sub.getKey(), alias) == null) continue;
                        if(conditions != null && 
                           !Thresholds.matches(key, table, sub.getKey(), time, conditions)) continue;
                        match = true;
                        matched.add(mname);
                        FlowValue value = sub.getValue();
                        if(parent == null) parent = table.lookup(sub.getKey(), "host_parent");
                        Object v = value.valueAt(time);
                        if(v == null) continue;
                        Map<String,Object> entry =  new HashMap<String,Object>();
                        entry.put("agent",key.toString());
                        entry.put("dataSource",sub.getKey());
                        entry.put("metricName",mname);
                        entry.put("metricValue",v);
                        entry.put("lastUpdate", time - value.updatedAt);
                        Map<String,Object> extra = value.extraAt(time);
                        if(extra != null) entry.putAll(extra);
                        result.add(entry);
                    }
                }
                if(conditions != null && match) {
                    // The fallback runs only when conditions were given and matched; it then needs
                    // at least one requested metric left unmatched, and with "ALL" it runs and
                    // covers each metric of the table not yet matched.
                    if(metrics == null || metrics.size() > matched.size()) {
                        String topoSource = null;
                        if(parent != null) topoSource = (String)parent.valueAt(time);
                        scanMetrics = metrics != null ? metrics : table.byMetric.keySet();
                        if(topoSource == null) topoSource = "2.1";
                        for(String mname : scanMetrics) {
                            Map<String,FlowValue> submap = table.byMetric.get(mname);
                            // Only metrics that exist somewhere in this table and are unmatched on
                            // this agent are looked up on the fallback source.
                            if(submap == null) continue;
                            if(metrics != null && !metrics.contains(mname)) continue;
                            if(matched.contains(mname)) continue;
                            FlowValue topoValue = table.lookup(topoSource, mname);
                            if(topoValue != null) {
                                FlowValue value = topoValue;
                                Object v = value.valueAt(time);
                                if(v == null) continue;
                                Map<String,Object> entry =  new HashMap<String,Object>();
                                entry.put("agent",key.toString());
                                entry.put("dataSource",topoSource);
                                entry.put("metricName",mname);
                                entry.put("metricValue",value.valueAt(time));
                                entry.put("lastUpdate", time - value.updatedAt);
                                Map<String,Object> extra = value.extraAt(time);
                                if(extra != null) entry.putAll(extra);
                                result.add(entry);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns 2n maps for n names: the n maps of one side followed by the n maps of the other. A
     * side's map stays empty when its agent, source, table or value is missing, which keeps
     * positions aligned. Returns null for a null pairId or names, a missing index or nodeMap, or
     * an unknown pair.
     */
    public static List<Map<String,Object>> getPairMetrics(String pairId, String names, String node) {
        if(pairId == null || names == null) return null;
        TenantIndex index = TenantIndex.current();
        if(index == null || index.nodeMap == null) return null;
        PeerPair pair = index.findPeer(pairId);
        if(pair == null) return null;
        String[] metrics = names.split(",");
        List<Map<String,Object>> leftEntries = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> rightEntries = new ArrayList<Map<String,Object>>();
        for(String mname : metrics) {
            Map<String,Object> leftEntry = new HashMap<String,Object>();
            leftEntries.add(leftEntry);
            Map<String,Object> rightEntry = new HashMap<String,Object>();
            rightEntries.add(rightEntry);
            if(pair.leftAgent() != null && pair.leftSource() != null) {
                FieldTable table = agents.get(pair.leftAgent());
                if(table != null) {
                    // Each side locks its own table separately with its own timestamp, so the two
                    // sides are not read as one snapshot.
                    synchronized(table) {
                        long time = nowMillis();
                        FlowValue value = table.lookup(pair.leftSource(),mname);
                        if(value != null) {
                            Object v = value.valueAt(time);
                            if(v != null) {
                                leftEntry.put("agent",pair.leftAgent().toString());
                                leftEntry.put("dataSource",pair.leftSource());
                                leftEntry.put("metricName",mname);
                                leftEntry.put("metricValue",v);
                                leftEntry.put("lastUpdate", time - value.updatedAt);
                                Map<String,Object> extra = value.extraAt(time);
                                if(extra != null) leftEntry.putAll(extra);
                            }
                        }
                    }
                }
            }
            if(pair.rightAgent() != null && pair.rightSource() != null) {
                FieldTable table = agents.get(pair.rightAgent());
                if(table != null) {
                    synchronized(table) {
                        long time = nowMillis();
                        FlowValue value = table.lookup(pair.rightSource(),mname);
                        if(value != null) {
                            Object v = value.valueAt(time);
                            if(v != null) {
                                rightEntry.put("agent",pair.rightAgent().toString());
                                rightEntry.put("dataSource",pair.rightSource());
                                rightEntry.put("metricName",mname);
                                rightEntry.put("metricValue",v);
                                rightEntry.put("lastUpdate", time - value.updatedAt);
                                Map<String,Object> extra = value.extraAt(time);
                                if(extra != null) rightEntry.putAll(extra);
                            }
                        }
                    }
                }
            }
        }
        // Left comes before right unless node equals the "node2" entry for this pair in nodeMap,
        // in which case right comes first.
        boolean swap = false;
        if(node != null) {
            Map<String,String> mapEntry = index.nodeMap.get(pairId);
            swap = mapEntry != null && node.equals(mapEntry.get("node2"));
        }
        // The chosen side's list becomes the result, and the other side is appended to it rather
        // than both being copied.
        List<Map<String,Object>> result = swap ? rightEntries : leftEntries;
        result.addAll(swap ? leftEntries : rightEntries);
        return result;
    }

    /**
     * Walks value with a cursor. For each template piece it finds the next wildcard in value from
     * the cursor, checks case-sensitively that the text before it matches the piece, then moves
     * past the wildcard. Example: value "a*b", pieces {"a","b"} and "*": "a" matches, the cursor
     * moves to 2, no further "*" is found, and "b" matches the rest, so the result is true.
     */
    private static boolean matchesWildcard(String value, String[] tmpl, String wildCard) {
        if(value == null) return false;

        int position = 0;
        for(String t : tmpl) {
            int wIndex = value.indexOf(wildCard,position);            
            // With no further wildcard in value, the result is decided here: an empty piece
            // accepts, and otherwise the text at the cursor must start with the piece.
            if(wIndex == -1) return t.isEmpty() || value.regionMatches(false, position, t, 0, t.length());
            // An empty piece skips the comparison and accepts any text before the next wildcard;
            // otherwise the piece must match the full gap before that wildcard.
            if(!t.isEmpty() && !value.regionMatches(false, position, t, 0, wIndex - position)) return false;
            position = wIndex + wildCard.length();
        }
        // When the pieces run out first, the rest of value is not checked.
        return true;
    }
}
