/*
 * Answers queries against per-agent sFlow state held in a shared map from agent address to field
 * table, and writes analyzer statistics as text in the Prometheus exposition format. The metric
 * and threshold queries both split a dotted metric name at its last dot into a data type and a
 * collector name. They then resolve the collector and read either the collector's own edge data or
 * the agent's table, holding that object's monitor while reading. samplingSummary gathers sample
 * counters from the table's data formats. printMetrics pulls a stats map from Main and emits one
 * line per known key through printMetric, adding TYPE lines only when Prometheus output is
 * switched on by a property.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.FlowTypes.Dataset;
import com.pelnotec.rt.FlowTypes.FlowValue;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Holds per-agent sFlow state and provides access to it, e.g. via
 * {@link #metric(String, String, String)}, plus Prometheus export of
 * analyzer statistics.
 */
public class Codec {
    /**
     * Keyed by parsed agent address and created with initial capacity 500, load factor 0.75 and
     * the configured concurrency level. The map itself is concurrent, but each FieldTable value is
     * read here only inside synchronized(table), so any code that changes a table must hold the
     * same monitor for these reads to see a consistent state.
     */
    static final Map<IpAddress,FieldTable> agents = new ConcurrentHashMap<IpAddress,FieldTable>(500, 0.75f, ConcurrencyConfig.CONCURRENCY_LEVEL);
    static final String TOPOLOGY_NAME = "TOPOLOGY";
    static final String edgeType = "EDGE";
    static final String MULTIPLE = "multiple";
    static final int MAX_ENTRIES2 = 100000;

    public static final String VERSION_PREFIX = "3.";

    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    /**
     * Lookup sFlow metric data.
     *
     * @param agentAddress agent IP address
     * @param name metric name
     * @param fieldName metric field name
     * @return metric data
     */
    public static Map<String,Object> metric(String agentAddress, String name, String fieldName) {
        // A null agent or name yields null rather than an exception. A null fieldName is allowed
        // and later maps to the empty-string series key.
        if(agentAddress == null || name == null) return null;

        // The split uses the last dot, so only the final segment is the collector: "2.ifinoctets"
        // gives data type "2" and collector "ifinoctets", and "a.b.c" gives "a.b" and "c". A name
        // with no dot returns null.
        int index = name.lastIndexOf('.');
        if(index == -1) return null;
        String dataType = name.substring(0, index);
        String collectorName = name.substring(index + 1);

        Metric collector = Metric.find(collectorName);
        if(collector == null) return null;

        // An address string that IpAddress.parse turns into null ends the lookup with null.
        IpAddress address = IpAddress.parse(agentAddress);
        if(address == null) return null;

        // Edge collectors keep their data on the collector itself, not in any agent table, so they
        // are answered before the agents map is consulted. Any edge query that is not for
        // Metric.UUID_KEY with data type Metric.HOST_NAME returns null.
        if(Metric.MetricKind.EDGE == collector.kind()) {

            if(address.equals(Metric.UUID_KEY)
                        && dataType.equals(Metric.HOST_NAME)) {
                // Locks the collector's shared edge dataset, since it belongs to no single agent
                // table. The reply carries the gauge value at now, plus lastUpdate as an age in
                // milliseconds (now 10000 with an update at 9400 gives 600). It includes the
                // values array only when the series returns one.
                synchronized(collector.edgeData) {
                    String name2 = fieldName == null ? "" : fieldName;
                    Dataset.Series series = collector.edgeData.series.get(name2);
                    if(series == null) return null;
                    Dataset.Gauge gauge = series.gauge();
                    if(gauge == null) return null;
                    Map<String,Object> result = new HashMap<String,Object>();
                    long now = Codec.nowMillis();
                    result.put("value", gauge.value(now));
                    long lastUpdate = now - gauge.lastUpdateTime();
                    result.put("lastUpdate", lastUpdate);
                    double[] values = series.values(now);
                    if(values != null) {
                        result.put("values", values);
                    }
                    return result;
                }
            }
            return null;
        } 

        FieldTable table = agents.get(address);
        if(table == null) return null;

        // Everything below reads the agent's table under its monitor, so the dataset, series and
        // gauge are seen together.
        synchronized(table) {

            // Agent-kind collectors are stored in table.datasets by collector name and match only
            // data type Metric.HOST_NAME. Any other data type, a missing dataset or a missing
            // series gives null.
            if(Metric.MetricKind.AGENT == collector.kind()) {

                if(dataType.equals(Metric.HOST_NAME)) {
                    Dataset ds = table.datasets.get(collectorName);
                    if(ds != null) {
                        String name2 = fieldName == null ? "" : fieldName;
                        Dataset.Series series = ds.series.get(name2);
                        if(series != null) {
                            Dataset.Gauge gauge = series.gauge();
                            if(gauge == null) return null;
                            Map<String,Object> result = new HashMap<String,Object>();
                            long now = Codec.nowMillis();
                            result.put("value", gauge.value(now));
                            long lastUpdate = now - gauge.lastUpdateTime();
                            result.put("lastUpdate", lastUpdate);
                            double[] values = series.values(now);
                            if(values != null) {
                                result.put("values", values);
                            }
                            return result;
                        }
                    }
                }
                return null;
            }

            // Other collectors are resolved through the table by data type and collector. Only a
            // Dataset result has series, so any other FlowValue, or null, returns null.
            FlowValue data = table.lookup(dataType, collectorName);
            if(data instanceof Dataset) {
                String name2 = fieldName == null ? "" : fieldName;
                Dataset ds = (Dataset)data;
                Dataset.Series series = ds.series.get(name2);
                if(series == null) return null;
                Dataset.Gauge gauge = series.gauge();
                if(gauge == null) return null;
                Map<String,Object> result = new HashMap<String,Object>();
                long now = Codec.nowMillis();
                result.put("value", gauge.value(now));
                long lastUpdate = now - gauge.lastUpdateTime();
                result.put("lastUpdate", lastUpdate);
                double[] values = series.values(now);
                if(values != null) {
                    result.put("values", values);
                }
                return result;
            }
            return null;
        }
    }

