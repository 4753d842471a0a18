/*
 * Starts a network monitoring service. main reads system properties, optionally from files, and
 * sets JVM defaults. It then schedules periodic maintenance on a two-thread daemon pool and
 * starts, in order, whichever listeners are enabled: BGP, OpenFlow, an sFlow socket or a PCAP
 * replay, and the HTTP server. Last it runs configured scripts and per-app scripts, and a failure
 * opening the sFlow port, the PCAP file or the HTTP server ends the process with status 1. Static
 * fields written during startup (HTTP port, collector, latest version, app-to-scripts map) are
 * read later by getMetrics, getAppInfo and the readiness checks.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.JsonCodec.EventFeed;
import com.pelnotec.rt.JsonCodec.FlowFeed;
import com.pelnotec.rt.JsonCodec.RestServer;
import com.pelnotec.rt.bgp.BgpServer;
import com.pelnotec.rt.controller.ControllerContext;
import com.pelnotec.rt.keyfunction.KeyFunction;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Main application entry point for sFlow-RT application.
 *
 */
public final class Main {
    /**
     * The standard sFlow collector port, used when sflow.port is absent or unparsable; the same
     * port number is also handed to the PCAP reader.
     */
    public static final int DEFAULT_SFLOW_PORT = 6343;
    /**
     * Starting value of httpPort; main replaces it with the http.port property and falls back to
     * this number when that property is missing or invalid.
     */
    private static final int DEFAULT_HTTP_PORT = 8008;
    /**
     * Names a comma-separated list of scripts, and also serves as the prefix for extra properties
     * of the form "script.file.<suffix>", each naming one script.
     */
    private static final String SCRIPT_FILE_PROPERTY = "script.file";

    /**
     * Directory names are resolved against the working directory; each app is a visible
     * subdirectory of APPS_DIR that may hold a scripts directory, an html directory or an api.yml
     * descriptor.
     */
    public static final String APPS_DIR = "app";
    public static final String API_DESCRIPTOR_FILE = "api.yml";
    public static final String API_DIR = "api";
    public static final String SCRIPTS_DIR = "scripts";
    public static final String HTML_DIR = "html";
    public static final String VERSION_CHECK_URL = "https://updates.example/products/sFlow-RT/latest.txt";

    /**
     * Reads the implementation version from the manifest of this class's package, which is null
     * when no such attribute is available.
     */
    public static String getVersion() {
        return Main.class.getPackage().getImplementationVersion();
    }

    /**
     * Stays null until a version fetch succeeds; it is set once at startup and afterwards by the
     * daily check running on a scheduler thread.
     */
    private static String latestVersion = null;
    public static String getLatestVersion() { return latestVersion; }
    private static void setLatestVersion(String version) { latestVersion = version; }

    /**
     * Holds the default until main reads http.port, and the configured value after that.
     */
    private static int httpPort = DEFAULT_HTTP_PORT;
    public static int getHttpPort() { return httpPort; }

    /**
     * regionMatches returns false for a negative offset, so a suffix longer than s gives false
     * rather than throwing. Example: s "Main.JS" and suffix ".js" give offset 7-3=4, and ".JS"
     * matches ignoring case, so the result is true; an empty suffix always matches.
     */
    public static boolean endsWithIgnoreCase(String s, String suffix) {
        int slen = s.length();
        int suffixLength = suffix.length();
        return s.regionMatches(true, slen - suffixLength, suffix, 0, suffixLength);
    }