    /**
     * Get sFlow sampling summary for specified agent.
     *
     * @param agentAddress agent IP address
     * @param dataType sflow data type
     * @return sflow metrics about samples received from specified agent
     */
    public static Map<String,Object> samplingSummary(String agentAddress, String dataType) {
        // Returns null when either argument is null, the address does not parse or the agent has
        // no table.
        if(agentAddress == null || dataType == null) return null;
        IpAddress address = IpAddress.parse(agentAddress);
        if(address == null) return null;
        FieldTable table = agents.get(address);
        if(table == null) return null;
        synchronized(table) {
            Annotation flowAnnotation = null;
            SampleContext counterAnnotation = null;
            Annotation notificationAnnotation = null;
            // Scans every data format of the agent and keeps the first non-null flow sampler,
            // counter poller and notification sampler found for dataType. Each kind is chosen
            // independently, so the three can come from different formats, and which one wins when
            // several match depends on the iteration order of table.formats.
            for(DataFormat format : table.formats.values()) {
                if(flowAnnotation == null) flowAnnotation = format.flowSamplers.get(dataType);
                if(counterAnnotation == null) counterAnnotation = format.counterPollers.get(dataType);
                if(notificationAnnotation == null) notificationAnnotation = format.notificationSamplers.get(dataType);
            }
            // With no sampler or poller of any kind for dataType, the result is null rather than
            // an empty map.
            if(flowAnnotation == null
                    && counterAnnotation == null
                    && notificationAnnotation == null) return null;

            // One timestamp is taken, so samplingDirection is evaluated against a single instant
            // for the whole reply.
            long now = Codec.nowMillis();
            Map<String,Object> result = new HashMap<String,Object>();

            if(flowAnnotation != null) {
                result.put("flowSamples", flowAnnotation.samples);
                result.put("flowSamplesLost", flowAnnotation.samplesLost);
                result.put("samplingRate", flowAnnotation.samplingRate);
                result.put("dropProbability", flowAnnotation.dropProbability);
                result.put("effectiveSamplingRate", flowAnnotation.effectiveSamplingRate());
                result.put("samplingDirection", flowAnnotation.samplingDirection(now));
            }
            if(counterAnnotation != null) {
                result.put("counterSamples", counterAnnotation.samples);
                result.put("counterSamplesLost", counterAnnotation.samplesLost);
                // The polling interval key is left out unless it is positive, so a zero or
                // negative value never appears in the reply.
                if(counterAnnotation.effectivePollingInterval > 0) {
                    result.put("effectivePollingInterval", counterAnnotation.effectivePollingInterval);
                }
            }
            if(notificationAnnotation != null) {
                result.put("notificationSamples", notificationAnnotation.samples);
                result.put("notificationSamplesLost", notificationAnnotation.samplesLost);
                result.put("notificationDropProbability", notificationAnnotation.dropProbability);
            }
            return result;
        }

    }