    /**
     * Builds a new map on each call from the decoder and feed counters and the JVM management
     * beans. Some keys appear only when their source is enabled or reports a real value, so
     * callers must treat those keys as optional.
     */
    public static Map<String,Object> getMetrics() {
        Map<String,Object> metrics = new HashMap<String,Object>(64);

        String version = getVersion();
        metrics.put("version", version);

        String latest = getLatestVersion();
        // Present only after a version check succeeded; it is true whenever the fetched string
        // differs from the running version, not only when the fetched one is newer.
        if(latest != null) metrics.put("updateAvailable", !version.equals(latest));

        metrics.put("sFlowDatagramsReceived", SflowCounterDecoder.getDatagramCount());
        metrics.put("sFlowBytesReceived", SflowCounterDecoder.totalBytes());
        metrics.put("sFlowParseErrors", SflowCounterDecoder.getParseErrorCount());
        metrics.put("sFlowUnsupportedVersion", SflowCounterDecoder.getUnsupportedVersionCount());
        metrics.put("sFlowAgents", SflowCounterDecoder.agentCount());
        metrics.put("eventsGenerated", ThresholdEvent.getGeneratedCount());
        if(EventFeed.isEnabled()) {
            metrics.put("eventsBufferDrops", EventFeed.getBufferDrops());
            metrics.put("eventsSseDrops", EventFeed.getSseDrops());
        }
        metrics.put("flowsGenerated", FlowRecord.getGeneratedCount());
        if(FlowFeed.isEnabled()) {
            metrics.put("flowsBufferDrops", FlowFeed.getBufferDrops());
            metrics.put("flowsSseDrops", FlowFeed.getSseDrops());
        }

        // These counters exist only once the sFlow socket has been opened; a PCAP-only run has no
        // collector.
        if(sflowCollector != null) {
            metrics.put("sFlowDatagramsDiscarded", sflowCollector.getDroppedPackets());
            metrics.put("sFlowDatagramsTooLarge", sflowCollector.getOversizedPackets());        
        }

        if(FlowKeyStore.isEnabled()) {
            metrics.put("sFlowTimestampQueueDrops",FlowKeyStore.getQueueDrops());
        }

        metrics.put("javaVersion", System.getProperty("java.version"));
        RuntimeMXBean rmxb = ManagementFactory.getRuntimeMXBean();
        metrics.put("uptime",rmxb.getUptime());
        metrics.put("jvmName", rmxb.getVmName());
        metrics.put("jvmVendor", rmxb.getVmVendor());
        metrics.put("jvmVersion", rmxb.getVmVersion());

        long gcCount = 0;
        long gcTime = 0;
        // Counts and times are summed over every collector the JVM reports, for example separate
        // young and old generation collectors.
        for(GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcCount += bean.getCollectionCount();
            gcTime += bean.getCollectionTime();
        }
        metrics.put("gcCount", gcCount);
        metrics.put("gcTime", gcTime);

        ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
        metrics.put("threadCount", tmxb.getThreadCount());
        metrics.put("threadDaemonCount", tmxb.getDaemonThreadCount());
        metrics.put("threadTotalStartedCount", tmxb.getTotalStartedThreadCount());

        MemoryMXBean mmxb = ManagementFactory.getMemoryMXBean();
        MemoryUsage mem = mmxb.getHeapMemoryUsage();
        metrics.put("heapInit",mem.getInit());
        metrics.put("heapUsed",mem.getUsed());
        metrics.put("heapCommitted",mem.getCommitted());
        metrics.put("heapMax",mem.getMax());
        mem = mmxb.getNonHeapMemoryUsage();
        metrics.put("nonHeapInit",mem.getInit());
        metrics.put("nonHeapUsed",mem.getUsed());
        metrics.put("nonHeapCommitted",mem.getCommitted());
        metrics.put("nonHeapMax",mem.getMax());

        OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
        metrics.put("osName", osbean.getName());
        metrics.put("osArch", osbean.getArch());
        metrics.put("osVersion", osbean.getVersion());

        metrics.put("availableProcessors", osbean.getAvailableProcessors());

        double loadAverage = osbean.getSystemLoadAverage();
        // getSystemLoadAverage returns a negative value on platforms with no load average, and the
        // key is left out in that case.
        if(loadAverage >= 0)  metrics.put("loadAverage", loadAverage);

        // The extra CPU and memory figures come only from the JDK-specific interface; on JVMs
        // without it these keys are absent.
        if(osbean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sosbean =
                    (com.sun.management.OperatingSystemMXBean)osbean;

            long nanos = sosbean.getProcessCpuTime();
            // Converts nanoseconds to milliseconds by integer division, so 2,500,750,000 ns
            // becomes 2500 ms; a negative reading means unsupported and is skipped.
            if(nanos >= 0) metrics.put("cpuTime", nanos / 1000000L);

            metrics.put("memTotal", sosbean.getTotalMemorySize());
            metrics.put("memFree", sosbean.getFreeMemorySize());

            double cpuLoad = sosbean.getCpuLoad();
            // Both loads are fractions from 0.0 to 1.0, and a negative value means not yet
            // available, so any value outside that range is dropped.
            if(cpuLoad >= 0.0 && cpuLoad <= 1.0) metrics.put("cpuLoadSystem", cpuLoad);

            double processCpuLoad = sosbean.getProcessCpuLoad();
            if(processCpuLoad >= 0.0 && processCpuLoad <= 1.0) metrics.put("cpuLoadProcess", processCpuLoad);
        }

        // The HTTP server adds its own counters last, so they replace any same-named keys put
        // above.
        RestServer.addMetrics(metrics);

        return metrics;
    }