    /**
     * Check if a metric crosses the named threshold.
     *
     * @param thresholdName threshold name
     * @param agentAddress agent IP address
     * @param name metric name
     * @param fieldName metric fieldName
     * @return true if the threshold is exceeded
     */
    public static boolean checkThreshold(String thresholdName, String agentAddress, String name, String fieldName) {
        // Each failed step returns false, so a missing threshold, agent or record, or a malformed
        // name, reads the same as a threshold not exceeded.
        if(thresholdName == null || agentAddress == null || name == null) return false;

        // Same last-dot split as in metric: "a.b.c" gives data type "a.b" and collector "c".
        int index = name.lastIndexOf('.');
        if(index == -1) return false;
        String dataType = name.substring(0, index);
        String collectorName = name.substring(index + 1);

        List<Thresholds> allthresholds = Thresholds.forMetric(collectorName);
        if(allthresholds == null || allthresholds.isEmpty()) return false;
        Thresholds thresholds = null;
        // Picks the first threshold in the collector's list whose name matches exactly; later
        // entries with the same name are ignored.
        for(Thresholds t : allthresholds) {
            if(thresholdName.equals(t.name)) {
                thresholds = t;
                break;
            }
        }
        if(thresholds == null) return false;

        IpAddress address = IpAddress.parse(agentAddress);
        if(address == null) return false;

        // Edge collectors are checked against the collector's own edgeRecord. If the address and
        // data type match but the collector is missing or not of edge kind, the method does not
        // return here and falls through to the agent table.
        if(address.equals(Metric.UUID_KEY)
                    && dataType.equals(Metric.HOST_NAME)) {
            Metric collector = Metric.find(collectorName);
            if(collector != null
                    && Metric.MetricKind.EDGE == collector.kind()) {
                return thresholds.check(collector.edgeRecord, fieldName, Codec.nowMillis());
            }
        }

        FieldTable table = agents.get(address);
        if(table == null) return false;

        synchronized(table) {
            FlowValue data = table.lookup(dataType, collectorName);
            if(data != null) {
                // The format is found from the key stored on the value. Without it there is no
                // sampler or poller record to check, so the result is false.
                DataFormat format = table.formats.get(data.formatKey);
                if(format == null) return false;
                // Dataset values are checked against a sampler record: the notification sampler
                // when the collector is flagged as notification, otherwise the flow sampler. Any
                // other value type uses the counter poller for the same dataType.
                if(data instanceof Dataset) {
                    Metric collector = Metric.find(collectorName);
                    if(collector == null) return false;
                    FlowRecord record = collector.notification
                        ? format.notificationSamplers.get(dataType)
                        : format.flowSamplers.get(dataType);
                    if(record != null) {
                        return thresholds.check(record, fieldName, Codec.nowMillis());
                    }
                } else {
                    FlowRecord record = format.counterPollers.get(dataType);
                    if(record != null) {
                        return thresholds.check(record, fieldName, Codec.nowMillis());
                    }
                }
            } else {
                // With no value in the table, only agent-kind collectors under data type
                // Metric.HOST_NAME are checked, against the table's agentRecord.
                if(dataType.equals(Metric.HOST_NAME)) {
                    Metric collector = Metric.find(collectorName);
                    if(collector != null
                            && Metric.MetricKind.AGENT == collector.kind()) {
                        return thresholds.check(table.agentRecord, fieldName, Codec.nowMillis());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Read once when the class initialises. Only a value of "yes" in any letter case turns it on,
     * and the default "no" leaves TYPE lines out of printMetrics output.
     */
    private static final boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type","no"));

    public static final String COUNTER_TYPE = "counter";
    public static final String GAUGE_TYPE = "gauge";

    /**
     * With no properties set, analyzer names start with "sflow_analyzer_", since analyzerPrefix
     * defaults to metricPrefix followed by "analyzer_".
     */
    private static final String metricPrefix = Main.getProperty("prometheus.metric.prefix", "sflow_");
    private static final String analyzerPrefix = Main.getProperty("prometheus.analyzer.prefix", metricPrefix + "analyzer_");
    private static final int MAX_INT_VALUE = 1073741823;

    private static final int noValue = -1;

    /**
     * Containers for Prometheus metric properties.
     */
    private static class PrometheusMetric {
        /**
         * Represents one sample line: a value with fixed agent and datasource labels plus optional
         * labels that are printed only when set. The optional fields start null and are filled
         * through the setters before print is called.
         */
        final static private Pattern INVALID_NAME_CHARS = Pattern.compile("[^a-zA-Z0-9_]");
        final IpAddress agentAddress;
        final String metricName;
        final String datasource;
        final Number value;
        String host;
        String machineType;
        String osName;
        String osRelease;
        String ifName;
        Long ifSpeed;
        String ifAdminStatus;
        String ifOperStatus;
        String ifType;
        String link;
        String svcType;
        String svcName;
        String svcNamespace;

        /**
         * Replaces each character outside ASCII letters, digits and underscore one for one, so
         * "if.in-octets" becomes "if_in_octets". Distinct names can therefore end up identical
         * after this step.
         */
        private static String sanitizeName(String name) {
            // replace everything except ASCII letters, digits and underscores
            return INVALID_NAME_CHARS.matcher(name).replaceAll("_");
        }

        /**
         * Always declares the gauge type under metricPrefix, whatever the metric's kind.
         */
        static void printType(String metricName, PrintWriter writer) {
            writer.print("# TYPE ");
            writer.print(metricPrefix);
            writer.print(sanitizeName(metricName));
            writer.print(" ");
            writer.print(GAUGE_TYPE);
            writer.print("\n");
        }


        PrometheusMetric(IpAddress agentAddress, String metricName, String datasource, Number value) {
            this.agentAddress = agentAddress;
            this.metricName = metricName;
            this.datasource = datasource;
            this.value = value;
        }

        void setHost(String host) {
            this.host = host;
        }

        void setMachineType(String machineType) {
            this.machineType = machineType;
        }

        void setOsName(String osName) {
            this.osName = osName;
        }

        void setOsRelease(String osRelease) {
            this.osRelease = osRelease;
        }

        void setIfName(String ifName) {
            this.ifName = ifName;
        }

        void setIfSpeed(Long ifSpeed) {
            this.ifSpeed = ifSpeed;
        }

        void setIfAdminStatus(String ifAdminStatus) {
            this.ifAdminStatus = ifAdminStatus;
        }

        void setIfOperStatus(String ifOperStatus) {
            this.ifOperStatus = ifOperStatus;
        }

        void setIfType(String ifType) {
            this.ifType = ifType;
        }

        void setLink(String link) {
            this.link = link;
        }

        void setSvcType(String svcType) {
            this.svcType = svcType;
        }

        void setSvcName(String svcName) {
            this.svcName = svcName;
        }

        void setSvcNamespace(String svcNamespace) {
            this.svcNamespace = svcNamespace;
        }

        /**
         * Labels come out in a fixed order: agent and datasource always, then host, machine type
         * and OS labels when set, then interface labels, then service labels. Each label value is
         * printed as stored, between double quotes.
         */
        void print(PrintWriter writer) {
            writer.print(metricPrefix);
            writer.print(sanitizeName(metricName));
            writer.print("{");
            writer.print("agent=\"");
            writer.print(agentAddress.toString());
            writer.print("\",");
            writer.print("datasource=\"");
            writer.print(datasource);
            writer.print("\"");
            if(host != null) {
                writer.print(",host=\"");
                writer.print(this.host);
                writer.print("\"");
            }
            if(machineType != null) {
                writer.print(",machine_type=\"");
                writer.print(machineType);
                writer.print("\"");
            }
            if(osName != null) {
                writer.print(",os_name=\"");
                writer.print(osName);
                writer.print("\"");
            }
            if(osRelease != null) {
                writer.print(",os_release=\"");
                writer.print(osRelease);
                writer.print("\"");
            }
            // A datasource without a dot is treated as an interface index and printed again as
            // ifindex. For a dotted datasource the interface fields are not printed even when set.
            boolean isInterface = datasource.indexOf('.') == -1;
            if(isInterface) {
                writer.print(",ifindex=\"");
                writer.print(datasource);
                writer.print("\"");
                if(ifName != null) {
                    writer.print(",ifname=\"");
                    writer.print(ifName);
                    writer.print("\"");
                }
                if(link != null) {
                    writer.print(",link=\"");
                    writer.print(link);
                    writer.print("\"");
                }
                // Speed is scaled to the largest unit it reaches and printed without a fraction
                // when whole: 10000000000 gives "10G", 2500000000 gives "2.5G", 100000000 gives
                // "100M" and 1500 gives "1.5K". The K branch uses a strict greater-than, so
                // exactly 1000 prints as "1000".
                if(ifSpeed != null) {
                    writer.print(",ifspeed=\"");
                    if(ifSpeed >= 1000000000) {
                        double s = ifSpeed / 1e9d;
                        if(s % 1d == 0) {
                            writer.print((long)s);
                        } else {
                            writer.print(s);
                        }
                        writer.print("G");
                    } else if(ifSpeed >= 1000000) {
                        double s = ifSpeed / 1e6d;
                        if(s % 1d == 0) {
                            writer.print((long)s);
                        } else {
                            writer.print(s);
                        }
                        writer.print("M");
                    } else if(ifSpeed > 1000) {
                        double s = ifSpeed / 1e3d;
                        if(s % 1d == 0) {
                            writer.print((long)s);
                        } else {
                            writer.print(s);
                        }
                        writer.print("K");
                    } else {
                        writer.print(ifSpeed);
                    }
                    writer.print("\"");
                }
                if(ifType != null) {
                    writer.print(",iftype=\"");
                    writer.print(ifType);
                    writer.print("\"");
                }
                if(ifAdminStatus != null) {
                    writer.print(",ifadminstatus=\"");
                    writer.print(ifAdminStatus);
                    writer.print("\"");
                }
                if(ifOperStatus != null) {
                    writer.print(",ifoperstatus=\"");
                    writer.print(ifOperStatus);
                    writer.print("\"");
                }
            }
            // Service name and namespace are printed only alongside a service type; when svcType
            // is null they are dropped.
            if(svcType != null) {
                writer.print(",svc_type=\"");
                writer.print(svcType);
                writer.print("\"");
                if(svcName != null) {
                    writer.print(",svc_name=\"");
                    writer.print(svcName);
                    writer.print("\"");
                }
                if(svcNamespace != null) {
                    writer.print(",svc_namespace=\"");
                    writer.print(svcNamespace);
                    writer.print("\"");
                }
            }
            // The value is printed through the Number's string form after the closing brace,
            // giving for example "} 42" and a newline.
            writer.print("} ");
            writer.print(value);
            writer.print("\n");
        }
    }

    private static void printMetric(PrintWriter writer, Map<String,Object> metrics, String name, String metric, String type) {
        // A key missing from the stats map, or mapped to null, prints nothing, not even the TYPE
        // line.
        Object value = metrics.get(metric);
        if(value == null) return;
        // TYPE is written only when Prometheus mode is on and a type is given, while the sample
        // line is written in either case. For example, name "uptime_ms" with value 12345 gives
        // "sflow_analyzer_uptime_ms 12345" under the default prefixes.
        if(prometheusEnabled && type != null) {
            writer.print("# TYPE ");
            writer.print(analyzerPrefix);
            writer.print(name);
            writer.print(" ");
            writer.print(type);
            writer.print("\n");
        }
        writer.print(analyzerPrefix);
        writer.print(name);
        writer.print(" ");
        writer.print(value);
        writer.print("\n");
    }

    public static void printMetrics(PrintWriter writer) {
        // Each call maps a key from Main.stats to an exported name and marks it as a counter for
        // running totals or a gauge for current levels. Lines appear in this order, and stats keys
        // not listed here are not printed.
        Map<String,Object> metrics = Main.stats();
        printMetric(writer, metrics, "uptime_ms", "uptime", COUNTER_TYPE);
        printMetric(writer, metrics, "agent_count", "sFlowAgents", GAUGE_TYPE);
        printMetric(writer, metrics, "received_datagrams", "sFlowDatagramsReceived", COUNTER_TYPE);
        printMetric(writer, metrics, "received_bytes", "sFlowBytesReceived", COUNTER_TYPE);
        printMetric(writer, metrics, "parse_errors", "sFlowParseErrors", COUNTER_TYPE);
        printMetric(writer, metrics, "unsupported_version_datagrams", "sFlowUnsupportedVersion", COUNTER_TYPE);
        printMetric(writer, metrics, "discarded_datagrams", "sFlowDatagramsDiscarded", COUNTER_TYPE);
        printMetric(writer, metrics, "http_connections_current", "httpConnectionsCurrent", GAUGE_TYPE);
        printMetric(writer, metrics, "http_connections_total", "httpConnectionsTotal", COUNTER_TYPE);
        printMetric(writer, metrics, "http_sent_messages", "httpMessagesSent", COUNTER_TYPE);
        printMetric(writer, metrics, "http_received_messages", "httpMessagesReceived", COUNTER_TYPE);
        printMetric(writer, metrics, "http_sent_bytes", "httpBytesSent", COUNTER_TYPE);
        printMetric(writer, metrics, "http_received_bytes", "httpBytesReceived", COUNTER_TYPE);
        printMetric(writer, metrics, "heap_max_bytes", "heapMax", GAUGE_TYPE);
        printMetric(writer, metrics, "heap_used_bytes", "heapUsed", GAUGE_TYPE);
        printMetric(writer, metrics, "gc_time_ms", "gcTime", COUNTER_TYPE);
        printMetric(writer, metrics, "gc_count", "gcCount", COUNTER_TYPE);
        printMetric(writer, metrics, "mem_total_bytes", "memTotal", GAUGE_TYPE);
        printMetric(writer, metrics, "mem_free_bytes", "memFree", GAUGE_TYPE);
        printMetric(writer, metrics, "cpu_time_ms", "cpuTime", COUNTER_TYPE);
        printMetric(writer, metrics, "cpu_load_system", "cpuLoadSystem", GAUGE_TYPE);
        printMetric(writer, metrics, "cpu_load_process", "cpuLoadProcess", GAUGE_TYPE);
        printMetric(writer, metrics, "cpu_available_cores", "availableProcessors", GAUGE_TYPE);
    }

}