    /**
     * Filled by main at the very end of startup with one entry per enabled app, each listing the
     * names returned for the scripts that started. It is empty before then.
     */
    private static final Map<String,List<String>> appScripts = new HashMap<String,List<String>>();

    /**
     * The html directory takes precedence over api.yml, and an app with neither gets no "entry"
     * key; the paths are checked on every call, so files added later are picked up.
     */
    public static Map<String,Object> getAppInfo() {
        Map<String,Object> info = new HashMap<String,Object>(64);
        for(String app : appScripts.keySet()) {
            Map<String,Object> api = new HashMap<String,Object>();
            api.put("scripts", appScripts.get(app));
            if(Files.exists(Path.of(APPS_DIR, app, HTML_DIR))){
                api.put("entry", "/html/");
            } else if(Files.exists(Path.of(APPS_DIR, app, API_DESCRIPTOR_FILE))) {
                api.put("entry", "/api/");
            }
            info.put(app, api);
        }
        return info;
    }

    /**
     * An unknown app is not ready, while an app with an empty script list is ready because none of
     * its scripts can fail.
     */
    public static boolean isAppReady(String app) {
        List<String> scripts = appScripts.get(app);
        if(scripts == null) return false;
        for(String name : scripts) {
            if(!JSScript.scriptStatusOK(name)) return false;
        }
        return true;
    }

    /**
     * Returns true when no apps are registered, which includes the whole period before main has
     * loaded the app scripts.
     */
    public static boolean areAllAppsReady() {
        for(String app : appScripts.keySet()) {
            if(!isAppReady(app)) return false;
        }
        return true;
    }

    static SFlowForwarder sflowCollector = null;
    /**
     * Called from main only; main catches any exception from construction or start, logs it and
     * exits.
     */
    static void startSflowCollector(String host, int port) throws IOException {
        sflowCollector = new SFlowForwarder(host, port);
        sflowCollector.start();
    }
    public static SFlowForwarder getSflowCollector() {
        return sflowCollector;
    }

    static PcapReader pcapReader = null;
    /**
     * The reader thread is a daemon, so it does not by itself keep the JVM running; maximum
     * priority is only a scheduling hint.
     */
    static void startPcapReader(String file, int port) {
        pcapReader = new PcapReader(file, port);
        pcapReader.setName("PcapReader");
        pcapReader.setPriority(Thread.MAX_PRIORITY);
        pcapReader.setDaemon(true);
        pcapReader.start();
    }

    /**
     * The value is trimmed, so " 8008 " parses later as 8008, and a blank value becomes the empty
     * string rather than the default.
     */
    public static String getSystemProperty(String name, String def) {
        String prop = System.getProperty(name);
        return prop != null ? prop.trim() : def;
    }

    public static String getSystemProperty(String name) {
        return getSystemProperty(name, null);
    }

    /**
     * A bad number logs a warning and returns def: "80x" gives def, while " 9000 " gives 9000. LOG
     * is touched only on that path, but must be non-null whenever the value can be malformed.
     */
    public static int getIntProperty(String name, int def, Logger LOG) {
        int ret = def;
        String prop = getSystemProperty(name);
        if(prop != null) {
            try {
                ret = Integer.parseInt(prop);
            } catch (NumberFormatException ex) {
                if(LOG.isLoggable(Level.WARNING))
                    LOG.log(Level.WARNING, "bad value, {0}={1}", new String[] {name, prop});
            }
        }
        return ret;
    }

    /**
     * Follows the same rules as getIntProperty using Long.parseLong, so a value such as "1e3" is
     * rejected and yields def.
     */
    public static long getLongProperty(String name, long def, Logger LOG) {
        long ret = def;
        String prop = getSystemProperty(name);
        if(prop != null) {
            try {
                ret = Long.parseLong(prop);
            } catch (NumberFormatException ex) {
                if(LOG.isLoggable(Level.WARNING))
                    LOG.log(Level.WARNING, "bad value, {0}={1}", new String[]{name, prop});
            }
        }
        return ret;
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3", "NaN" and a trailing "f", so these come
     * through as values instead of falling back to def.
     */
    public static float getFloatProperty(String name, float def, Logger LOG) {
        float ret = def;
        String prop = getSystemProperty(name);
        if(prop != null) {
            try {
                ret = Float.parseFloat(prop);
            } catch (NumberFormatException ex) {
                if(LOG.isLoggable(Level.WARNING))
                    LOG.log(Level.WARNING, "bad value, {0}={1}", new String[]{name, prop});
            }
        }
        return ret;
    }

    /**
     * Works like getFloatProperty at double precision; "Infinity" is accepted as a value too.
     */
    public static double getDoubleProperty(String name, double def, Logger LOG) {
        double ret = def;
        String prop = getSystemProperty(name);
        if(prop != null) {
            try {
                ret = Double.parseDouble(prop);
            } catch (NumberFormatException ex) {
                if(LOG.isLoggable(Level.WARNING))
                    LOG.log(Level.WARNING, "bad value, {0}={1}", new String[]{name, prop});
            }
        }
        return ret;
    }

    /**
     * system.propertyFiles is a colon-separated list, so "a.properties::b.properties" loads two
     * files and skips the blank middle entry. Each key overwrites any existing system property,
     * including one given on the command line, and a later file wins over an earlier one for the
     * same key.
     */
    private static void loadPropertyFiles(Logger LOG) {
        String propertyFiles = getSystemProperty("system.propertyFiles");
        if(propertyFiles != null) {
            String[] files = propertyFiles.split(":");
            for(String file : files) {
                file = file.trim();
                if(file.isEmpty()) continue;

                // Reads through a UTF-8 reader rather than the ISO-8859-1 that Properties uses for
                // raw byte streams.
                try(InputStream in = Files.newInputStream(Path.of(file)); InputStreamReader r = new InputStreamReader(in, "UTF-8")) {
                    Properties properties = new Properties();
                    properties.load(r);

                    for(Map.Entry<Object,Object> entry : properties.entrySet()) {
                        System.setProperty(entry.getKey().toString(), entry.getValue().toString());
                    }
                } catch(IOException|IllegalArgumentException e) {
                    if(LOG.isLoggable(Level.WARNING)) {
                        LOG.log(Level.WARNING, "Cannot load property file {0}: {1}", new Object[] { file, e.getMessage() });
                    }
                }
            }
        }
    }

    /**
     * When hidden status cannot be read, the path counts as visible, so that app directory is
     * still considered.
     */
    public static boolean isVisiblePath(Path path) {
        try {
            return !Files.isHidden(path);
        } catch(IOException e) {
            return true;
        }
    }

    /**
     * sFlow-RT application main method.
     * 
     * @param args command line arguments.
     * @throws Exception if there is an error starting the application.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Set before the first logger is requested, because logging reads this setting when it
        // first initialises; the logger below is obtained before the property files are read, so
        // those files cannot change it.
        System.setProperty("java.util.logging.config.file", "resources/config/logging.properties");

        // keep Netty from using sun.misc.Unsafe
        System.setProperty("io.netty.noUnsafe", "true");

        Logger LOG = Logger.getLogger("com.pelnotec.rt");

        // allow system properties to be loaded from files
        loadPropertyFiles(LOG);

        // Use English as default language and US region
        System.setProperty("user.language", "en");
        // Language and region are set after the property files are loaded, so any values a file
        // gives for these two keys are overwritten.
        System.setProperty("user.region", "US");

        // cache resolved host names for a minute
        Security.setProperty("networkaddress.cache.ttl", "60");

        // cache unknown hosts for 10 seconds
        Security.setProperty("networkaddress.cache.negative.ttl", "10");

        // Two daemon threads run every periodic task below, so a long-running task can delay the
        // others; daemon threads do not keep the JVM alive.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(
                2, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable task) {
                Thread t = new Thread(task, "ShedulerPool-" + counter.getAndIncrement());
                t.setDaemon(true);
                // Exceptions thrown by scheduled tasks are captured in their futures rather than
                // reaching this handler, and a periodic task that throws is not run again.
                t.setUncaughtExceptionHandler((Thread thread, Throwable e) -> {
                    if(LOG.isLoggable(Level.WARNING))
                        LOG.log(Level.WARNING, "{0} died, {1}", new Object[]{thread.getName(), e.toString()});
                });
                return t;
            }
        });

        if(LOG.isLoggable(Level.INFO))
            LOG.log(Level.INFO, "Starting sFlow-RT {0}", getVersion());

        // Any value other than "yes" (case-insensitive) turns off both the startup fetch and the
        // daily check.
        boolean checkVersion = "yes".equalsIgnoreCase(getSystemProperty("http.checkversion", "yes"));
        if(checkVersion) {
            String version = getVersion();
            // This fetch runs synchronously on the main thread, so startup waits for it; a null
            // result means no version was obtained.
            String latest = HttpFetcher.fetchVersion(VERSION_CHECK_URL, LOG);
            if(latest != null) {
                setLatestVersion(latest);
                if(LOG.isLoggable(Level.INFO)) {
                    if(version.equals(latest)) {
                        LOG.log(Level.INFO, "Version check, running latest", version);
                    } else {
                        LOG.log(Level.INFO, "Version check, {0} available", latest);
                    }
                }
            } else {
                if(LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, "Version check, see {0} for latest", VERSION_CHECK_URL);
                }
            }

            // Logs only when the fetched version differs from the stored one, so repeated
            // identical results stay quiet.
            Runnable check = () -> {
                String fetched = HttpFetcher.fetchVersion(VERSION_CHECK_URL, LOG);
                if(fetched != null && !fetched.equals(getLatestVersion())) {
                    setLatestVersion(fetched);
                    LOG.log(Level.INFO, "Version check, {0} available", fetched);
                }
            };
            // The first run comes one day after startup, because the synchronous fetch above
            // already covered startup.
            scheduler.scheduleAtFixedRate(check, 1, 1, TimeUnit.DAYS);
        }

        scheduler.scheduleAtFixedRate(new LicenseChecker(), 5, 5, TimeUnit.MINUTES);

        scheduler.scheduleAtFixedRate(() -> SflowCounterDecoder.refreshAgentMappings(),
                10000L, 10000L, TimeUnit.MILLISECONDS);

        // The sweeps use a fixed delay, so each run is timed from the end of the previous one and
        // a slow sweep never overlaps itself. All three take the decoder's clock as the current
        // time.
        scheduler.scheduleWithFixedDelay(
                () -> FlowKeyStore.expire(SflowCounterDecoder.nowMillis()),
                SflowCounterDecoder.SWEEP_INTERVAL_MS, SflowCounterDecoder.SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(
                () -> HostLocator.expire(SflowCounterDecoder.nowMillis()),
                SflowCounterDecoder.SWEEP_INTERVAL_MS, SflowCounterDecoder.SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(
                () -> SflowCounterDecoder.removeStaleAgents(SflowCounterDecoder.nowMillis()),
                SflowCounterDecoder.SWEEP_INTERVAL_MS, SflowCounterDecoder.SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);

        String pcapFile = getSystemProperty("sflow.file");
        // sflow.start defaults to "yes" unless sflow.file is set. If only sflow.file=trace.pcap is
        // given, the default becomes "no", no socket is opened and the file is replayed; adding
        // sflow.start=yes opens the socket as well.
        boolean sflowEnable = "yes".equalsIgnoreCase(getSystemProperty("sflow.start", (pcapFile == null ? "yes" : "no")));
        String sflowHost = getSystemProperty("sflow.hostname");
        int sflowPort = getIntProperty("sflow.port", DEFAULT_SFLOW_PORT, LOG);

        String httpHost = getSystemProperty("http.hostname");
        // Writes the static field so getHttpPort reports the configured port; an invalid value
        // keeps 8008.
        httpPort = getIntProperty("http.port", DEFAULT_HTTP_PORT, LOG);

        PacketDecoder.logSettings();

        KeyFunction.init();

        if(SnmpIfNameCache.isSnmpEnabled()) LOG.log(Level.INFO, "SNMP enabled");

        // BGP and OpenFlow start only when their property is "yes"; bgpEnable is also passed to
        // the HTTP server.
        boolean bgpEnable = "yes".equalsIgnoreCase(getSystemProperty("bgp.start", "no"));
        if(bgpEnable) BgpServer.start();

        boolean openflowEnable = "yes".equalsIgnoreCase(getSystemProperty("openflow.start", "no"));
        boolean openflowPacketIn = "yes".equalsIgnoreCase(getSystemProperty("openflow.packetin", "no"));
        // OpenFlow listens on openflow.port, which defaults to 6653.
        if(openflowEnable) new ControllerContext(openflowPacketIn, true, true, 15000, 5000).start(null, getIntProperty("openflow.port", 6653, LOG));

        List<String> appDirs = null;
        if("yes".equalsIgnoreCase(getSystemProperty("apps.enable","yes"))) {
            // apps.discover=no switches from opt-out to opt-in. With apps foo and bar, both load
            // by default unless app.foo.enable=no is set; with apps.discover=no, only an app whose
            // enable property is "yes" loads. appDirs stays null when apps are disabled or the app
            // directory is missing.
            boolean opt_in = "no".equalsIgnoreCase(getSystemProperty("apps.discover","yes"));
            Path appsPath = Path.of(APPS_DIR);
            if(Files.isDirectory(appsPath)) {
                // Plain files and hidden entries are skipped; the directory listing has no defined
                // order, so the order of appDirs is not defined either.
                appDirs = Files.list(appsPath)
                        .filter(path -> Files.isDirectory(path) && isVisiblePath(path))
                        .map(path -> path.getFileName().toString())
                        .filter(app -> opt_in ? "yes".equalsIgnoreCase(getSystemProperty("app."+app+".enable","no")) : !"no".equalsIgnoreCase(getSystemProperty("app."+app+".enable","yes")))
                        .collect(Collectors.toList());
            }
        }

        // The sFlow socket opens before the PCAP reader and the HTTP server; a failure logs the
        // host, if one was given, and the port, then exits with status 1.
        if(sflowEnable) {
            try {
                startSflowCollector(sflowHost, sflowPort);
                if(LOG.isLoggable(Level.INFO))
                    LOG.log(Level.INFO, "Listening, sFlow port {0,number,#}", sflowPort);
            } catch (Exception e) {
                if(LOG.isLoggable(Level.SEVERE)) {
                    if(sflowHost != null)
                        LOG.log(Level.SEVERE, "Cannot open sFlow host \"{0}\" port {1,number,#}",
                                new Object[] {sflowHost, sflowPort});
                    else
                        LOG.log(Level.SEVERE, "Cannot open sFlow port {0,number,#}", sflowPort);
                }
                System.exit(1);
            }
        }

        if(pcapFile != null) {
            // An unreadable file also exits with status 1, so the service never runs with neither
            // a socket nor a readable file when sflow.file is named.
            if(Files.isReadable(Path.of(pcapFile))) {
                startPcapReader(pcapFile, sflowPort);
                if(LOG.isLoggable(Level.INFO))
                    LOG.log(Level.INFO, "Reading PCAP file {0}, sFlow port {1,number,#}", new Object[] {pcapFile, sflowPort});
            } else {
                if(LOG.isLoggable(Level.SEVERE))
                    LOG.log(Level.SEVERE, "cannot open PCAP file {0}", pcapFile);
                System.exit(1);
            }
        }

        try {
            // Receives the app list along with the BGP flag; if it fails to start, the process
            // exits with status 1 before any script runs.
            RestServer.start(httpHost, httpPort, bgpEnable, appDirs);
            if(LOG.isLoggable(Level.INFO))
                LOG.log(Level.INFO, "Listening, HTTP port {0,number,#}", httpPort);
        } catch (Exception e) {
            if(LOG.isLoggable(Level.SEVERE))
                LOG.log(Level.SEVERE, "HTTP: {0}", e.getMessage());
            System.exit(1);
        }

        // Scripts start only after the HTTP server is up. Entries are split on commas but not
        // trimmed, so "a.js, b.js" passes " b.js" with its leading space.
        String scriptFile = getSystemProperty(SCRIPT_FILE_PROPERTY);
        if(scriptFile != null) {
            String scripts[] = scriptFile.split(",");
            for(String script : scripts) JSScript.run(script, null);
        }

        // Each property named script.file.<suffix> runs one script; property names come from a
        // set, so these scripts run in no defined order.
        for(String prop : System.getProperties().stringPropertyNames()) {
            if(prop.startsWith(SCRIPT_FILE_PROPERTY+".")) {
                JSScript.run(getSystemProperty(prop), null);
            }
        }

        // Each app's list is registered before its scripts directory is checked, so an app without
        // scripts still appears in getAppInfo and counts as ready.
        if(appDirs != null) {
            for(String appdir : appDirs) {
                List<String> scripts = new ArrayList<String>();
                appScripts.put(appdir, scripts);
                Path dir = Path.of(APPS_DIR, appdir, SCRIPTS_DIR);
                if(!Files.isDirectory(dir)) continue;
                // Only non-directory entries ending in lowercase ".js" run, each with the app name
                // passed along. Only non-null results are recorded, and those names are what
                // isAppReady later checks.
                Files.list(dir)
                    .filter(path -> !Files.isDirectory(path))
                    .filter(path -> path.toString().endsWith(".js"))
                    .forEach(path -> {
                        String script = JSScript.run(path.toString(), appdir);
                        if(script != null) scripts.add(script);
                    });
            }
        }
    }
}
