package com.pelnotec.rt;

import com.pelnotec.rt.bgp.Bgp;
import com.pelnotec.rt.http.HttpSettings;
import com.pelnotec.rt.keyfunction.OuiLookup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jgrapht.GraphPath;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * Implements scripting API.
 * 
 */
@SuppressWarnings("serial")
public class JSScript extends ScriptableObject {
    private final static Logger LOGGER = Logger.getLogger("com.pelnotec.rt.script");

    /**
     * Maximum number of events queued for processing by each event handler.
     * 
     */
    private final static int MAX_EVENTS = Main.getIntProperty("script.maxeventqueue", 1000, LOGGER);

    /**
     * Maximum number of flows queued for processing by each flow handler.
     * 
     */
    private final static int MAX_FLOWS = Main.getIntProperty("script.maxflowqueue", 1000, LOGGER);

    /**
     * Maximum number of requests queued for processing by each http handler.
     * 
     */
    private final static int MAX_REQUESTS = Main.getIntProperty("script.maxrequestqueue", 100, LOGGER);

    /**
     * Root of the per-script store directories, from property script.store. The default "store" is
     * relative to the working directory.
     */
    private final static String STORE_DIR = Main.getPropertyOrDefault("script.store", "store");

    /**
     * String used to separate prefix and file name in keys.
     * 
     */
    public static final String PREFIX_SEP = "~";

    /**
     * Milliseconds per second, used to convert the interval handler period
     * into milliseconds.
     */
    final static long TICKMS = 1000;

    // default interval for intervalHandler events (in seconds)
    final static int DEFAULT_INTERVAL = 5;

    public static String scriptKey(String file, String prefix) {
        // Key for a script in the running map and in the store directory name. Prefix "lab" and
        // file "app.js" give "lab~app.js"; without a prefix the key is the bare file name.
        return prefix != null ? prefix + PREFIX_SEP + file : file;
    }

    /**
     * Values shared in memory between all scripts, stored as JSON strings.
     */
    static final Map<String, String> SHARED = new ConcurrentHashMap<String, String>();

    /**
     * Create cached thread pool of daemon threads for running blocking
     * operations on behalf of scripts.
     * 
     * @return worker thread pool
     */
    public static ExecutorService createWorkerPool() {
        // A cached pool creates threads on demand and reuses idle ones, with no upper bound on how
        // many blocking tasks run at once.
        return Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r, "js-worker-" + threadCount.getAndIncrement());
                // Daemon workers do not keep the JVM alive at shutdown.
                th.setDaemon(true);
                th.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
                    if (LOGGER.isLoggable(Level.WARNING))
                        LOGGER.log(Level.WARNING, "{0} died, {1}",
                                new Object[]{t.getName(), e.toString()});
                });
                return th;
            }
        });
    }

    /**
     * One pool is shared by every script.
     */
    private final static ExecutorService WORKERS = createWorkerPool();

    interface Task {
        void invoke();
    }

    /**
     * Callback for responding to actions that execute in a worker pool thread
     * once response is available.
     * 
     */
    public static class PendingResponse {
        private final JSScript owner;
        private final Context context;
        private final Scriptable scope;
        private final Function onSuccess;
        private final Function onError;
        /**
         * True when a single respond() ends the pending request; false when the owner calls
         * complete() itself.
         */
        private final boolean decrementOnRespond;

        PendingResponse(JSScript owner, Context context, Scriptable scope, Function onSuccess,
                Function onError, boolean decrementOnRespond) {
            this.owner = owner;
            this.context = context;
            this.scope = scope;
            this.onSuccess = onSuccess;
            this.onError = onError;
            this.decrementOnRespond = decrementOnRespond;
            // The count is raised at creation, on the script thread, before any worker has
            // started. hasHandlers() therefore stays true from the moment a request is made, and
            // the script cannot exit while the reply is outstanding.
            owner.asyncOutstanding.getAndIncrement();
        }

        PendingResponse(JSScript owner, Context context, Scriptable scope, Function onSuccess,
                Function onError) {
            this(owner, context, scope, onSuccess, onError, true);
        }

        /**
         * A deferred call to onSuccess or onError, placed on the owning script's response queue
         * and run on the script thread.
         */
        class Invocation implements Task {
            private final boolean success;
            private final Object[] args;

            Invocation(boolean success, Object... args) {
                this.success = success;
                this.args = args;
            }

            @Override
            public void invoke() {
                // Conversion to JavaScript values happens here, on the script thread, rather than
                // on the worker that produced the result.
                Object[] wrappedArgs = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    wrappedArgs[i] = wrapValue(context, scope, args[i]);
                // If no callback was given for this outcome, the result is dropped without notice.
                if (success && onSuccess != null) {
                    onSuccess.call(context, scope, scope, wrappedArgs);
                } else if (!success && onError != null) {
                    onError.call(context, scope, scope, wrappedArgs);
                }
            }
        }

        public void complete() {
            owner.asyncOutstanding.decrementAndGet();
        }

        public void respond(boolean success, Object... args) {
            // The callback is queued before the count is released. submit() sets
            // hasPendingResponses first, so the script loop never sees both the count at zero and
            // the response queue empty while a reply is in flight.
            owner.proc.submit(new Invocation(success, args));
            // With decrementOnRespond false, as bgpAddNeighbor uses, respond may be called any
            // number of times. The count is released only by an explicit complete(), and until
            // then the script keeps running.
            if (decrementOnRespond)
                complete();
        }
    }

    /**
     * Worker thread task which sends an HTTP request and responds with the
     * result.
     * 
     */
    static class HttpRequestTask implements Runnable {
        private final PendingResponse responder;
        private final UrlRequest request;

        HttpRequestTask(PendingResponse responder, UrlRequest request) {
            this.responder = responder;
            this.request = request;
        }

        @Override
        public void run() {
            Map<String, Object> info = request.send();
            // A response map holding "error" counts as failure. The error callback then receives
            // only the error value, while the success callback receives the whole response map.
            boolean success = !info.containsKey("error");
            responder.respond(success, success ? info : info.get("error"));
        }
    }

    static void submitHttpRequest(PendingResponse responder, UrlRequest request) {
        // Requests that can run asynchronously are given the responder directly and use no worker
        // thread. All others block a pool thread inside send().
        if (request.isAsync())
            request.sendAsync(responder);
        else
            WORKERS.execute(new HttpRequestTask(responder, request));
    }

    /**
     * Worker thread task which invokes getProcessResult to wait for process
     * completion on a separate thread.
     * 
     */
    static class ProcessTask implements Runnable {
        private final PendingResponse responder;
        private final Process process;

        ProcessTask(PendingResponse responder, Process process) {
            this.responder = responder;
            this.process = process;
        }

        @Override
        public void run() {
            Map<String, Object> results = getProcessResult(process);
            // Exit status 0 passes only the stdout lines to the success callback. Any other status
            // passes the whole result map, with status, stdout and stderr, to the error callback.
            boolean success = ((Integer) results.get("status")) == 0;
            responder.respond(success, success ? results.get("stdout") : results);
        }
    }

    static void submitRunCmdRequest(PendingResponse responder, Process p) {
        WORKERS.execute(new ProcessTask(responder, p));
    }

    /**
     * Convert Java object into JavaScript equivalent.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param value Java object
     * @return JavaScript object
     */
    public static Object wrapValue(Context cx, Scriptable scope, Object value) {
        Object o = null;
        if (value != null) {
            // Conversion is recursive. Collections and Object[] become JavaScript arrays in
            // iteration order, maps become plain objects keyed by the string form of each key,
            // enums become their constant name, and everything else, including primitive arrays
            // such as double[], goes through Context.javaToJS. A null value stays null rather than
            // undefined.
            if (value instanceof Collection) {
                Collection<?> c = (Collection<?>) value;
                Scriptable a = cx.newArray(scope, c.size());
                int index = 0;
                for (Object childValue : c)
                    a.put(index++, a, wrapValue(cx, scope, childValue));
                o = a;
            } else if (value instanceof Object[]) {
                Object[] array = (Object[]) value;
                Scriptable a = cx.newArray(scope, array.length);
                for (int i = 0; i < array.length; i++)
                    a.put(i, a, wrapValue(cx, scope, array[i]));
                o = a;
            } else if (value instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) value;
                Scriptable a = cx.newObject(scope);
                for (Map.Entry<?, ?> e : m.entrySet())
                    a.put(Context.toString(e.getKey()), a, wrapValue(cx, scope, e.getValue()));
                o = a;
            } else if (value instanceof Enum) {
                Enum<?> e = (Enum<?>) value;
                o = e.name();
            } else {
                o = Context.javaToJS(value, scope);
            }
        }
        return o;
    }

    /**
     * Adaptive baseline for outlier detection.
     * 
     * <ul>
     * <li>
     * <p>
     * A window is used to define a tunable time horizon for the baseline.
     * <li>
     * <p>
     * Warm up is used to gather initial signal statistic estimates.
     * <li>
     * <p>
     * Statistics are updated with exponential weighting - using the window
     * width as a guide in the choice of the decay time constant.
     * </ul>
     */
    static class Baseline {
        /**
         * These strings are what update() returns and what baselineCheck hands back to scripts.
         */
        final static String LEARNING = "learning";
        final static String NORMAL = "normal";
        final static String HIGH = "high";
        final static String LOW = "low";
        final int window;
        final double sensitivity;
        final int repeat;
        final double alpha;
        double mean;
        double variance;
        double sdev;
        double min;
        double max;
        boolean learning;
        /**
         * Samples left in warm-up; 0 once warm-up is over. baselineStatistics reports only when
         * this is 0 and learning is false.
         */
        int warmupCount;
        int outlierCount;

        Baseline(int window, double sensitivity, int repeat) {
            this.window = window;
            this.sensitivity = sensitivity;
            this.repeat = repeat;
            // alpha is the weight of each new sample. A window of 120 gives 1/120 ≈ 0.0083, so the
            // mean takes on the order of the window length to follow a change in level.
            this.alpha = 1.0 / window;
            mean = 0;
            variance = 0;
            sdev = 0;
            min = 0;
            max = 0;
            learning = true;
            warmupCount = 0;
            outlierCount = 0;
        }

        void reset() {
            // This only flags the baseline. The next update() reseeds the mean, zeroes the
            // variance and outlier count, and restarts warm-up. Until then baselineStatistics
            // returns null.
            learning = true;
        }

        String update(double value) {
            if (learning) {
                // The first sample after creation or reset seeds the mean and starts a warm-up of
                // window samples. With window 120, this call and the next 119 return "learning",
                // and the 121st sample is the first one tested.
                warmupCount = window;
                learning = false;
                // initialize time series statistics
                mean = value;
                variance = 0;
                // reset outlier count
                outlierCount = 0;
                return LEARNING;
            }
            // update moving average
            double diff = value - mean;
            // The sample is folded into the mean and variance before it is tested, including when
            // it turns out to be an outlier. A sustained shift therefore gradually becomes the new
            // normal.
            double incr = alpha * diff;
            mean = mean + incr;
            // Exponentially weighted variance. With window 10 (alpha 0.1), mean 100, variance 0
            // and value 110: diff is 10 and incr is 1, so the mean becomes 101 and the variance
            // 0.9 × (0 + 10 × 1) = 9.
            variance = (1.0 - alpha) * (variance + diff * incr);
            // in warm-up mode?
            if (warmupCount != 0 && --warmupCount > 0) {
                // Reached for the samples that follow seeding while warm-up lasts. The && keeps
                // warmupCount from going below zero, so once it hits 0 every later sample falls
                // through to the test.
                return LEARNING;
            }
            // warm-up complete, check for outlier
            sdev = Math.sqrt(variance);
            double diffLimit = sdev * sensitivity;
            min = mean - diffLimit;
            max = mean + diffLimit;
            // outlierCount counts consecutive samples outside the limits, high and low together,
            // and one sample inside resets it. With repeat 3, the first two outliers still return
            // "normal". The third and every later one return "low" or "high" until a sample falls
            // back inside.
            if (value < min || value > max) {
                outlierCount++;
                if (outlierCount >= repeat) {
                    if (value < min) {
                        return LOW;
                    }
                    if (value > max) {
                        return HIGH;
                    }
                }
            } else {
                outlierCount = 0;
            }
            return NORMAL;
        }
    }

    // JSON.parse reviver that keeps each value unchanged
    static final Callable NULL_CALLABLE = (cx, scope, thisObj, args) -> args[1];

    final String fileKey;
    final String file;
    final ScriptThread proc;
    Set<String> loaded;

    /**
     * Single event handler, passed threshold events. The properties of each
     * event are as follows:
     * <ul>
     * <li>agent - Agent address.
     * <li>dataSource - Data source within the agent.
     * <li>metric - Metric name.
     * <li>threshold - Threshold value.
     * <li>value - Current value.
     * <li>timestamp - Timestamp for event detection.
     * <li>thresholdID - Threshold ID.
     * <li>eventID - Event ID.
     * <li>flowKey - Flow key that identifies the flow (if any).
     * <li>values - Array of values (if any).
     * </ul>
     */
    Function eventHandler;

    /** eventHandler filter */
    Set<String> eventHandlerNames;

    /**
     * Single flow handler, passed flow records that match defined flow
     * definitions. The properties of each flow instance are as follows:
     * <ul>
     * <li>name - Flow definition name.
     * <li>agent - Agent address.
     * <li>dataSource - Data source within the agent.
     * <li>value - Current flow value.
     * <li>start - Timestamp for the start of the flow.
     * <li>end - Timestamp for the end of the flow.
     * <li>flowID - Flow identifier.
     * <li>flowKeys - Flow keys that identify the flow.
     * <li>values - Array of flow values (if any).
     * </ul>
     */
    Function flowHandler;

    /** flowHandler filter */
    Set<String> flowHandlerNames;

    /**
     * Single http handler, invoked for requests to the script.
     */
    Function httpHandler;

    /**
     * Single interval handler, periodically invoked by the scripting interface,
     * takes single timestamp argument indicating when interval ended.
     */
    Function intervalHandler;

    /**
     * Interval between each intervalHandler event in seconds (default 5
     * seconds).
     */
    int interval;

    private int lastTimeoutId;
    private final HashMap<Integer, Timer> timers;
    private final PriorityQueue<Timer> timerQueue;

    final AtomicInteger asyncOutstanding;

    Path storeDir;
    /**
     * Keys of this script's store. A null value means the key exists on disk but its JSON is not
     * cached; a non-null value is the cached JSON string. The whole map is null when the store
     * directory is unavailable.
     */
    Map<String, String> store;

    Map<String, Baseline> baseline;

    JSScript(String fileKey, String file, ScriptThread proc) {
        this.fileKey = fileKey;
        this.file = file;
        this.proc = proc;

        // Each script gets its own directory named by its file key. With the default script.store,
        // file "app.js" and prefix "lab" use "store/lab~app.js".
        storeDir = Path.of(STORE_DIR, fileKey);
        if (!Files.exists(storeDir)) {
            try {
                Files.createDirectories(storeDir);
            } catch (IOException ex) {
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "cannot create directory {0}", storeDir.toString());
                // Without a directory, storeDir stays null, store is set to null below, and every
                // store function reports "cannot access store directory".
                storeDir = null;
            }
        }

        lastTimeoutId = 0;
        timers = new HashMap<>();
        timerQueue = new PriorityQueue<>();
        asyncOutstanding = new AtomicInteger();

        loaded = new HashSet<>();
        // The script's own file counts as loaded, so include() skips it with a warning.
        loaded.add(file);
        eventHandler = null;
        eventHandlerNames = null;
        flowHandler = null;
        flowHandlerNames = null;
        intervalHandler = null;
        interval = DEFAULT_INTERVAL;

        if (storeDir != null) {
            store = new HashMap<>();
            try {
                // Keys already on disk are registered uncached; each value is read from its file
                // on the first storeGet.
                for (String key : storeKeys(storeDir))
                    store.put(key, null);
            } catch (IOException ex) {
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "cannot list directory {0}", storeDir.toString());
            }
        } else {
            store = null;
        }
    }

    /**
     * Check if any of the handlers are installed.
     * 
     * @return true if any handler is active
     */
    boolean hasHandlers() {
        // This decides whether the script thread keeps running: pending timers and outstanding
        // asynchronous requests count the same as handlers.
        return eventHandler != null || flowHandler != null || httpHandler != null
                || intervalHandler != null || !timerQueue.isEmpty() || asyncOutstanding.get() > 0;
    }

    @Override
    public String getClassName() {
        return "global";
    }

    static boolean ok(Object o) {
        // Absent values arrive from Rhino as Java null (JavaScript null), Scriptable.NOT_FOUND (a
        // missing property) or Undefined. All three count as absent, so every getter below falls
        // back to its default.
        return o != null && o != Scriptable.NOT_FOUND && o != Context.getUndefinedValue();
    }

    static Scriptable getScriptable(Object o) {
        Scriptable s = null;
        if (o instanceof Scriptable)
            s = (Scriptable) o;
        return s;
    }

    static Scriptable getScriptableValue(Object s, String f) {
        Scriptable m = null;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            m = getScriptable(scriptable.get(f, scriptable));
        }
        return m;
    }

    static NativeObject getNativeObject(Object o) {
        NativeObject n = null;
        if (o instanceof NativeObject)
            n = (NativeObject) o;
        return n;
    }

    static Function getFunction(Object o) {
        Function fun = null;
        if (o instanceof Function)
            fun = (Function) o;
        return fun;
    }

    static Function getFunctionValue(Object s, String f) {
        Function fun = null;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            fun = getFunction(scriptable.get(f, scriptable));
        }
        return fun;
    }

    static String getString(Object o, String def) {
        return ok(o) ? Context.toString(o) : def;
    }

    static String getString(Object o) {
        return getString(o, null);
    }

    static String getStringValue(Object s, String f, String def) {
        String str = def;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            str = getString(scriptable.get(f, scriptable), def);
        }
        return str;
    }

    static String getStringValue(Object s, String f) {
        return getStringValue(s, f, null);
    }

    static String[] getStringArray(Context cx, Object o) {
        String[] a = null;
        if (o instanceof Scriptable) {
            Scriptable array = (Scriptable) o;
            // getElements reads indices 0 to length-1 of an array-like object. Each element is
            // converted with JavaScript string rules, so an undefined element becomes "undefined".
            // A non-object gives null, not an empty array.
            Object[] ids = cx.getElements(array);
            a = new String[ids.length];
            for (int i = 0; i < ids.length; i++)
                a[i] = Context.toString(ids[i]);
        }
        return a;
    }

    static boolean getBoolean(Object o, boolean def) {
        return ok(o) ? Context.toBoolean(o) : def;
    }

    static boolean getBoolean(Object o) {
        return getBoolean(o, false);
    }

    static boolean getBooleanValue(Object s, String f, boolean def) {
        boolean b = def;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            b = getBoolean(scriptable.get(f, scriptable), def);
        }
        return b;
    }

    static double getDouble(Object o, double def) {
        if (!ok(o))
            return def;
        double d = Context.toNumber(o);
        // NaN, including from strings that are not numbers, counts as absent and returns def.
        return !Double.isNaN(d) ? d : def;
    }

    static double getDoubleValue(Object s, String f, double def) {
        double d = def;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            d = getDouble(scriptable.get(f, scriptable), def);
        }
        return d;
    }

    static int getInt(Object o, int def) {
        if (!ok(o))
            return def;
        double d = Context.toNumber(o);
        // Non-numeric input converts to NaN and yields def. The cast truncates toward zero and
        // saturates: 2.9 gives 2, -2.9 gives -2, and 1e12 gives Integer.MAX_VALUE.
        return !Double.isNaN(d) ? (int) d : def;
    }

    static int getIntValue(Object s, String f, int def) {
        int i = def;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            i = getInt(scriptable.get(f, scriptable), def);
        }
        return i;
    }

    static long getLong(Object o, long def) {
        if (!ok(o))
            return def;
        double d = Context.toNumber(o);
        // Same rules as getInt, with long saturation: 1e30 gives Long.MAX_VALUE.
        return !Double.isNaN(d) ? (long) d : def;
    }

    static long getLongValue(Object s, String f, long def) {
        long i = def;
        if (s instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) s;
            i = getLong(scriptable.get(f, scriptable), def);
        }
        return i;
    }

    /**
     * Retrieve system property.
     * 
     * @param property system property name
     * @return system property value
     */
    public static String getSystemProperty(String property) {
        return Main.getProperty(property);
    }

    /**
     * Retrieve set of system property names.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj the function definition object
     * @return list of system property names
     */
    public static Object getSystemPropertyNames(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        // Only the property names are returned; values are read one at a time with
        // getSystemProperty.
        return wrapValue(cx, scope, System.getProperties().stringPropertyNames());
    }

    /**
     * Retrieve environment variable value.
     * 
     * @param var name of variable to retrieve
     * @return trimmed environment variable value, null if not defined
     */
    public static String getenv(String var) {
        String val = System.getenv(var);
        // Surrounding whitespace is dropped, and an undefined variable gives null.
        return val != null ? val.trim() : null;
    }

    /**
     * Encode string in base64.
     * 
     * @param str String to encode
     * @param mime true if mime style encoding should be used
     * @return base64 encoding of string
     */
    public static String base64Encode(String str, boolean mime) {
        // The MIME encoder breaks output into lines of 76 characters separated by CRLF.
        return (mime ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(str.getBytes());
    }

    /**
     * Decode string from base64 encoded representation.
     * 
     * @param encoded Encoded string
     * @return Decoded string
     */
    public static String base64Decode(String encoded) {
        // Decoded bytes are read as UTF-8. Input that is not valid base64 throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(encoded), Charset.forName("UTF-8"));
    }

    /**
     * Write value to a file in the store directory. The value is first written
     * to a temporary ".bld" file and then moved into place.
     * 
     * @param path store directory
     * @param key key for new/existing value
     * @param value value to store
     */
    static void storeSet(Path path, String key, String value) throws IOException {
        // The value is written to key.bld first and then moved over the final name, so the final
        // file is replaced only after the whole value has been written.
        Path b = path.resolve(key + ".bld");
        Files.writeString(b, value, Charset.forName("UTF-8"));
        try {
            Files.move(b, path.resolve(key), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing. After a
            // failed move it removes the partial temporary file, and the exception still
            // propagates.
            Files.deleteIfExists(b);
        }
    }

    static String storeGet(Path path, String key) throws IOException {
        Path p = path.resolve(key);
        if (!Files.isReadable(p))
            return null;
        return Files.readString(p, Charset.forName("UTF-8"));
    }

    static void storeDelete(Path path, String key) throws IOException {
        Files.deleteIfExists(path.resolve(key));
    }

    static List<String> storeKeys(Path path) throws IOException {
        return Files.list(path).filter((Path t) -> !Files.isDirectory(t))
                .map((Path t) -> t.getFileName().toString()).filter((name) -> !name.endsWith(".bld"))
                .collect(Collectors.toList());
    }

    public static void storeSet(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length < 2)
            return;
        String key = getString(args[0]);
        if (key == null)
            return;
        Scriptable value = getScriptable(args[1]);
        if (value == null)
            return;

        // Only objects and arrays get this far, because primitives return early without storing
        // anything. They are saved as JSON with an indent of 1.
        String json = Context.toString(NativeJSON.stringify(cx, scope, value, null, 1));
        if (json == null)
            return;

        if (global.storeDir == null || global.store == null) {
            Context.reportError("cannot access store directory");
            return;
        }

        try {
            storeSet(global.storeDir, key, json);
            // keep an in memory copy?
            boolean keep = args.length > 2 ? getBoolean(args[2]) : false;
            // keep decides whether the JSON is also cached in memory. Without it only the key is
            // kept, and storeGet rereads the file each time.
            global.store.put(key, keep ? json : null);
        } catch (IOException ioe) {
            Context.reportError("IO error " + ioe.getMessage());
        }
    }

    public static Object storeGet(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        // Missing arguments, keys not in the store and read errors all return undefined.
        Object value = Context.getUndefinedValue();
        if (args.length < 1)
            return value;

        String key = getString(args[0]);
        if (key == null)
            return value;

        if (global.storeDir == null || global.store == null) {
            Context.reportError("cannot access store directory");
            return value;
        }

        // check for key in memory store
        if (global.store.containsKey(key)) {
            // key found
            value = global.store.get(key);
            // Lookup goes by the in-memory key set, which was filled from the directory when the
            // script started. A null here means the key is known but its value lives only on disk.
            if (value == null) {
                // value not kept in memory, load it from store directory
                try {
                    String json = storeGet(global.storeDir, key);
                    if (json != null) {
                        // keep an in memory copy?
                        boolean keep = args.length > 1 ? getBoolean(args[1]) : false;
                        // A read with keep true caches the file's JSON for later gets; otherwise
                        // the key stays uncached.
                        global.store.put(key, keep ? json : null);

                        value = json;
                    } else {
                        Context.reportError("read failed");
                    }
                } catch (IOException ioe) {
                    Context.reportError("IO error " + ioe.getMessage());
                }
            }
        }

        // value stored as JSON string, parse before returning
        if (value instanceof String) {
            String json = (String) value;
            // The stored JSON is parsed afresh on each get. Callers never share one object, and
            // changing the returned object does not change the stored value.
            value = NativeJSON.parse(cx, scope, json, NULL_CALLABLE);
        }

        return value;
    }

    public static void storeDelete(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length < 1)
            return;

        String key = getString(args[0]);
        if (key == null)
            return;

        if (global.storeDir == null || global.store == null) {
            Context.reportError("cannot access store directory");
            return;
        }

        try {
            storeDelete(global.storeDir, key);
            // The key leaves memory only after the file delete succeeded. deleteIfExists also
            // succeeds when the file was already gone.
            global.store.remove(key);
        } catch (IOException ioe) {
            Context.reportError("IO error " + ioe.getMessage());
        }
    }

    /**
     * 
     * List store keys.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj the function definition object
     * @return array of store keys
     */
    public static Scriptable storeKeys(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (global.storeDir == null || global.store == null) {
            Context.reportError("cannot access store directory");
        }

        // Keys come from the in-memory map, in no defined order.
        Set<String> keys = global.store.keySet();
        Scriptable a = cx.newArray(scope, keys.size());
        int index = 0;
        for (String key : keys)
            a.put(index++, a, key);
        return a;
    }

    /**
     * 
     * Write value to shared store. Unlike storeSet, which stores values on
     * disk, shared values are held in memory shared between scripts.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments - key and value
     * @param funObj the function definition object
     */
    public static void sharedSet(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return;

        String key = getString(args[0]);
        if (key == null)
            return;

        Scriptable value = getScriptable(args[1]);
        if (value == null)
            return;

        String json = Context.toString(NativeJSON.stringify(cx, scope, value, null, 1));
        if (json == null)
            return;

        // Values are held as JSON text, so each script that reads one parses its own copy in its
        // own scope, and no JavaScript object is shared between script threads. A later set
        // replaces the value, and nothing is written to disk.
        SHARED.put(key, json);
    }

    /**
     * 
     * Retrieve shared value.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments - key
     * @param funObj the function definition object
     * @return value read from store
     */
    public static Object sharedGet(Context cx, Scriptable scope, Object[] args, Function funObj) {
        Object value = Context.getUndefinedValue();
        if (args.length < 1)
            return value;

        String key = getString(args[0]);
        if (key == null)
            return value;

        // check for key in memory store
        if (SHARED.containsKey(key)) {
            // key found
            String json = SHARED.get(key);
            if (json != null) {
                // Each get parses the JSON again, so the returned object is independent of the
                // stored text and of other scripts' copies.
                value = NativeJSON.parse(cx, scope, json, NULL_CALLABLE);
            }
        }

        return value;
    }

    /**
     * Delete shared value store entry
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments - key
     * @param funObj the function definition object
     */
    public static void sharedDelete(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 1)
            return;
        String key = getString(args[0]);
        if (key == null)
            return;
        SHARED.remove(key);
    }

    /**
     * List shared value store keys.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj the function definition object
     * @return array of shared keys
     */
    public static Scriptable sharedKeys(Context cx, Scriptable scope, Object[] args, Function funObj) {
        Set<String> keys = SHARED.keySet();
        Scriptable s = cx.newArray(scope, keys.size());
        int index = 0;
        for (String key : keys)
            s.put(index++, s, key);
        return s;
    }

    /**
     * Retrieve node name corresponding to an IP address.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IP address, optional domain and optional preserve case flag
     * @param funObj the function definition object
     * @return node name for the IP address
     */
    public static String nodeName(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 1)
            return null;

        String ipaddress = getString(args[0]);
        String domain = args.length > 1 ? getString(args[1]) : null;
        boolean preserveCase = args.length > 2 ? getBoolean(args[2]) : false;

        IpAddress ip = IpAddress.parse(ipaddress);
        if (ip == null)
            return null;

        return MetricStore.nodeName(ip, domain, preserveCase);
    }

    /**
     * Retrieve interface name corresponding to an IP address and ifIndex.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IP address, ifIndex and optional preserve case flag
     * @param funObj the function definition object
     * @return interface name for the IP address and ifIndex
     */
    public static String ifName(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return null;

        String ipaddress = getString(args[0]);
        IpAddress ip = IpAddress.parse(ipaddress);
        if (ip == null)
            return null;

        String ifindex = getString(args[1]);
        if (ifindex == null)
            return null;

        boolean preserveCase = args.length > 2 ? getBoolean(args[2]) : false;
        return MetricStore.ifName(ip, ifindex, preserveCase);
    }

    /**
     * Dynamically configure the network topology. The topology object has
     * "links" and "nodes" properties; a topology without nodes is rejected.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args topology object
     * @param funObj the function definition object
     * @return status, true indicates successful configuration
     */
    public static boolean setTopology(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length == 0)
            return false;
        NativeObject topology = getNativeObject(args[0]);
        if (topology == null)
            return false;

        Map<String, Map<String, Object>> links = null;
        // "links" is optional; only "nodes" is required below.
        if (topology.containsKey("links")) {
            NativeObject nl = getNativeObject(topology.get("links"));
            if (nl != null) {
                links = new HashMap<>();
                for (Map.Entry<?, ?> lme : nl.entrySet()) {
                    String name = getString(lme.getKey());
                    NativeObject nlink = getNativeObject(lme.getValue());
                    if (nlink == null)
                        continue;
                    Map<String, Object> link = new HashMap<>();
                    String node1 = getStringValue(nlink, "node1", null);
                    if (node1 != null)
                        link.put("node1", node1);
                    String port1 = getStringValue(nlink, "port1", null);
                    if (port1 != null)
                        link.put("port1", port1);
                    String node2 = getStringValue(nlink, "node2", null);
                    if (node2 != null)
                        link.put("node2", node2);
                    String port2 = getStringValue(nlink, "port2", null);
                    if (port2 != null)
                        link.put("port2", port2);

                    if (nlink.containsKey("tags")) {
                        NativeObject nt = getNativeObject(nlink.get("tags"));
                        if (nt != null) {
                            Map<String, String> tags = new HashMap<>();
                            for (Map.Entry<?, ?> ltme : nt.entrySet()) {
                                String key = getString(ltme.getKey());
                                String value = getString(ltme.getValue());
                                if (key == null || value == null)
                                    continue;
                                tags.put(key, value);
                            }
                            // An empty tag map is left out rather than stored empty. The same
                            // applies to node and port tags.
                            if (!tags.isEmpty())
                                link.put("tags", tags);
                        }
                    }

                    links.put(name, link);
                }
            }
        }

        Map<String, Map<String, Object>> nodes = null;
        if (topology.containsKey("nodes")) {
            NativeObject nn = getNativeObject(topology.get("nodes"));
            if (nn != null) {
                nodes = new HashMap<>();
                for (Map.Entry<?, ?> nme : nn.entrySet()) {
                    String name = getString(nme.getKey());
                    if (name == null)
                        continue;
                    NativeObject nnode = getNativeObject(nme.getValue());
                    if (nnode == null)
                        continue;
                    Map<String, Object> node = new HashMap<>();
                    String agent = getStringValue(nnode, "agent", null);
                    if (agent != null) {
                        node.put("agent", agent);
                    }
                    String dpid = getStringValue(nnode, "dpid", null);
                    if (dpid != null) {
                        node.put("dpid", dpid);
                    }

                    if (nnode.containsKey("tags")) {
                        NativeObject nt = getNativeObject(nnode.get("tags"));
                        if (nt != null) {
                            Map<String, String> tags = new HashMap<>();
                            for (Map.Entry<?, ?> ltme : nt.entrySet()) {
                                String key = getString(ltme.getKey());
                                String value = getString(ltme.getValue());
                                if (key == null || value == null)
                                    continue;
                                tags.put(key, value);
                            }
                            if (!tags.isEmpty())
                                node.put("tags", tags);
                        }
                    }

                    if (nnode.containsKey("ports")) {
                        NativeObject np = getNativeObject(nnode.get("ports"));
                        if (np != null) {
                            Map<String, Map<String, Object>> ports = new HashMap<>();
                            for (Map.Entry<?, ?> ple : np.entrySet()) {
                                String port = getString(ple.getKey());
                                if (port == null)
                                    continue;
                                NativeObject p = getNativeObject(ple.getValue());
                                if (p == null)
                                    continue;
                                Map<String, Object> pp = new HashMap<>();

                                String ifindex = getStringValue(p, "ifindex", null);
                                if (ifindex != null)
                                    pp.put("ifindex", ifindex);
                                String pdpid = getStringValue(p, "dpid", null);
                                if (pdpid != null)
                                    pp.put("dpid", pdpid);
                                String ofport = getStringValue(p, "ofport", null);
                                if (ofport != null)
                                    pp.put("ofport", ofport);

                                if (p.containsKey("tags")) {
                                    NativeObject pt = getNativeObject(p.get("tags"));
                                    if (pt != null) {
                                        Map<String, String> tags = new HashMap<>();
                                        for (Map.Entry<?, ?> ptme : pt.entrySet()) {
                                            String key = getString(ptme.getKey());
                                            String value = getString(ptme.getValue());
                                            if (key == null || value == null)
                                                continue;
                                            tags.put(key, value);
                                        }
                                        if (!tags.isEmpty())
                                            pp.put("tags", tags);
                                    }
                                }

                                ports.put(port, pp);
                            }
                            node.put("ports", ports);
                        }
                    }

                    nodes.put(name, node);
                }
            }
        } else {
            // A topology without a "nodes" property is rejected before anything is replaced.
            return false;
        }
        try {
            TenantIndex n = new TenantIndex(links, nodes);
            // setCurrent is reached only if the index was built without an exception. Otherwise
            // the previous topology stays in effect and false is returned.
            TenantIndex.setCurrent(n);
            return true;
        } catch (Exception ex) {
            if (LOGGER.isLoggable(Level.WARNING))
                LOGGER.log(Level.WARNING, "setTopology error {0}", ex.toString());
        }
        return false;
    }

    /**
     * Get topology object. The topology object consists of up to three
     * properties:
     * <ul>
     * <li>version - topology version
     * <li>nodes - map of node objects
     * <li>links - map of link objects
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj the function definition object
     * @return topology object, or null if no topology defined
     */
    public static Object getTopology(Context cx, Scriptable scope, Object[] args, Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null)
            return null;
        Map<String, Object> obj = new HashMap<>();
        obj.put("version", index.version());
        if (index.nodes() != null)
            obj.put("nodes", index.nodes());
        if (index.links() != null)
            obj.put("links", index.links());
        return wrapValue(cx, scope, obj);
    }

    private static Map<String, Set<String>> nodeTags(Context cx, Object o) {
        NativeObject tn = getNativeObject(o);
        if (tn != null) {
            Map<String, Set<String>> tags = new HashMap<>();
            for (Map.Entry<?, ?> kme : tn.entrySet()) {
                String key = getString(kme.getKey());
                if (key == null)
                    continue;
                String[] values = getStringArray(cx, kme.getValue());
                // Tags without values are left out. The result is an empty map when none remain,
                // and null when the argument is not an object.
                if (values == null || values.length <= 0)
                    continue;
                tags.put(key, new HashSet<>(Arrays.asList(values)));
            }
            return tags;
        }
        return null;
    }

    /**
     * Diameter of the topology.
     * 
     * Optional argument is map of tags, with a list of acceptable values for
     * each tag.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args optional tags map
     * @param funObj ignored
     * @return topology diameter, or 0 if topology not defined
     */
    public static double topologyDiameter(Context cx, Scriptable scope, Object[] args, Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null)
            return 0.0;
        Map<String, Set<String>> tags = args.length > 0 ? nodeTags(cx, args[0]) : null;
        return index.diameter(tags);
    }

    /**
     * Retrieve shortest path between two nodes. If the path is found, then it
     * is returned as an array of link objects, otherwise null is returned.
     * 
     * Optional third argument is map of tags, with a list of acceptable values
     * for each tag.
     * 
     * Each object in the returned array contains the following properties:
     * <ul>
     * <li>linkname - link name
     * <li>startnode - start node name
     * <li>startport - start port name
     * <li>endnode - end node name
     * <li>endport - end port name
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args start and end node parameters, optional tags map
     * @param funObj ignored
     * @return shortest path array or null if no path found
     */
    public static Scriptable topologyShortestPath(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 2)
            return null;

        String start = getString(args[0]);
        String end = getString(args[1]);
        if (start == null || end == null)
            return null;

        Map<String, Set<String>> tags = args.length > 2 ? nodeTags(cx, args[2]) : null;
        List<LinkEdge> links = index.shortestPath(tags, start, end);
        if (links == null)
            return null;

        Scriptable a = cx.newArray(scope, links.size());
        int index2 = 0;
        // start tracks the node reached so far, so each link is oriented in the direction of
        // travel. On a path from A, a link stored as node1 B, node2 A gives startnode A and
        // endnode B, with port2 as startport and port1 as endport.
        for (LinkEdge l : links) {
            Scriptable step = cx.newObject(scope);
            String linkname = l.toString();
            step.put("linkname", step, linkname);
            Map<String, Object> props = index.linksByName.get(linkname);
            // A link whose node1 is the current node is walked forward; any other link is walked
            // from node2 to node1.
            if (start.equals(props.get("node1"))) {
                step.put("startnode", step, props.get("node1"));
                start = (String) props.get("node2");
                step.put("endnode", step, start);
                if (props.containsKey("port1"))
                    step.put("startport", step, props.get("port1"));
                if (props.containsKey("port2"))
                    step.put("endport", step, props.get("port2"));
            } else {
                step.put("startnode", step, props.get("node2"));
                start = (String) props.get("node1");
                step.put("endnode", step, start);
                if (props.containsKey("port2"))
                    step.put("startport", step, props.get("port2"));
                if (props.containsKey("port1"))
                    step.put("endport", step, props.get("port1"));
            }
            a.put(index2++, a, step);
        }

        return a;
    }

    /**
     * Retrieve K shortest paths between two nodes. If the paths are found,
     * then an array of paths is returned, where each path is an array of link
     * objects. If no path is found, then null is returned.
     * 
     * Each link object in a path contain the following properties:
     * <ul>
     * <li>linkname - link name
     * <li>startnode - start node name
     * <li>startport - start port name
     * <li>endnode - end node name
     * <li>endport - end port name
     * </ul>
     * 
     * Optional fourth argument provides a maximum hop count and optional
     * fifth argument is map of tags (only used with a maximum hop count).
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args start, end and k parameters plus optional maximum hop count
     *        and tag map
     * @param funObj ignored
     * @return array of shortest path array or null if no path found
     */
    public static Scriptable topologyShortestPaths(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 3)
            return null;

        String start = getString(args[0]);
        String end = getString(args[1]);
        int k = getInt(args[2],0);
        // k must be at least 1, and undefined or NaN counts as 0.
        if (start == null || end == null || k <= 0)
            return null;

        List<GraphPath<String, LinkEdge>> paths;
        if (args.length > 3) {
            int maxHops = getInt(args[3],0);
            // Tags apply only with a positive hop limit. Without one, tags are ignored and every
            // link is considered.
            if (maxHops > 0) {
                Map<String, Set<String>> tags = args.length > 4 ? nodeTags(cx, args[4]) : null;
                paths = index.shortestPathsWithMaxHops(tags, start, end, k, maxHops);
            } else {
                paths = index.shortestPaths(null, start, end, k);
            }
        } else {
            paths = index.shortestPaths(null, start, end, k);
        }
        if (paths == null)
            return null;

        Scriptable aPaths = cx.newArray(scope, paths.size());
        int index3 = 0;
        for (GraphPath<String, LinkEdge> path : paths) {
            List<LinkEdge> links = path.getEdgeList();
            Scriptable aLinks = cx.newArray(scope, links.size());
            int index4 = 0;
            // Each path restarts the walk from its own start vertex, so orientation is worked out
            // per path.
            start = path.getStartVertex();
            for (LinkEdge l : links) {
                Scriptable step = cx.newObject(scope);
                String linkname = l.toString();
                step.put("linkname", step, linkname);
                Map<String, Object> props = index.linksByName.get(linkname);
                if (start.equals(props.get("node1"))) {
                    step.put("startnode", step, props.get("node1"));
                    start = (String) props.get("node2");
                    step.put("endnode", step, start);
                    if (props.containsKey("port1"))
                        step.put("startport", step, props.get("port1"));
                    if (props.containsKey("port2"))
                        step.put("endport", step, props.get("port2"));
                } else {
                    step.put("startnode", step, props.get("node2"));
                    start = (String) props.get("node1");
                    step.put("endnode", step, start);
                    if (props.containsKey("port2"))
                        step.put("startport", step, props.get("port2"));
                    if (props.containsKey("port1"))
                        step.put("endport", step, props.get("port1"));
                }
                aLinks.put(index4++, aLinks, step);
            }
            aPaths.put(index3++, aPaths, aLinks);
        }
        return aPaths;
    }

    /**
     * Calculates minimum spanning tree for the current topology. Returns null
     * if no topology defined, otherwise returns an array of link name strings.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args optional tags map
     * @param funObj ignored
     * @return array of link names defining minimum spanning tree or null if
     *         topology not defined
     */
    public static Scriptable topologyMinimumSpanningTree(Context cx, Scriptable scope,
            Object[] args, Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null)
            return null;
        Map<String, Set<String>> tags = args.length > 0 ? nodeTags(cx, args[0]) : null;
        Set<LinkEdge> links = index.minimumSpanningTree(tags);
        if (links == null)
            return null;

        Scriptable s = cx.newArray(scope, links.size());
        int index2 = 0;
        for (LinkEdge l : links)
            s.put(index2++, s, l.toString());
        return s;
    }

    /**
     * Retrieve topology version. Returns null if no topology defined.
     * 
     * @return topology version or null if topology not defined
     */
    public static Object topologyVersion() {
        TenantIndex index = TenantIndex.current();
        if (index == null)
            return null;
        return index.version();
    }

    /**
     * Returns topology tags.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     * @return topology tags object
     */
    public static Object topologyTags(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null)
            return null;
        return wrapValue(cx, scope, index.tags());
    }

    /**
     * Returns topology tag value for a node in the current topology, where tag
     * name is specified in the second parameter and node name in the first
     * parameter.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args node name and tag name
     * @param funObj ignored
     * @return string node tag value
     */
    public static String topologyNodeTag(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 2)
            return null;
        return index.nodeTag(getString(args[0]), getString(args[1]));
    }

    /**
     * Returns topology tag value for a port in the current topology, where tag
     * name is specified in the third parameter, node name in the first
     * parameter and port name in the second parameter.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args node name, port name and tag name
     * @param funObj ignored
     * @return string port tag value
     */
    public static String topologyPortTag(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 3)
            return null;
        return index.portTag(getString(args[0]), getString(args[1]), getString(args[2]));
    }

    /**
     * Returns topology tag value for a link in the current topology, where link
     * name is specified in the first parameter and tag name in the second
     * parameter.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args link name and tag name
     * @param funObj ignored
     * @return string link tag value
     */
    public static String topologyLinkTag(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 2)
            return null;
        return index.linkTag(getString(args[0]), getString(args[1]));
    }

    /**
     * Returns an array of topology link names. Returns null if no topology
     * defined.
     * 
     * Accepts a boolean indicating whether the list should be sorted.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args sort boolean
     * @param funObj ignored
     * @return array of link names or null if topology not defined
     */
    public static Object topologyLinkNames(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || index.links() == null)
            return null;
        List<String> links = new ArrayList<>(index.links().keySet());
        // Sorted only on request; otherwise the order comes from the underlying key set.
        if (args.length > 0 && getBoolean(args[0]))
            Collections.sort(links);
        return wrapValue(cx, scope, links);
    }

    /**
     * Returns link object from topology, returns null if topology not defined
     * or link not found.
     * <p>
     * Arguments:
     * <ul>
     * <li>Link name
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args link name
     * @param funObj ignored
     * @return link object or null if topology not defined or link not found
     */
    public static Object topologyLink(Context cx, Scriptable scope, Object[] args, Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length == 0)
            return null;
        String linkName = getString(args[0]);
        if (linkName == null)
            return null;
        Map<String, Map<String, Object>> links = index.links();
        if (links == null)
            return null;
        Map<String, Object> link = links.get(linkName);

        return link != null ? wrapValue(cx, scope, link) : null;
    }

    /**
     * Returns list of links attached to a node. Returns null if no topology
     * defined or no links found for node.
     * <p>
     * Arguments:
     * <ul>
     * <li>Node name
     * </ul>
     * <p>
     * Each link object contains the following properties:
     * <ul>
     * <li>linkname - Name of link
     * <li>localport - Local port
     * <li>remotenode - Remote node (if defined in the topology)
     * <li>remoteport - Remote port (if defined in the topology)
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args node name
     * @param funObj ignored
     * 
     * @return array of link objects
     */
    public static Object topologyNodeLinks(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
       if(index == null || index.linksByName == null || args.length == 0)
            return null;
        String nodeName = getString(args[0]);
        if(nodeName == null)
            return null;

        // linksByNode maps a node to its local port names, each mapped to the link on that port.
        Map<String,String> linkNames = index.linksByNode.get(nodeName);
        if(linkNames == null)
            return null;
    
        int index2 = 0;
        Scriptable a = cx.newArray(scope, linkNames.size());
        for(Map.Entry<String,String> sme : linkNames.entrySet()) {
            String localPort = sme.getKey();
            String linkName = sme.getValue();
            Map<String, Object> link = index.linksByName.get(linkName);

            Scriptable obj = cx.newObject(scope);
            obj.put("linkname", obj, linkName);
            obj.put("localport", obj, localPort);

            String node;
            String port;
            // Both node and port are compared, so a link with both ends on the same node is still
            // read from the side of the local port.
            if(nodeName.equals(link.get("node1")) && localPort.equals(link.get("port1"))) {
                node = (String) link.get("node2");
                port = (String) link.get("port2");
            }
            else {
                node = (String) link.get("node1");
                port = (String) link.get("port1");
            }
            if(node != null) {
                obj.put("remotenode", obj, node);
            }
            if(port != null) {
                obj.put("remoteport", obj, port);
            }
            a.put(index2++, a, obj);
        }
        return a;
    }

    /**
     * Returns link object for interface. Returns null if no topology defined or
     * no link found for interface.
     * <p>
     * Arguments:
     * <ul>
     * <li>IP address
     * <li>Interface identifier
     * </ul>
     * <p>
     * Result may contain the following properties:
     * <ul>
     * <li>remoteagent
     * <li>remoteifindex
     * <li>linkname
     * <li>localnode
     * <li>localport
     * <li>remotenode
     * <li>remoteport
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IP address and interface
     * @param funObj ignored
     * @return link object or null if topology not defined or link not found
     */
    public static Object topologyInterfaceToLink(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 2) {
            return null;
        }
        IpAddress ip = IpAddress.parse(getString(args[0]));
        String ifIdent = getString(args[1]);
        if (ip == null || ifIdent == null)
            return null;
        InterfaceLink link = index.interfaceToLink(ip, ifIdent);
        if (link == null)
            return null;
        Map<String, Object> obj = new HashMap<>();
        if (link.remoteAgent() != null)
            obj.put("remoteagent", link.remoteAgent().toString());
        if (link.remoteIfIndex() != null)
            obj.put("remoteifindex", link.remoteIfIndex());
        if (link.linkName() != null) {
            obj.put("linkname", link.linkName());
            if (link.localNode() != null) {
                obj.put("localnode", link.localNode());
            }
            if (link.localPort() != null) {
                obj.put("localport", link.localPort());
            }
            if (link.remoteNode() != null) {
                obj.put("remotenode", link.remoteNode());
            }
            if (link.remotePort() != null) {
                obj.put("remoteport", link.remotePort());
            }
        }
        return wrapValue(cx, scope, obj);
    }

    /**
     * Lookup Interface to Port mapping
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IP address and interface
     * @param funObj ignored
     * @return port object
     */
    public static Object topologyInterfaceToPort(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 2) {
            return null;
        }
        IpAddress ip = IpAddress.parse(getString(args[0]));
        String ifIdent = getString(args[1]);
        if (ip == null || ifIdent == null)
            return null;
        PortInfo port = index.interfaceToPort(ip, ifIdent);
        if (port == null)
            return null;
        Map<String, Object> obj = new HashMap<>();
        if (port.node() != null) {
            obj.put("node", port.node());
        }
        if (port.port() != null) {
            obj.put("port", port.port());
        }
        if (port.dpid() != null) {
            obj.put("dpid", port.dpid());
        }
        if (port.ofPort() != null) {
            obj.put("ofport", port.ofPort());
        }
        return wrapValue(cx, scope, obj);
    }

    /**
     * Lookup Port to Interface mapping
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args node name and port name
     * @param funObj ignored
     * @return interface object
     */
    public static Object topologyPortToInterface(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 2) {
            return null;
        }
        String node = getString(args[0]);
        String port = getString(args[1]);
        if (node == null || port == null)
            return null;
        Map<String, Object> ii = index.portToInterface(node, port);
        return ii != null ? wrapValue(cx, scope, ii) : null;
    }

    /**
     * Returns interfaces associated with a link. Returns null if no topology
     * defined or interfaces can't be determined for link.
     * <p>
     * Arguments:
     * <ul>
     * <li>Link name
     * <li>Local node (optional)
     * </ul>
     * <p>
     * If optional local node is specified, then the result uses local and
     * remote properties from the perspective of that node. If local node is
     * not specified, then the result uses node1/port1/agent1/ifindex1 and
     * node2/port2/agent2/ifindex2 properties.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args link name and optional local node
     * @param funObj ignored
     * @return interface object
     */
    public static Object topologyLinkToInterfaces(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
       if(index == null || index.linksByName == null || args.length == 0)
            return null;
        String linkName = getString(args[0]);
        if(linkName == null)
            return null;

        LinkInterfaces addressIfs = index.linkToInterfaces(linkName);
        if(addressIfs == null)
            return null;

        String localNode = args.length > 1 ? getString(args[1]) : null;
        Scriptable obj = cx.newObject(scope);
        Map<String,Object> link = index.linksByName.get(linkName);
        if(localNode != null) {
            // Any localNode other than node1, including a node that is not on the link, is treated
            // as the node2 end.
            if(localNode.equals(link.get("node1"))) {
                if(link.containsKey("node1")) obj.put("localnode", obj, link.get("node1"));
                if(link.containsKey("port1")) obj.put("localport", obj, link.get("port1"));
                if(link.containsKey("node2")) obj.put("remotenode", obj, link.get("node2"));
                if(link.containsKey("port2")) obj.put("remoteport", obj, link.get("port2"));
 
                if(addressIfs.agent1() != null) obj.put("localagent", obj, addressIfs.agent1().toString()); 
                if(addressIfs.ifIndex1() != null) obj.put("localifindex", obj, addressIfs.ifIndex1()); 
                if(addressIfs.agent2() != null) obj.put("remoteagent", obj, addressIfs.agent2().toString());
                if(addressIfs.ifIndex2() != null) obj.put("remoteifindex", obj, addressIfs.ifIndex2());
            }
            else {
                if(link.containsKey("node1")) obj.put("remotenode", obj, link.get("node1"));
                if(link.containsKey("port1")) obj.put("remoteport", obj, link.get("port1"));
                if(link.containsKey("node2")) obj.put("localnode", obj, link.get("node2"));
                if(link.containsKey("port2")) obj.put("localport", obj, link.get("port2"));
 
                if(addressIfs.agent1() != null) obj.put("remoteagent", obj, addressIfs.agent1().toString()); 
                if(addressIfs.ifIndex1() != null) obj.put("remoteifindex", obj, addressIfs.ifIndex1()); 
                if(addressIfs.agent2() != null) obj.put("localagent", obj, addressIfs.agent2().toString());
                if(addressIfs.ifIndex2() != null) obj.put("localifindex", obj, addressIfs.ifIndex2());
            }
        }
        else {
            if(link.containsKey("node1")) obj.put("node1", obj, link.get("node1"));
            if(link.containsKey("port1")) obj.put("port1", obj, link.get("port1"));
            if(link.containsKey("node2")) obj.put("node2", obj, link.get("node2"));
            if(link.containsKey("port2")) obj.put("port2", obj, link.get("port2"));
 
            if(addressIfs.agent1() != null) obj.put("agent1", obj, addressIfs.agent1().toString()); 
            if(addressIfs.ifIndex1() != null) obj.put("ifindex1", obj, addressIfs.ifIndex1()); 
            if(addressIfs.agent2() != null) obj.put("agent2", obj, addressIfs.agent2().toString());
            if(addressIfs.ifIndex2() != null) obj.put("ifindex2", obj, addressIfs.ifIndex2());
        }

        return obj;
    }

    /**
     * Returns link metric for up to three optional string arguments.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args up to three optional string arguments
     * @param funObj ignored
     * @return link metric
     */
    public static Object topologyLinkMetric(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        return wrapValue(cx, scope, MetricStore.linkMetric(
                args.length > 0 ? getString(args[0]) : null,
                args.length > 1 ? getString(args[1]) : null,
                args.length > 2 ? getString(args[2]) : null));
    }

    /**
     * Returns list of node names from topology. Returns null if no topology
     * defined. Optionally accepts a boolean indicating the list should be
     * sorted.
     * <p>
     * Arguments:
     * <ul>
     * <li>Sort boolean (optional)
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args optional sort boolean
     * @param funObj ignored
     * @return list of node names
     */
    public static Object topologyNodeNames(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null) {
            return null;
        }
        Set<String> nodes = index.nodeNames();
        if (nodes == null)
            return null;
        List<String> nodeList = new ArrayList<>(nodes);
        if (args.length != 0 && getBoolean(args[0]))
            Collections.sort(nodeList);
        return wrapValue(cx, scope, nodeList);
    }

    /**
     * Returns list of port names on a node.
     * <p>
     * Arguments:
     * <ul>
     * <li>Node name
     * <li>Sort boolean (optional)
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args node name and optional sort boolean
     * @param funObj ignored
     * @return list of port names
     */
    public static Object topologyNodePortNames(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length == 0) {
            return null;
        }
        String node = getString(args[0]);
        if (node == null)
            return null;
        Set<String> ports = index.portNames(node);
        if (ports == null)
            return null;
        List<String> portList = new ArrayList<>(ports);
        if (args.length > 1 && getBoolean(args[1]))
            Collections.sort(portList);
        return wrapValue(cx, scope, portList);
    }

    /**
     * Returns the list of node names associated with a specified agent
     * address. Falls back to the agent's own node name if no topology match.
     * <p>
     * Arguments:
     * <ul>
     * <li>agent address
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent address
     * @param funObj ignored
     * @return list of node names associated with the agent address or null
     *         if none found
     */
    public static Object topologyNodesForAgent(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length < 1)
            return null;

        IpAddress ip = IpAddress.parse(getString(args[0]));
        if (ip == null)
            return null;

        Set<String> nodes = null;
        TenantIndex index = TenantIndex.current();
        if (index != null)
            nodes = index.nodesForAgent(ip);
        // Without a topology, or with no match in it, the lookup falls back to the agent's own
        // node name from the metric store, giving a one-element list.
        if (nodes == null) {
            FieldTable sis = MetricStore.fieldTable(ip);
            if (sis == null)
                return null;
            String nodeName = sis.nodeName();
            if (nodeName == null)
                return null;
            nodes = new HashSet<>();
            nodes.add(nodeName);
        }
        return wrapValue(cx, scope, new ArrayList<String>(nodes));
    }

    /**
     * Returns the agent address associated with a specified topology node name.
     * <p>
     * Arguments:
     * <ul>
     * <li>node name
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args node name
     * @param funObj ignored
     * @return agent address string
     */
    public static Object topologyAgentForNode(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        TenantIndex index = TenantIndex.current();
        if (index == null || args.length < 1) {
            return null;
        }

        String nodeName = getString(args[0]);
        if (nodeName == null)
            return null;

        IpAddress agent = index.agentForNode(nodeName);
        return agent != null ? agent.toString() : null;
    }

    /**
     * Returns the list of located hosts in the form of a MAC address array.
     * <p>
     * Arguments:
     * <ul>
     * <li>agent address (optional)
     * <li>interface (optional)
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent address and interface
     * @param funObj ignored
     * @return list of MAC addresses at location
     */
    public static Object topologyLocatedHostMacs(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        IpAddress agentIp = null;
        String ifName = null;
        if (args.length > 0)
            agentIp = IpAddress.parse(getString(args[0]));
        if (args.length > 1)
            ifName = getString(args[1]);

        Set<MacAddress> macs;
        // The interface name narrows the search only when an agent is also given. With neither,
        // every located MAC is returned.
        if (agentIp != null && ifName != null) {
            macs = HostLocations.macsOnInterface(agentIp, ifName);
        } else if (agentIp != null) {
            macs = HostLocations.macsOnAgent(agentIp);
        } else {
            macs = HostLocations.allMacs();
        }

        Scriptable a = cx.newArray(scope, macs.size());
        int index = 0;
        for (MacAddress mac : macs)
            a.put(index++, a, mac.toString());
        return a;
    }

    private static Map<String, Object> getLocation(MacAddress mac) {
        MacLocation loc = HostLocations.location(mac);
        if (loc == null)
            return null;
        Map<String, Object> map = new HashMap<>();
        map.put("mac", mac.toString());
        OuiLookup.Vendor oui = OuiLookup.lookup(mac);
        if (oui != null) {
            String ouiName = oui.name();
            if (ouiName != null) {
                map.put("ouiname", ouiName);
            }
        }
        map.put("agent", loc.agent.toString());
        map.put("ifindex", loc.ifIndex);
        if (loc.ipAddress != null)
            map.put("ipaddress", loc.ipAddress.toString());
        if (loc.ip6Address != null)
            map.put("ip6address", loc.ip6Address.toString());
        if (loc.vlan != null)
            map.put("vlan", loc.vlan);
        if (loc.actorSystemId != null)
            map.put("agg_actorsystemid", loc.actorSystemId);
        if (loc.partnerOperSystemId != null)
            map.put("agg_partneropersystemid", loc.partnerOperSystemId);
        if (loc.attachedAggId != null)
            map.put("agg_attachedaggid", loc.attachedAggId);

        // add host details, if available
        HostRecord host = MetricStore.hostForMac(mac);
        if (host != null) {
            Object v;
            v = host.hostName(0L);
            if (v != null)
                map.put("host_name", v.toString());
            v = host.machineType(0L);
            if (v != null)
                map.put("machine_type", v.toString());
            v = host.osName(0L);
            if (v != null)
                map.put("os_name", v.toString());
            v = host.osRelease(0L);
            if (v != null)
                map.put("os_release", v.toString());
            v = host.uuid(0L);
            if (v != null)
                map.put("uuid", v.toString());
        }

        // add port and node details, if available
        TenantIndex index = TenantIndex.current();
        // With a topology defined, node and port come only from it, even when it has no entry for
        // this interface. Only without a topology are names taken from the agent's field table.
        if (index != null) {
            PortInfo port = index.interfaceToPort(loc.agent, loc.ifIndex);
            if (port != null) {
                if (port.node() != null) {
                    map.put("node", port.node());
                }
                if (port.port() != null) {
                    map.put("port", port.port());
                }
            }
        } else {
            // include names if available
            FieldTable sis = MetricStore.fieldTable(loc.agent);
            if (sis != null) {
                String node = sis.nodeName();
                String port = sis.portName(loc.ifIndex);
                if (node != null)
                    map.put("node", node);
                if (port != null)
                    map.put("port", port);
            }
        }

        return map;

    }

    /**
     * Returns host location for MAC address.
     * <p>
     * Arguments:
     * <ul>
     * <li>MAC address
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args MAC address
     * @param funObj ignored
     * @return list of locations for host
     */
    public static Object topologyLocateHostMac(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length == 0)
            return null;
        String macString = getString(args[0]);
        if (macString == null)
            return null;

        List<Map<String, Object>> locList = new ArrayList<>();
        // An unparseable MAC or a failed lookup gives an empty list rather than an error. The list
        // never holds more than one location.
        try {
            Map<String, Object> hostLoc = getLocation(new MacAddress(macString));
            if (hostLoc != null)
                locList.add(hostLoc);
        } catch (Exception ex) {
        }

        return wrapValue(cx, scope, locList);
    }

    /**
     * Returns host locations for a host agent address.
     * <p>
     * Arguments:
     * <ul>
     * <li>agent address
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent address
     * @param funObj ignored
     * @return list of locations for host
     */
    public static Object topologyLocateHostAgent(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length == 0)
            return null;
        List<Map<String, Object>> locList = new ArrayList<>();
        IpAddress agentIp = IpAddress.parse(getString(args[0]));
        if (agentIp != null) {
            Set<MacAddress> macs = HostLocations.macsForHostAgent(agentIp);
            if (macs != null) {
                for (MacAddress mac : macs) {
                    Map<String, Object> hostLoc = getLocation(mac);
                    if (hostLoc != null)
                        locList.add(hostLoc);
                }
            }
        }
        return wrapValue(cx, scope, locList);
    }

    /**
     * Returns host location for UUID.
     * <p>
     * Arguments:
     * <ul>
     * <li>UUID
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args UUID
     * @param funObj ignored
     * @return list of locations for host
     */
    public static Object topologyLocateHostUUID(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length == 0)
            return null;
        List<Map<String, Object>> locList = new ArrayList<>();
        String uuidString = getString(args[0]);
        if (uuidString != null) {
            try {
                // A malformed UUID throws IllegalArgumentException, which is caught below, so the
                // result is an empty list.
                UUID uuid = UUID.fromString(uuidString);
                Set<MacAddress> macs = HostLocations.macsForUuid(uuid);
                if (macs != null) {
                    for (MacAddress mac : macs) {
                        Map<String, Object> hostLoc = getLocation(mac);
                        if (hostLoc != null)
                            locList.add(hostLoc);
                    }
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return wrapValue(cx, scope, locList);
    }

    /**
     * Returns host location for IPv4 address.
     * <p>
     * Arguments:
     * <ul>
     * <li>IPv4 address
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IPv4 address
     * @param funObj ignored
     * @return list of locations for host
     */
    public static Object topologyLocateHostIP(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length == 0)
            return null;
        List<Map<String, Object>> locList = new ArrayList<>();
        String ipAddress = getString(args[0]);
        if (ipAddress != null) {
            try {
                Ipv4Address ip = new Ipv4Address(ipAddress);
                Set<MacAddress> macs = HostLocations.macsForIp(ip);
                if (macs != null) {
                    for (MacAddress mac : macs) {
                        Map<String, Object> hostLoc = getLocation(mac);
                        if (hostLoc != null)
                            locList.add(hostLoc);
                    }
                }
            } catch (UnknownHostException e) {
            }
        }
        return wrapValue(cx, scope, locList);
    }

    /**
     * Returns host location for IPv6 address.
     * <p>
     * Arguments:
     * <ul>
     * <li>IPv6 address
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IPv6 address
     * @param funObj ignored
     * @return list of locations for host
     */
    public static Object topologyLocateHostIP6(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length == 0)
            return null;
        List<Map<String, Object>> locList = new ArrayList<>();
        String ipAddress = getString(args[0]);
        if (ipAddress != null) {
            try {
                Ipv6Address ip6 = new Ipv6Address(ipAddress);
                Set<MacAddress> macs = HostLocations.macsForIp6(ip6);
                if (macs != null) {
                    for (MacAddress mac : macs) {
                        Map<String, Object> hostLoc = getLocation(mac);
                        if (hostLoc != null)
                            locList.add(hostLoc);
                    }
                }
            } catch (UnknownHostException e) {
            }
        }
        return wrapValue(cx, scope, locList);
    }

    /**
     * Returns host information for IPv4 address: 'agent', 'dataSource' and,
     * if known, 'vmAgent'. Returns null if no match is found.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IPv4 address
     * @param funObj ignored
     * @return host information for IP address
     */
    public static Object hostForIP(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length == 0)
            return null;

        String ipString = getString(args[0]);
        if (ipString == null)
            return null;

        HostRecord host = null;
        // Any parse or lookup exception is treated as no match, and the function returns null.
        try {
            host = MetricStore.hostForIp(new Ipv4Address(ipString));
        } catch (Exception e) {
        }
        if (host == null)
            return null;

        Map<String, Object> map = new HashMap<>();
        map.put("agent", host.agent.toString());
        map.put("dataSource", host.dataSource);
        IpAddress vmAgent = host.vmAgent;
        if (vmAgent != null)
            map.put("vmAgent", vmAgent.toString());
        return wrapValue(cx, scope, map);
    }

    /**
     * Returns host information for IPv6 address: 'agent', 'dataSource' and,
     * if known, 'vmAgent'. Returns null if no match is found.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args IPv6 address
     * @param funObj ignored
     * @return host information for IP address
     */
    public static Object hostForIP6(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length == 0)
            return null;

        String ipString = getString(args[0]);
        if (ipString == null)
            return null;

        HostRecord host = null;
        try {
            host = MetricStore.hostForIp6(new Ipv6Address(ipString));
        } catch (Exception e) {
        }
        if (host == null)
            return null;

        Map<String, Object> map = new HashMap<>();
        map.put("agent", host.agent.toString());
        map.put("dataSource", host.dataSource);
        IpAddress vmAgent = host.vmAgent;
        if (vmAgent != null)
            map.put("vmAgent", vmAgent.toString());
        return wrapValue(cx, scope, map);
    }

    /**
     * Returns host information for MAC address: 'agent', 'dataSource' and,
     * if known, 'vmAgent'. Returns null if no match is found.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args MAC address
     * @param funObj ignored
     * @return host information for MAC address
     */
    public static Object hostForMAC(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length == 0)
            return null;

        String macString = getString(args[0]);
        if (macString == null)
            return null;

        HostRecord host = null;
        try {
            host = MetricStore.hostForMac(new MacAddress(macString));
        } catch (Exception e) {
        }
        if (host == null)
            return null;

        Map<String, Object> map = new HashMap<>();
        map.put("agent", host.agent.toString());
        map.put("dataSource", host.dataSource);
        IpAddress vmAgent = host.vmAgent;
        if (vmAgent != null)
            map.put("vmAgent", vmAgent.toString());
        return wrapValue(cx, scope, map);
    }

    /**
     * Create network mask from address and length.
     * <p>
     * Arguments:
     * <ul>
     * <li>address
     * <li>length - default 32 (IPv4) or 128 (IPv6)
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args address and optional length
     * @param funObj ignored
     * @return network mask
     */
    public static String mask(Context cx, Scriptable scope, Object[] args, Function funObj) {

        // With Rhino's default error reporter, reportError throws, so ip is not null past these
        // checks.
        if (args.length == 0)
            Context.reportError("missing address");

        String addr = getString(args[0]);
        IpAddress ip = IpAddress.parse(addr);
        if (ip == null)
            Context.reportError("bad address " + addr);

        // The default length covers the whole address: 128 for 16-byte addresses, 32 otherwise.
        int length = ip.addressLength() == 16 ? 128 : 32;
        if (args.length > 1)
            length = getInt(args[1], length);

        return ip.maskedString(length);
    }

    /**
     * Convert an IPv4 address range to array of CIDR strings. The first
     * argument is the bottom of the range and the second is the top of the
     * range.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args Strings defining IP address range - bottomIP topIP
     * @param funObj ignored
     * @return String array of CIDR strings defining networks that make up the
     *         range.
     */
    public static Scriptable ipRangeToCidrList(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        if (args.length < 2)
            Context.reportError("missing arguments");

        String addrLow = getString(args[0]);
        String addrHigh = getString(args[1]);
        if (addrLow == null || addrHigh == null)
            Context.reportError("missing arguments");

        Ipv4Address low = null;
        try {
            low = new Ipv4Address(addrLow);
        } catch (UnknownHostException uhe) {
            Context.reportError("bad IP address " + addrLow);
        }
        Ipv4Address high = null;
        try {
            high = new Ipv4Address(addrHigh);
        } catch (UnknownHostException uhe) {
            Context.reportError("bad IP address " + addrHigh);
        }

        List<String> cidr = Ipv4Address.rangeToCidrList(low, high);
        Scriptable a = cx.newArray(scope, cidr.size());
        for (int i = 0; i < cidr.size(); i++)
            a.put(i, a, cidr.get(i));

        return a;
    }

    /**
     * Send metrics to Graphite. The first argument passes the host name, the
     * second the port number (default 2003) and the third a map of metric
     * names to values.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args host, port and the data
     * @param funObj ignored
     */
    public static void graphite(Context cx, Scriptable scope, Object[] args, Function funObj) {

        // Fewer than three arguments do nothing. The port is positional, and undefined or NaN
        // gives 2003.
        if (args.length > 2) {
            String host = getString(args[0]);
            if (host == null)
                return;

            int port = getInt(args[1], 2003);

            NativeObject data = getNativeObject(args[2]);
            if (data == null)
                return;

            // Every metric in one call shares this timestamp, in whole epoch seconds.
            long now = new Date().getTime() / 1000;
            // A new connection is opened and closed for every call.
            try (Socket sock = new Socket(host, port);
                    DataOutputStream dos = new DataOutputStream(sock.getOutputStream());) {
                for (Map.Entry<?, ?> e : data.entrySet()) {
                    String name = getString(e.getKey());
                    if (name == null)
                        continue;
                    // Non-numeric values are sent as 0.0.
                    double value = getDouble(e.getValue(), 0.0);
                    // Graphite plaintext line "name value timestamp". The value uses Java's double
                    // format, so 5 is written as "5.0".
                    dos.writeBytes(name + " " + value + " " + now + "\n");
                }
            } catch (UnknownHostException uhe) {
                Context.reportError("unknown host: " + uhe.getMessage());
            } catch (IOException ioe) {
                Context.reportError("IO exception:" + ioe.getMessage());
            }
        }
    }

    /**
     * Returns true if string contains any characters that mean it should be
     * quoted.
     * 
     * @param s string
     * @return true if string should be quoted
     */
    static boolean shouldQuote(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only dots, hyphens, colons, ASCII digits and ASCII letters may stay bare. "eth0" is
            // left as is, while "a b" or "x=y" is quoted. An empty string is not quoted.
            if (!((ch == '.') || (ch == '-') || (ch == ':') || (ch >= '0' && ch <= '9')
                    || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                return true;
            }
        }
        return false;
    }

    static String hostName() {
        String hostname = null;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            hostname = localhost.getCanonicalHostName();
            // A name starting with "localhost" means nothing to a remote receiver. The code falls
            // back from the canonical name to the host name and then to the address literal.
            // Locale.ENGLISH keeps lower-casing independent of the default locale.
            if (hostname == null || hostname.toLowerCase(Locale.ENGLISH).startsWith("localhost")) {
                hostname = localhost.getHostName();
                if (hostname == null || hostname.toLowerCase(Locale.ENGLISH).startsWith("localhost"))
                    hostname = IpAddress.format(localhost);
            }
        } catch (UnknownHostException ex) {
            // "-" is the syslog nil value for an unknown field.
            hostname = NILVALUE;
        }
        return hostname;
    }

    /**
     * RFC5424 placeholder for a field with no value.
     */
    final static String NILVALUE = "-";
    final static String APP_NAME = "sflow-rt";
    final static char SP = ' ';
    /**
     * Appended after "@" to structured-data IDs given without an '@' part of their own.
     */
    final static String INMON = "4300";

    /* Sys Log timestamp format for backward compatibility - RFC3164 */
    final static private DateTimeFormatter RFC3164 = DateTimeFormatter
            .ofPattern("MMM ppd HH:mm:ss", Locale.US);

    /* Sys Log timestamp format - RFC5424 */
    final static private DateTimeFormatter ISO8601 = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSXXX", Locale.US);

    /**
     * 
     * Send message to Syslog. An RFC3164 style message is sent if no tag is
     * given, otherwise an RFC5424 style message with structured data.
     *
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args host, port, facility, severity, data object and optional tag
     * @param funObj ignored
     */
    public static void syslog(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        // Fewer than five arguments do nothing. The data argument is positional but may be null.
        if (args.length > 4) {
            // host argument optional, default to localhost
            String host = getString(args[0], "localhost");

            // port argument optional, default 514
            int port = getInt(args[1], 514);

            int facility = getInt(args[2], 16); // LOCAL-0
            // Syslog priority limits: facility 0 to 23, severity 0 to 7.
            if (facility < 0 || facility > 23) {
                Context.reportError("0 <= facility <= 23");
            }

            int severity = getInt(args[3], 5); // NOTICE
            if (severity < 0 || severity > 7) {
                Context.reportError("0 <= severity <= 7");
            }

            NativeObject data = getNativeObject(args[4]);

            // optional tag value
            String tag = args.length > 5 ? getString(args[5]) : null;

            try (DatagramSocket dsock = new DatagramSocket()) {
                StringBuilder sb = new StringBuilder();

                sb.append('<');
                // PRI is facility × 8 + severity. Facility 16 with severity 5 gives (16 << 3) | 5
                // = 133, written as "<133>".
                sb.append(String.valueOf((facility << 3) | severity));
                sb.append('>');
                // Without a tag, an RFC3164 message is built. "MMM ppd" pads the day to two places
                // with a space, for example "Mar  5 14:02:01".
                if (tag == null) {
                    // generate RFC3164 header
                    RFC3164.formatTo(ZonedDateTime.now(), sb);
                    sb.append(SP);
                    sb.append(JSScript.hostName());
                    sb.append(SP);
                    sb.append(APP_NAME);
                    // APP_NAME followed by ':' forms the RFC3164 tag. The data follows as
                    // space-separated key=value pairs.
                    sb.append(':');

                    if (data != null) {
                        for (Map.Entry<?, ?> e : data.entrySet()) {
                            String key = getString(e.getKey());
                            String value = getString(e.getValue());
                            if (key == null || value == null)
                                continue;

                            sb.append(SP);
                            sb.append(key);
                            sb.append('=');
                            // Values are quoted only when shouldQuote finds a character outside
                            // the bare set.
                            if (shouldQuote(value))
                                value = "\"" + value + "\"";
                            sb.append(value);
                        }
                    }
                } else {
                    // generate RFC5424 header
                    sb.append('1');
                    // After version 1 come, in order: timestamp, hostname, app name, process id
                    // (the script's file key) and message id (the tag up to any '@').
                    sb.append(SP);
                    // Two fractional digits and a numeric offset, for example "14:02:01.25+01:00".
                    ISO8601.formatTo(ZonedDateTime.now(), sb);
                    sb.append(SP);

                    sb.append(JSScript.hostName());
                    sb.append(SP);
                    sb.append(APP_NAME);
                    sb.append(SP);
                    sb.append(global.fileKey);
                    sb.append(SP);
                    int ndx = tag.indexOf('@');
                    sb.append(ndx != -1 ? tag.substring(0, ndx) : tag);
                    sb.append(SP);

                    if (data != null) {
                        sb.append('[');
                        sb.append(tag);
                        // An SD-ID without '@' gets "@" + INMON appended, giving the name@number
                        // form RFC5424 uses for IDs outside the registered set.
                        if (ndx == -1) {
                            sb.append('@');
                            sb.append(INMON);
                        }

                        for (Map.Entry<?, ?> e : data.entrySet()) {
                            String key = getString(e.getKey());
                            String value = getString(e.getValue());
                            if (key == null || value == null)
                                continue;

                            sb.append(SP);

                            sb.append(key);
                            sb.append('=');

                            // In RFC5424 mode every structured-data value is quoted.
                            sb.append('\"');
                            sb.append(value);
                            sb.append('\"');
                        }
                        sb.append(']');
                    } else {
                        // Without data, the structured-data field is the nil value.
                        sb.append(NILVALUE);
                    }
                }

                byte[] data2 = sb.toString().getBytes("UTF-8");

                // One datagram per call, cut to at most 1024 bytes. Nothing confirms delivery.
                dsock.send(new DatagramPacket(data2, Math.min(1024, data2.length), InetAddress.getByName(host), port));
            } catch (UnknownHostException uhe) {
                Context.reportError("unknown host: " + uhe.getMessage());
            } catch (IOException ioe) {
                Context.reportError("IO exception:" + ioe.getMessage());
            }
        }
    }

    static byte[] stringToBytes(String str) {
        CharsetEncoder encoder = Charset.forName("UTF8").newEncoder();
        // Malformed input, such as an unpaired surrogate, raises CharacterCodingException and
        // yields null; md5 then returns null.
        encoder.onMalformedInput(CodingErrorAction.REPORT);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] bytes = null;
        try {
            ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(str));
            // backing array may be larger than the encoded data
            bytes = Arrays.copyOf(bbuf.array(), bbuf.limit());
        } catch (CharacterCodingException e) {
        }
        return bytes;
    }

    /**
     * Hexadecimal digit characters.
     */
    static final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
            'd', 'e', 'f'};

    /**
     * Encode bytes using two hexadecimal character encoding.
     * 
     * @param bytes data to encode
     * @return hex encoded string
     */
    public static String hexEncode(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Masking before the shift avoids sign extension. Byte -1 (0xff) gives 0xf0 >> 4 = 15
            // and 0x0f = 15, that is "ff". Output is always two lowercase characters per byte.
            buf.append(digits[(b & 0xf0) >> 4]);
            buf.append(digits[b & 0x0f]);
        }
        return buf.toString();
    }

    static String computeMD5(String input) {
        byte[] inputData = stringToBytes(input);
        if (inputData == null)
            return null;
        MessageDigest md;
        try {
            // Every Java platform is required to provide MD5, so the null return is not expected
            // in practice.
            md = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(inputData);
        byte[] digest = md.digest();
        // convert digest byte array to string representation
        return hexEncode(digest);
    }

    /**
     * Second precision with a numeric offset; XXX prints "Z" for a zero offset.
     */
    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * One integer digit and up to three fraction digits of mantissa, so 1500 formats as "1.5E3".
     */
    static final String DEFAULT_NUMBER_FORMAT = "0.###E0";

    /**
     * Calculates MD5 Digest for string(s).
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args strings to hash
     * @param funObj ignored
     * @return MD5 hash of arguments
     */
    public static String md5(Context cx, Scriptable scope, Object[] args, Function funObj) {
        StringBuilder str = new StringBuilder();
        // Arguments are joined with no separator, and absent ones become "". md5("a", "bc")
        // therefore equals md5("ab", "c").
        for (Object o : args)
            str.append(getString(o, ""));
        return computeMD5(str.toString());
    }

    /**
     * Create baseline and set parameters.
     * 
     * <p>
     * Arguments:
     * <ul>
     * <li>name
     * <li>window - number of observations, default 120, must be &gt;= 10
     * <li>sensitivity - number of standard deviations from the mean that
     * values can be before constituting an outlier, default 2.0, must be
     * &gt;= 1.0
     * <li>repeat - number of consecutive outliers required before an event is
     * detected, default 1, must be &gt;= 1
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args create parameters
     * @param funObj ignored
     */
    public static void baselineCreate(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0) {
            return;
        }

        String name = getString(args[0]);
        if (name == null)
            return;

        if (global.baseline == null) {
            global.baseline = new HashMap<>();
        }
        // A duplicate name is a script error (Rhino's default error reporter makes reportError
        // throw). An existing baseline is never replaced; delete it first to change its
        // parameters.
        if (global.baseline.containsKey(name)) {
            Context.reportError("already exists " + name);
        }

        // default window is 120 observations
        int window = 120;
        if (args.length > 1) {
            window = getInt(args[1], window);
            // Each failed range check ends the call without creating the baseline. Undefined or
            // NaN arguments take the defaults and are not rejected.
            if (window < 10) {
                Context.reportError("window must be >= 10, " + window);
            }
        }

        double sensitivity = 2.0;
        if (args.length > 2) {
            sensitivity = getDouble(args[2], sensitivity);
            if (sensitivity < 1.0) {
                Context.reportError("sensitivity must be >= 1.0, " + sensitivity);
            }
        }

        int repeat = 1;
        if (args.length > 3) {
            repeat = getInt(args[3], repeat);
            if (repeat < 1) {
                Context.reportError("repeat must be >= 1, " + repeat);
            }
        }

        global.baseline.put(name, new Baseline(window, sensitivity, repeat));
    }

    /**
     * Check baseline for outlier.
     * <p>
     * Arguments:
     * <ul>
     * <li>name
     * <li>value
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args baseline name and value to test
     * @param funObj ignored
     * @return "learning", "normal", "low" or "high"
     */
    public static String baselineCheck(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length < 2)
            Context.reportError("missing argument");

        String name = getString(args[0]);
        if (name == null)
            Context.reportError("missing argument");

        double value = getDouble(args[1], 0.0);

        // A missing name or unknown baseline is a script error, not a null result.
        Baseline b = global.baseline != null ? global.baseline.get(name) : null;
        if (b == null)
            Context.reportError("does not exist, " + name);

        String result = b.update(value);

        return result;
    }

    /**
     * Retrieve statistics for Baseline. Returns mean, variance, sdev (standard
     * deviation - sqrt(variance)), min (lower limit of normal - mean -
     * sensitivity*sdev) and max (upper limit of normal - mean + sensitivity
     * sdev). Returns null while the baseline is still learning.
     * <p>
     * Arguments:
     * <ul>
     * <li>name
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args baseline name
     * @param funObj ignored
     * @return map containing baseline statistics
     */
    public static Scriptable baselineStatistics(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0) {
            return null;
        }

        String name = getString(args[0]);
        if (name == null)
            return null;

        Baseline b = global.baseline != null ? global.baseline.get(name) : null;
        if (b == null)
            return null;

        Scriptable m = null;
        if (!b.learning && b.warmupCount == 0) {
            m = cx.newObject(scope);
            m.put("mean", m, b.mean);
            m.put("variance", m, b.variance);
            m.put("sdev", m, b.sdev);
            m.put("min", m, b.min);
            m.put("max", m, b.max);
        }

        return m;
    }

    /**
     * Restart learning for a baseline.
     * <p>
     * Arguments:
     * <ul>
     * <li>name
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args baseline name
     * @param funObj ignored
     */
    public static void baselineReset(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0) {
            return;
        }

        String name = getString(args[0]);
        if (name == null)
            return;

        Baseline b = global.baseline != null ? global.baseline.get(name) : null;
        if (b != null)
            b.reset();
    }

    /**
     * Delete baseline.
     * <p>
     * Arguments:
     * <ul>
     * <li>name
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args baseline name
     * @param funObj ignored
     */
    public static void baselineDelete(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0) {
            return;
        }

        String name = getString(args[0]);
        if (name == null)
            return;

        if (global.baseline == null) {
            return;
        }
        global.baseline.remove(name);
    }

    /**
     * Format date and time to string.
     * 
     * <p>
     * Arguments:
     * <ul>
     * <li>date
     * <li>pattern - formatting pattern - yyyy-MM-dd'T'HH:mm:ssXXX is default
     * <li>language - optional language (default is context locale)
     * <li>country - optional country
     * <li>timezone - optional timezone (default is system default)
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args date, optional pattern followed by optional locale
     *        components and timezone
     * @param funObj ignored
     * @return formatted string
     */

    public static String formatDate(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length == 0)
            return null;

        // A first argument that does not convert to a Date is returned as its string form,
        // unformatted.
        Date d = ok(args[0]) ? (Date) Context.jsToJava(args[0], Date.class) : null;
        if (d == null) {
            // default to string value
            return getString(args[0]);
        }

        String pattern = args.length > 1 ? getString(args[1], DEFAULT_DATE_FORMAT)
                : DEFAULT_DATE_FORMAT;

        Locale locale = null;
        if (args.length > 2) {
            String language = getString(args[2]);
            if (language != null) {
                Locale.Builder b = new Locale.Builder();
                b.setLanguage(language);
                if (args.length > 3) {
                    String country = getString(args[3]);
                    if (country != null) {
                        b.setRegion(country);
                    }
                }
                locale = b.build();
            }
        }

        ZoneId zone = null;
        if (args.length > 4) {
            // ZoneId.of throws for an unknown zone ID, which surfaces as a script error.
            String tz = getString(args[4]);
            if (tz != null)
                zone = ZoneId.of(tz);
        }

        Instant instant = Instant.ofEpochMilli(d.getTime());

        // Without a language, the context locale is used, and the script thread sets it to
        // Locale.US.
        return DateTimeFormatter.ofPattern(pattern, locale != null ? locale : Context.getCurrentContext().getLocale())
                .format(instant.atZone(zone != null ? zone : ZoneId.systemDefault()));
    }

    /**
     * Format number to string.
     * 
     * <p>
     * Arguments:
     * <ul>
     * <li>value - the value
     * <li>pattern - formatting pattern - 0.###E0 is default
     * <li>language - optional language (default is context locale)
     * <li>country - optional country
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args value, optional pattern followed by optional locale
     *        components
     * @param funObj ignored
     * @return formatted string
     */
    public static String formatNumber(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length == 0)
            return null;

        // With only a value, its string form is returned; the default pattern is not applied.
        if (args.length == 1) {
            // default to string value
            return getString(args[0]);
        }

        // A non-numeric value formats as 0.
        double value = getDouble(args[0], 0.0d);
        String pattern = getString(args[1], DEFAULT_NUMBER_FORMAT);

        Locale locale = null;
        if (args.length > 2) {
            String language = getString(args[2]);
            if (language != null) {
                Locale.Builder b = new Locale.Builder();
                b.setLanguage(language);
                if (args.length > 3) {
                    String country = getString(args[3]);
                    if (country != null) {
                        b.setRegion(country);
                    }
                }
                locale = b.build();
            }
        }

        if (locale == null)
            locale = Context.getCurrentContext().getLocale();

        // Decimal and grouping symbols follow the chosen locale.
        return new DecimalFormat(pattern, new DecimalFormatSymbols(locale)).format(value);
    }

    public static void log(Object[] args, Level level) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                str.append(' ');
            // Arguments are joined with single spaces, and absent ones appear as "null".
            str.append(getString(args[i]));
        }
        LOGGER.log(level, str.toString());
    }

    /**
     * Log message at fine level.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args strings to log
     * @param funObj ignored
     */
    public static void logFine(Context cx, Scriptable scope, Object[] args, Function funObj) {
        // The level is checked first, so argument strings are not built for suppressed messages.
        if (LOGGER.isLoggable(Level.FINE))
            log(args, Level.FINE);
    }

    /**
     * Log message at info level.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args strings to log
     * @param funObj ignored
     */
    public static void logInfo(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (LOGGER.isLoggable(Level.INFO))
            log(args, Level.INFO);
    }

    /**
     * Log message at warning level.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args strings to log
     * @param funObj ignored
     */
    public static void logWarning(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (LOGGER.isLoggable(Level.WARNING))
            log(args, Level.WARNING);
    }

    /**
     * Log message at severe level.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args strings to log
     * @param funObj ignored
     */
    public static void logSevere(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (LOGGER.isLoggable(Level.SEVERE))
            log(args, Level.SEVERE);
    }

    /**
     * Perform a simple HTTP operation (GET, POST, PUT, DELETE).
     * <p>
     * Arguments:
     * <ul>
     * <li>URL string
     * <li>Operation string (default is 'GET')
     * <li>GET: optional user name and password, then optional timeout
     * <li>POST, PUT, DELETE: optional content type and content, then optional
     * user name and password, then optional timeout
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args URL string and operation arguments
     * @param funObj ignored
     * @return response body
     */
    public static String http(Context cx, Scriptable scope, Object[] args, Function funObj) {

        JSScript global = (JSScript) getTopLevelScope(scope);

        int nargs = args.length;
        if (nargs == 0)
            Context.reportError("missing URL");

        String str = getString(args[0]);
        if (str == null)
            Context.reportError("missing URL");

        UrlRequest req = null;
        try {
            req = new UrlRequest(str, global.fileKey);
        } catch (MalformedURLException | URISyntaxException e) {
            Context.reportError("Malformed URL  " + e.toString());
        }

        String op = "GET";
        if (nargs >= 2) {
            // operation
            op = getString(args[1], op).toUpperCase(Locale.ENGLISH);
            // The operation is upper-cased, so "post" is accepted.
            req.setOperation(op);
        }

        // Positional layout differs by operation. GET takes user and password at 2 and 3 and a
        // timeout at 4. POST, PUT and DELETE take content type and body at 2 and 3, user and
        // password at 4 and 5, and a timeout at 6.
        if ("GET".equals(op)) {
            if (nargs >= 4)
                req.setCredentials(getString(args[2]), getString(args[3]));
            if (nargs >= 5)
                req.setTimeout(getString(args[4]));

        } else if ("POST".equals(op) || "PUT".equals(op) || "DELETE".equals(op)) {
            if (nargs >= 4)
                req.setBody(getString(args[2]), getString(args[3]));
            if (nargs >= 6)
                req.setCredentials(getString(args[4]), getString(args[5]));
            if (nargs >= 7)
                req.setTimeout(getString(args[6]));
        } else
            Context.reportError("illegal http operation " + op);

        Map<String, Object> response = req.send();
        // A response carrying "error" becomes a script error. Otherwise the body text is returned,
        // or null when there is none.
        if (response.containsKey("error")) {
            Context.reportError(response.get("error").toString());
        }
        Object body = response.get("body");
        return body != null ? body.toString() : null;
    }

    private static UrlRequest getUrlRequest(Scriptable args, JSScript global) {

        String str = getStringValue(args, "url", null);
        if (str == null)
            Context.reportError("missing URL");

        UrlRequest req = null;
        try {
            req = new UrlRequest(str, global.fileKey);
            // version
            req.setVersion(getStringValue(args, "version", ""));
            // operation
            req.setOperation(getStringValue(args, "operation", "get").toUpperCase(Locale.ENGLISH));
            // authentication
            req.setCredentials(getStringValue(args, "user", null), getStringValue(args, "password", null));
            // body
            req.setBody(null, getStringValue(args, "body", null));
            // headers
            if (args.get("headers", args) instanceof Scriptable) {
                Scriptable headers = (Scriptable) args.get("headers", args);
                // Every property id of the headers object becomes a header name; properties whose
                // value is absent are skipped.
                Object[] ids = headers.getIds();
                Map<String, String> h = new HashMap<>();
                for (Object id : ids) {
                    String key = getString(id);
                    if (key == null)
                        continue;
                    String header = getStringValue(headers, key);
                    if (header != null)
                        h.put(key, header);
                }
                req.setHeaders(h);
            }
        } catch (MalformedURLException | URISyntaxException e) {
            Context.reportError("Malformed URL  " + e.toString());
        }

        return req;
    }

    /**
     * Make a blocking HTTP request. The argument is an object with url,
     * version, operation, user, password, body and headers properties.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args request object
     * @param funObj ignored
     * @return response object
     */
    public static Object http2(Context cx, Scriptable scope, Object[] args, Function funObj) {
        Context context = Context.getCurrentContext();
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0)
            Context.reportError("missing argument");
        Scriptable sargs = getScriptable(args[0]);
        if (sargs == null)
            Context.reportError("bad argument");

        UrlRequest req = getUrlRequest(sargs, global);
        Map<String, Object> response = req.send();
        if (response.containsKey("error")) {
            Context.reportError(response.get("error").toString());
        }
        return wrapValue(context, scope, response);
    }

    /**
     * Submit HTTP request for asynchronous processing. The request object has
     * the same properties as for http2, plus optional success and error
     * callback functions.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args request object
     * @param funObj ignored
     */
    public static void httpAsync(Context cx, Scriptable scope, Object[] args, Function funObj) {
        Context context = Context.getCurrentContext();
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0)
            Context.reportError("missing argument");
        Scriptable sargs = getScriptable(args[0]);
        if (sargs == null)
            Context.reportError("bad argument");

        UrlRequest req = getUrlRequest(sargs, global);
        Function onFailure = getFunctionValue(sargs, "error");
        Function onSuccess = getFunctionValue(sargs, "success");

        // The PendingResponse is created on the script thread before the request is handed off, so
        // the outstanding count is raised before any worker can respond.
        submitHttpRequest(new PendingResponse(global, context, scope, onSuccess, onFailure), req);
    }

    private static Map<String, Object> getProcessResult(Process p) {
        if (p == null)
            return null;
        Map<String, Object> result = new HashMap<>();
        try {
            // Both pipes are drained on separate tasks started before waitFor(). A child that
            // fills an output pipe nobody reads blocks on it, and waitFor() would then never
            // return.
            CompletableFuture<List<String>> stdoutFut =
                    CompletableFuture.supplyAsync(() -> p.inputReader().lines().collect(Collectors.toList()));
            CompletableFuture<List<String>> stderrFut =
                    CompletableFuture.supplyAsync(() -> p.errorReader().lines().collect(Collectors.toList()));

            result.put("status", p.waitFor());
            result.put("stdout", stdoutFut.join());
            result.put("stderr", stderrFut.join());
        } catch (InterruptedException ex) {
            // On interrupt, the flag is restored and the child is killed. The map is then returned
            // without status, stdout or stderr.
            Thread.currentThread().interrupt();
            p.destroyForcibly();
        }
        return result;
    }

    /**
     * Run command and wait for process to exit. The command is passed as an
     * array of command arguments. An optional second argument passes an array
     * of environment variables. An optional third argument may be used to pass
     * the working directory the command should be run within. Returns a map
     * containing status, stdout and stderr.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args list of arguments
     * @param funObj ignored
     * @return the process result
     */
    public static Object runCmd(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length == 0) {
            Context.reportError("missing args");
        }

        String[] cmdArgs = getStringArray(cx, args[0]);
        if (cmdArgs == null || cmdArgs.length == 0) {
            Context.reportError("bad command array");
        }

        String[] envs = null;
        if (args.length > 1) {
            envs = getStringArray(cx, args[1]);
        }

        File dir = null;
        if (args.length > 2) {
            String dirstr = getString(args[2]);
            if (dirstr != null) {
                dir = new File(dirstr);
            }
        }

        try {
            Runtime rt = Runtime.getRuntime();
            // A null envs array makes the child inherit this process's environment, and a null dir
            // makes it inherit the current working directory.
            Process p = rt.exec(cmdArgs, envs, dir);

            // This blocks the script thread, and with it every handler and timer of the script,
            // until the command exits.
            return wrapValue(cx, scope, getProcessResult(p));
        } catch (IOException e) {
            Context.reportError("IO error " + e.toString());
        }
        return null;
    }

    /**
     * Run command and schedule callback once process exits. The command object
     * has the following properties:
     * <ul>
     * <li>cmd - array of command string arguments</li>
     * <li>envp - array of environment strings (optional)</li>
     * <li>dir - current working directory (optional)</li>
     * <li>error - callback invoked with the process result if the exit status
     * is not 0</li>
     * <li>success - callback invoked with the process output if the exit
     * status is 0</li>
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args command map
     * @param funObj ignored
     */
    public static void runCmdAsync(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0) {
            Context.reportError("missing args");
        }

        String[] cmdArgs = getStringArray(cx, getScriptableValue(args[0], "cmd"));
        if (cmdArgs == null || cmdArgs.length == 0) {
            Context.reportError("bad command array");
        }

        String[] envs = getStringArray(cx, getScriptableValue(args[0], "envp"));

        String dirstr = getStringValue(args[0], "dir", null);
        File dir = dirstr != null ? new File(dirstr) : null;

        Function onFailure = getFunctionValue(args[0], "error");
        Function onSuccess = getFunctionValue(args[0], "success");

        try {
            Runtime rt = Runtime.getRuntime();
            // The process is started here on the script thread, so a launch failure reaches the
            // caller at once. Only waiting for the exit moves to a worker.
            Process p = rt.exec(cmdArgs, envs, dir);
            submitRunCmdRequest(new PendingResponse(global, cx, scope, onSuccess, onFailure), p);
        } catch (IOException e) {
            Context.reportError("IO error " + e.toString());
        }
    }

    /**
     * Name of directory containing the current script.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     * @return directory containing the current script.
     */
    public static String scriptdir(Context cx, Scriptable scope, Object[] args, Function funObj) {

        JSScript global = (JSScript) getTopLevelScope(scope);
        Path p = Path.of(global.file).getParent();
        // A bare file name has no parent, so "." stands for the current directory.
        return p != null ? p.toString() : ".";
    }

    /**
     * Load JavaScript files and evaluate them in the current scope. A file is
     * only loaded once into a given scope.
     * 
     * @param cx   JavaScript context
     * @param scope JavaScript execution scope
     * @param args file names
     * @param funObj ignored
     */
    public static void include(Context cx, Scriptable scope, Object[] args, Function funObj) throws Exception {

        JSScript global = (JSScript) getTopLevelScope(scope);

        for (Object o : args) {
            String str = getString(o);
            if (str == null)
                continue;

            // produce normalized path name
            Path given = Path.of(str);
            Path filePath = given.isAbsolute() ? given.normalize() : Path.of(".").relativize(given);
            String file = filePath.toString();

            // The normalized path is the duplicate check key. Including the same file again is
            // skipped with a warning.
            if (global.loaded.contains(file)) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} already included {1}", new Object[] { global.file, file });
                }
                continue;
            }
            try (Reader in = Files.newBufferedReader(filePath);) {
                // The file is evaluated into the script's global object, with the normalized path
                // as the source name in error messages.
                cx.evaluateReader(global, in, file, 1, null);
            }
            // A file is marked loaded only after evaluation returns. A file whose evaluation
            // throws is not recorded and may be included again.
            global.loaded.add(file);
        }
    }

    /**
     * Define new flow.
     * <p>
     * Arguments:
     * <ul>
     * <li>Name of flow
     * <li>Definition of flow with properties keys, value, values, filter, n,
     * t, fs, log, flowStart, activeTimeout, dropped, timestamp,
     * ipfixCollectors, sFlowCollector and aggMode
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args set value arguments
     * @param funObj ignored
     * @return result of the flow definition
     */
    public static boolean setFlow(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 2)
            return false;

        String str = getString(args[0]);
        if (str == null)
            return false;

        Scriptable a = getScriptable(args[1]);
        String keys = getStringValue(a, "keys");
        String value = getStringValue(a, "value");
        String values = getStringValue(a, "values");
        String filter = getStringValue(a, "filter");
        int n = getIntValue(a, "n", 0);
        // Zero or negative n, t and activeTimeout are passed as null rather than as numbers.
        Integer ni = n > 0 ? n : null;
        double t = getDoubleValue(a, "t", 0.0);
        Double t2 = t > 0 ? t : null;
        String fs = getStringValue(a, "fs", null);

        boolean log = getBooleanValue(a, "log", false);

        boolean flowStart = getBooleanValue(a, "flowStart", false);

        int activeTimeout = getIntValue(a, "activeTimeout", 0);
        Integer activeTimeout2 = activeTimeout > 0 ? activeTimeout : null;

        boolean dropped = getBooleanValue(a, "dropped", false);
        boolean timestamp = getBooleanValue(a, "timestamp", false);

        String[] ipfixCollectors = getStringArray(cx, a.get("ipfixCollectors", a));
        String sFlowCollector = getStringValue(a, "sFlowCollector");

        String aggMode = getStringValue(a, "aggMode", null);

        return Flows.setFlow(str, keys, value, values, filter, ni, t2, fs,
                log, flowStart, activeTimeout2, dropped, timestamp, ipfixCollectors, sFlowCollector, aggMode);
    }

    /**
     * Clear flow definition.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args flow name
     * @param funObj ignored
     * @return result of clearing the flow, false if arguments invalid.
     */
    public static boolean clearFlow(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 1)
            return false;

        String str = getString(args[0]);
        if (str == null)
            return false;

        return Flows.clearFlow(str);
    }

    /**
     * Define new threshold.
     * <p>
     * Arguments:
     * <ul>
     * <li>Name of threshold
     * <li>Definition of threshold
     * <ul>
     * <li>metric - metric name
     * <li>value - threshold value
     * <li>timeout - time period before the threshold expires
     * <li>byFlow - boolean
     * <li>filter - map of keys to arrays of values
     * </ul>
     * </ul>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args set value arguments
     * @param funObj ignored
     * @return result of the threshold definition, false if arguments invalid.
     */
    public static boolean setThreshold(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 2)
            return false;

        String str = getString(args[0]);
        if (str == null)
            return false;

        Scriptable a = getScriptable(args[1]);
        String metric = getStringValue(a, "metric", null);

        double val = getDoubleValue(a, "value", -1.0);
        // Negative value and timeout, including the -1 default when the property is absent, are
        // passed as null; zero is kept.
        Double value = val >= 0 ? val : null;

        double timeout = getDoubleValue(a, "timeout", -1.0);
        Double t2 = timeout >= 0 ? timeout : null;

        boolean byFlow = getBooleanValue(a, "byFlow", false);

        Map<String, String[]> filter = null;
        NativeObject filterArgs = getNativeObject(a.get("filter", a));
        if (filterArgs != null) {
            filter = new HashMap<>();
            for (Map.Entry<?, ?> me : filterArgs.entrySet()) {
                String k = getString(me.getKey());
                if (k == null)
                    continue;
                String[] v = getStringArray(cx, me.getValue());
                // Filter keys without any values are dropped.
                if (v != null && v.length != 0)
                    filter.put(k, v);
            }
        }

        return Thresholds.setThreshold(str, metric, value, filter, byFlow, t2);
    }

    /**
     * Clear threshold definition.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args threshold name
     * @param funObj ignored
     * @return result of clearing the threshold, false if arguments invalid.
     */
    public static boolean clearThreshold(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 1)
            return false;

        String str = getString(args[0]);
        if (str == null)
            return false;

        return Thresholds.clearThreshold(str);
    }

    /**
     * Add sFlow forwarding target.
     * <p>
     * Arguments:
     * <ol>
     * <li>identifier
     * <li>host
     * <li>port (defaults to 6343 if not specified)
     * <li>agents (optional array of agents to forward)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args forward parameters
     * @param funObj ignored
     * 
     * @return boolean indicating success
     */
    public static boolean setForward(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return false;

        Forwarder fwd = Main.forwarder;
        if (fwd == null)
            return false;

        String id = getString(args[0]);
        String host = getString(args[1]);
        // The port defaults to 6343 when absent or NaN.
        int port = args.length > 2 ? getInt(args[2], 6343) : 6343;
        Set<String> agents = null;
        if (args.length > 3) {
            Scriptable s = getScriptable(args[3]);
            if (s != null) {
                String[] a = getStringArray(cx, s);
                // An empty agents array leaves agents null, the same as giving none.
                if (a != null && a.length != 0) {
                    agents = new HashSet<>(Arrays.asList(a));
                }
            } else {
                // An agents argument that is present but not an object is a script error.
                Context.reportError("bad agents value");
            }
        }

        return fwd.addTarget(id, host, port, agents);
    }

    /**
     * Remove sFlow forwarding target.
     * <p>
     * Arguments:
     * <ol>
     * <li>identifier
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args forward parameters
     * @param funObj ignored
     */
    public static void clearForward(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 1) {
            return;
        }

        String id = getString(args[0]);
        if (id == null) {
            return;
        }

        Forwarder fwd = Main.forwarder;
        if (fwd != null) {
            fwd.removeTarget(id);
        }
    }

    /**
     * Define address to group mappings. The groups table can be queried using
     * the {@link #lookupGroup} function.
     * <p>
     * Arguments:
     * <ol>
     * <li>table name
     * <li>mapping object (omit to clear)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args groups parameters
     * @param funObj ignored
     * 
     * @return boolean indicating success
     */
    public static boolean setGroups(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 1) {
            return false;
        }

        String name = getString(args[0]);
        if (name == null) {
            return false;
        }

        // With a single argument, the named table is cleared.
        if (args.length == 1) {
            return AddressGroups.define(name, null);
        }

        // map of group to address list
        NativeObject mo = getNativeObject(args[1]);
        // A mapping that is not an object returns false and leaves the table as it was.
        if (mo == null) {
            return false;
        }

        Map<String, List<String>> nm = new HashMap<>();
        for (Map.Entry<?, ?> me : mo.entrySet()) {
            String group = getString(me.getKey());
            if (group == null)
                continue;
            Scriptable sa = getScriptable(me.getValue());
            if (sa == null)
                continue;
            String[] addresses = getStringArray(cx, sa);
            if (addresses == null || addresses.length <= 0)
                continue;
            nm.put(group, Arrays.asList(addresses));
        }

        return AddressGroups.define(name, nm);
    }

    /**
     * Lookup group from stored address mappings.
     * <p>
     * Arguments:
     * <ol>
     * <li>IP address
     * <li>table name
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args address and table name
     * @param funObj ignored
     * @return matching group, or null if none defined
     */
    public static String lookupGroup(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2) {
            Context.reportError("bad arguments");
        }

        String addressString = getString(args[0]);
        IpAddress address = IpAddress.parse(addressString);
        if (address == null) {
            Context.reportError("bad address " + addressString);
        }

        String name = getString(args[1]);
        if (name == null) {
            return null;
        }

        AddressGroups addressGroups = AddressGroups.get(name);
        if (addressGroups == null) {
            return null;
        }

        return addressGroups.lookup(address);
    }

    /**
     * Define address to attribute mappings. Each address can have multiple
     * attributes.
     * <p>
     * Arguments:
     * <ol>
     * <li>table name
     * <li>mapping object (omit to clear)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args map parameters
     * @param funObj ignored
     * 
     * @return boolean indicating success
     */
    public static boolean setMap(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 1) {
            return false;
        }

        String name = getString(args[0]);
        if (name == null) {
            return false;
        }

        if (args.length == 1) {
            return AddressMaps.define(name, null);
        }

        // map of address to attribute array
        NativeObject mo = getNativeObject(args[1]);
        // Unlike setGroups, a second argument that is not an object clears the table.
        if (mo == null) {
            return AddressMaps.define(name, null);
        }

        Map<String, List<String>> nm = new HashMap<>();
        for (Map.Entry<?, ?> me : mo.entrySet()) {
            String address = getString(me.getKey());
            if (address == null)
                continue;
            String[] attributes = getStringArray(cx, me.getValue());
            if (attributes == null || attributes.length == 0)
                continue;
            nm.put(address, Arrays.asList(attributes));
        }

        return AddressMaps.define(name, nm);
    }

    /**
     * Define function that is called for each flow record.
     * <p>
     * Arguments:
     * <ol>
     * <li>flow handler function (required)
     * <li>flow names to run handler with (optional)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args the handler function and optional list of flow names
     * @param funObj ignored
     */
    public static void setFlowHandler(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0)
            return;
        Function f = getFunction(args[0]);
        if (f == null)
            return;

        Set<String> flowNames = null;
        if (args.length > 1) {
            String[] names = getStringArray(cx, args[1]);
            if (names != null && names.length > 0) {
                // A missing or empty names array leaves the filter null, so every flow is passed
                // on.
                flowNames = new HashSet<>(Arrays.asList(names));
            }
        }

        // Only one flow handler per script; clear the existing one before setting another.
        if (global.flowHandler == null) {
            // Handler and name filter are set together under the flowQueue lock that queueFlows
            // holds while reading both. A producer therefore never pairs the new handler with the
            // old filter.
            synchronized (global.proc.flowQueue) {
                global.flowHandler = f;
                global.flowHandlerNames = flowNames;
            }
        } else {
            Context.reportError("flowHandler already defined");
        }
    }

    /**
     * Clear flow handler.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     */
    public static void clearFlowHandler(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        synchronized (global.proc.flowQueue) {
            global.flowHandler = null;
            global.flowHandlerNames = null;
            // Flows already queued are dropped, so none reach a handler set later.
            global.proc.flowQueue.clear();
        }
    }

    /**
     * Define function that is called for each threshold event.
     * <p>
     * Arguments:
     * <ol>
     * <li>event handler function (required)
     * <li>threshold names to run handler with (optional)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args the handler function and optional list of threshold names
     * @param funObj ignored
     */
    public static void setEventHandler(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0)
            return;
        Function f = getFunction(args[0]);
        if (f == null)
            return;

        Set<String> eventNames = null;
        if (args.length > 1) {
            String[] names = getStringArray(cx, args[1]);
            if (names != null && names.length > 0) {
                eventNames = new HashSet<>(Arrays.asList(names));
            }
        }

        if (global.eventHandler == null) {
            // Same lock as queueEvent, so handler and threshold-name filter change together.
            synchronized (global.proc.eventQueue) {
                global.eventHandler = f;
                global.eventHandlerNames = eventNames;
            }
        } else {
            Context.reportError("eventHandler already defined");
        }
    }

    /**
     * Clear event handler.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     */
    public static void clearEventHandler(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        synchronized (global.proc.eventQueue) {
            global.eventHandler = null;
            global.eventHandlerNames = null;
            // Events already queued are dropped with the handler.
            global.proc.eventQueue.clear();
        }
    }

    /**
     * Set periodic interval handler.
     * <p>
     * Arguments:
     * <ol>
     * <li>interval handler function (required)
     * <li>interval at which handler called in seconds (default 5
     * {@link #DEFAULT_INTERVAL}, minimum 1)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args the handler function and optional interval in seconds
     * @param funObj ignored
     */
    public static void setIntervalHandler(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0)
            return;
        Function f = getFunction(args[0]);
        if (f == null)
            return;

        // The interval is at least 1 s: 0 or negative gives 1, while absent or NaN gives 5.
        int interval = args.length > 1 ? Math.max(1, getInt(args[1], DEFAULT_INTERVAL)) : DEFAULT_INTERVAL;

        // The interval handler is read only on the script thread, so no lock is taken here.
        if (global.intervalHandler == null) {
            global.intervalHandler = f;
            global.interval = interval;
        } else {
            Context.reportError("intervalHandler already defined");
        }
    }

    /**
     * Clear periodic interval handler.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     */
    public static void clearIntervalHandler(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        global.intervalHandler = null;
        // The interval returns to the default, so a later handler set without one gets 5 s.
        global.interval = DEFAULT_INTERVAL;
    }

    /**
     * Set http handler. The handler is passed an object built from the
     * request parameters, with the request body added as the "body" property
     * (parsed as JSON for JSON requests). The handler's return value is
     * returned as the response.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args handler function
     * @param funObj ignored
     */
    public static void setHttpHandler(Context cx, Scriptable scope, Object[] args, Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        if (args.length == 0)
            return;
        Function f = getFunction(args[0]);
        if (f == null)
            return;

        if (global.httpHandler == null) {
            // Same lock as queueRequest, so a producer sees the handler change atomically with
            // queuing.
            synchronized (global.proc.requestQueue) {
                global.httpHandler = f;
            }
        } else {
            Context.reportError("httpHandler already defined");
        }
    }

    /**
     * Clear http handler.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     */
    public static void clearHttpHandler(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        JSScript global = (JSScript) getTopLevelScope(scope);

        synchronized (global.proc.requestQueue) {
            global.httpHandler = null;
            // Requests already queued are dropped. Their callers get no response and time out.
            global.proc.requestQueue.clear();
        }
    }

    /**
     * Get version string.
     * 
     * @return version string
     */
    public static String version() {
        return Main.getVersion();
    }

    /**
     * Get analyzer information.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     * @return analyzer information
     */
    public static Object analyzer(Context cx, Scriptable scope, Object[] args, Function funObj) {
        return wrapValue(cx, scope, Main.getAnalyzerInfo());
    }

    /**
     * Get agent information.
     * <p>
     * Arguments:
     * <ol>
     * <li>agents to include - array of IP addresses (optional)
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args optional list of agents to include
     * @param funObj ignored
     * @return agent information
     */
    public static Object agents(Context cx, Scriptable scope, Object[] args, Function funObj) {
        Set<IpAddress> include = null;
        if (args.length > 0) {
            String[] agentString = getStringArray(cx, args[0]);
            // Unparseable addresses are skipped. An absent or empty list passes null.
            if (agentString != null && agentString.length > 0) {
                include = new HashSet<>();
                for (String agent : agentString) {
                    IpAddress ip = IpAddress.parse(agent);
                    if (ip != null) {
                        include.add(ip);
                    }
                }
            }
        }
        return wrapValue(cx, scope, MetricStore.agents(include));
    }

    /**
     * Get metrics for an agent, or for all agents if no agent specified.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args optional agent address
     * @param funObj ignored
     * @return metrics
     */
    public static Object metrics(Context cx, Scriptable scope, Object[] args, Function funObj) {
        String agent = args.length > 0 ? getString(args[0]) : null;
        return wrapValue(cx, scope, agent != null ? MetricStore.agentMetrics(agent) : MetricStore.allMetrics());
    }

    /**
     * Get flow keys.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     * @return flow keys
     */
    public static Object flowKeys(Context cx, Scriptable scope, Object[] args, Function funObj) {
        return wrapValue(cx, scope, MetricStore.flowKeys());
    }

    /**
     * Retrieve metric values.
     * <p>
     * Arguments:
     * <ol>
     * <li>agent
     * <li>metric name
     * <li>optional filter object mapping keys onto arrays of values
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent, metric name, and optional filter
     * @param funObj ignored
     * @return metric values
     */
    public static Object metric(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return null;

        String agent = getString(args[0]);
        String metricName = getString(args[1]);

        if (agent == null || metricName == null)
            return null;

        Map<String, String[]> ranges = null;
        if (args.length > 2) {
            NativeObject no = getNativeObject(args[2]);
            if (no != null) {
                ranges = new HashMap<>();
                for (Map.Entry<?, ?> me : no.entrySet()) {
                    String key = getString(me.getKey());
                    if (key == null)
                        continue;
                    // Filter values that are not array-like are dropped.
                    String[] range = getStringArray(cx, me.getValue());
                    if (range != null)
                        ranges.put(key, range);
                }
            }
        }

        return wrapValue(cx, scope, MetricStore.metric(agent, metricName, ranges));
    }

    /**
     * Retrieve metric table.
     * <p>
     * Arguments:
     * <ol>
     * <li>agent
     * <li>metric name
     * <li>optional filter object mapping keys onto arrays of values
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent, metric name, and optional filter
     * @param funObj ignored
     * @return metric table
     */
    public static Object table(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return null;

        String agent = getString(args[0]);
        String tableName = getString(args[1]);

        if (agent == null || tableName == null)
            return null;

        Map<String, String[]> ranges = null;
        if (args.length > 2) {
            NativeObject no = getNativeObject(args[2]);
            if (no != null) {
                ranges = new HashMap<>();
                for (Map.Entry<?, ?> me : no.entrySet()) {
                    String key = getString(me.getKey());
                    if (key == null)
                        continue;
                    String[] range = getStringArray(cx, me.getValue());
                    if (range != null)
                        ranges.put(key, range);
                }
            }
        }

        return wrapValue(cx, scope, MetricStore.table(agent, tableName, ranges));
    }

    /**
     * Dump metric values.
     * <p>
     * Arguments:
     * <ol>
     * <li>agent
     * <li>metric name
     * <li>optional filter object mapping keys onto arrays of values
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent, metric name, and optional filter
     * @param funObj ignored
     * @return dumped values
     */
    public static Object dump(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return null;

        String agent = getString(args[0]);
        String tableName = getString(args[1]);

        if (agent == null || tableName == null)
            return null;

        Map<String, String[]> ranges = null;
        if (args.length > 2) {
            NativeObject no = getNativeObject(args[2]);
            if (no != null) {
                ranges = new HashMap<>();
                for (Map.Entry<?, ?> me : no.entrySet()) {
                    String key = getString(me.getKey());
                    if (key == null)
                        continue;
                    String[] range = getStringArray(cx, me.getValue());
                    if (range != null)
                        ranges.put(key, range);
                }
            }
        }
        return wrapValue(cx, scope, MetricStore.dump(agent, tableName, ranges));
    }

    /**
     * Retrieve active flows.
     * <p>
     * Arguments:
     * <ol>
     * <li>agent
     * <li>flow name
     * <li>maximum number of flows (optional, default 100)
     * <li>minimum value (optional, default 0)
     * <li>optional filter
     * <li>optional fifth string argument
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args flow arguments
     * @param funObj ignored
     * @return active flows
     */
    public static Object activeFlows(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 2)
            return null;
        String agentStr = getString(args[0]);
        String flowName = getString(args[1]);
        if (agentStr == null || flowName == null) {
            return null;
        }

        // Defaults are 100 for the count and 0.0 for the minimum value when the arguments are
        // absent or NaN.
        return wrapValue(cx, scope,
                MetricStore.activeFlows(agentStr, flowName,
                        args.length > 2 ? getInt(args[2], 100) : 100, args.length > 3 ? getDouble(args[3], 0.0) : 0.0,
                        args.length > 4 ? getString(args[4]) : null, args.length > 5 ? getString(args[5]) : null));
    }

    /**
     * Add BGP neighbor.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * <li>AS number
     * <li>optional local address
     * <li>optional options object with boolean properties as4 (default true),
     * ipv6, nexthop, multipath, flowspec and flowspec6
     * <li>optional success callback
     * <li>optional error callback
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static void bgpAddNeighbor(Context cx, Scriptable scope, Object[] args, Function funObj) throws IOException {
        // arguments
        if (args.length < 2) {
            Context.reportError("missing args");
        }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        if (peer == null) {
            Context.reportError("missing neighbor");
        }

        // An undefined or NaN AS gives -1 and is rejected.
        int as = getInt(args[1], -1);
        if (as < 0) {
            Context.reportError("missing AS");
        }

        Ipv4Address listen = args.length > 2 ? new Ipv4Address(getString(args[2])) : null;

        Scriptable options = args.length > 3 ? getScriptable(args[3]) : null;
        // A null options object makes every lookup return its default, so as4 is on unless set to
        // false.
        boolean as4 = getBooleanValue(options, "as4", true);
        boolean ipv6 = getBooleanValue(options, "ipv6", false);
        boolean nexthop = getBooleanValue(options, "nexthop", false);
        boolean multipath = getBooleanValue(options, "multipath", false);
        boolean flowspec = getBooleanValue(options, "flowspec", false);
        boolean flowspec6 = getBooleanValue(options, "flowspec6", false);

        Function onSuccess = args.length > 4 ? getFunction(args[4]) : null;
        Function onFailure = args.length > 5 ? getFunction(args[5]) : null;

        PendingResponse responder = null;
        if (onSuccess != null || onFailure != null) {
            JSScript global = (JSScript) getTopLevelScope(scope);
            // The responder is created only when a callback is given, and only the bgp code that
            // receives it ends it through complete().
            responder = new PendingResponse(global, cx, scope, onSuccess, onFailure, false);
        }

        Bgp.addNeighbor(peer, as, listen, as4, ipv6, nexthop, multipath, flowspec, flowspec6,
                responder);
    }

    /**
     * Remove BGP neighbor.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static void bgpRemoveNeighbor(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length == 0) {
            Context.reportError("missing arg");
        }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        if (peer != null) {
            Bgp.removeNeighbor(peer);
        }
    }

    private static boolean topologyAgentString(String agent) {
        // convert any alternative forms of topology macros to canonical form
        AgentMacro ag = MetricStore.agentMacro(agent);
        // Alternative forms of a macro are turned into their canonical name first, so only the
        // four names below need matching.
        String agStr = (ag != null ? ag.canonicalName() : agent);

        /*
         * Check to see if topology or part of topology is being used.
         */
        return "ALL".equals(agStr) || "TOPOLOGY".equals(agStr) || "EDGE".equals(agStr) || "CORE".equals(agStr);
    }

    /**
     * Add BGP source.
     * <p>
     * Arguments:
     * <ol>
     * <li>agent address or topology macro (ALL, TOPOLOGY, EDGE, CORE)
     * <li>router address, or object with router and router6 properties
     * <li>optional value, limited to the range 0.002 to 600
     * <li>optional units (default "bytes")
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static void bgpAddSource(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length < 2) {
            Context.reportError("missing args");
        }
        String agent = getString(args[0]);
        if (agent == null) {
            Context.reportError("missing agent");
        }

        InetAddress router = null;
        InetAddress router6 = null;

        Scriptable routers = getScriptable(args[1]);
        if (routers != null) {
            // address specified as attributes
            String routerStr = getStringValue(routers, "router", null);
            String router6Str = getStringValue(routers, "router6", null);
            router = routerStr != null ? InetAddress.getByName(routerStr) : null;
            router6 = router6Str != null ? InetAddress.getByName(router6Str) : null;
        } else {
            InetAddress addr = InetAddress.getByName(getString(args[1]));
            // A 4-byte address is taken as the IPv4 router, and any other length as router6.
            if (addr != null) {
                // address specified as IPv4 or IPv6 string
                if (addr.getAddress().length == 4) {
                    router = addr;
                } else {
                    router6 = addr;
                }
            }
        }

        if (router == null && router6 == null) {
            Context.reportError("missing router");
        }

        if (router != null && router.getAddress().length != 4) {
            Context.reportError("bad router");
        }

        if (router6 != null && router6.getAddress().length != 16) {
            Context.reportError("bad router6");
        }

        // The threshold is clamped to 0.002..600: 1000 gives 600 and 0 gives 0.002. When absent or
        // NaN, Flows.defaultThreshold is clamped instead.
        double threshold = Math.max(0.002, Math.min(600.0, args.length > 2 ? getDouble(args[2], Flows.defaultThreshold) : Flows.defaultThreshold));

        String units = args.length > 3 ? getString(args[3], "bytes") : "bytes";

        // Topology macros register a topology source; any other agent must parse as an address.
        if(topologyAgentString(agent)) {
            Bgp.addTopologySource(agent, MetricStore.agentMacro(agent), router, router6, threshold, units);
        } else {
            IpAddress ip = IpAddress.parse(agent);
            if (ip == null) {
                Context.reportError("bad agent " + agent);
            }
            Bgp.addSource(ip, router, router6, threshold, units);
        }


    }

    /**
     * Remove BGP source.
     * <p>
     * Arguments:
     * <ol>
     * <li>agent address or topology macro
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static void bgpRemoveSource(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length == 0) {
            Context.reportError("missing arg");
        }

        String agent = getString(args[0]);
        if (agent == null) {
            Context.reportError("missing agent");
        }

        if(topologyAgentString(agent)) {
            Bgp.removeTopologySource();
        } else {
            IpAddress ip = IpAddress.parse(agent);
            if (ip != null) {
                Bgp.removeSource(ip);
            }
        }
    }

    /**
     * Set next hop mappings. Takes an object that maps agent addresses onto
     * MAC addresses; invalid entries are skipped.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */

    public static void bgpSetNextHops(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        // arguments
        if (args.length == 0) {
            Context.reportError("missing arg");
        }

        NativeObject arg = getNativeObject(args[0]);
        if (arg == null) {
            Context.reportError("missing arg");
        }

        Map<IpAddress, MacAddress> nextHops = new HashMap<>();
        for (Map.Entry<?, ?> e : arg.entrySet()) {
            IpAddress agent = IpAddress.parse(getString(e.getKey()));
            if (agent == null)
                continue;
            String macStr = getString(e.getValue());
            try {
                // An entry whose value is not a valid MAC is skipped, not reported.
                MacAddress mac = new MacAddress(macStr);
                nextHops.put(agent, mac);
            } catch (ParseException | NumberFormatException ex) {
            }
        }
        Bgp.setNextHops(nextHops);
    }

    /**
     * Clear next hop mappings.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args ignored
     * @param funObj ignored
     */
    public static void bgpClearNextHops(Context cx, Scriptable scope, Object[] args,
            Function funObj) {
        Bgp.clearNextHops();
    }

    /**
     * Returns the prefix matching an address in the routes from a neighbor.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * <li>address
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static Object bgpPrefixForAddress(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length < 2) {
            Context.reportError("missing args");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        IpAddress prefixIp = IpAddress.parse(getString(args[1]));

        return wrapValue(cx, scope, Bgp.prefixForAddress(neighborIp, prefixIp, MetricStore.snapshot()));
    }

    public static Object bgpTopPrefixes(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length == 0) {
            return null;
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        return wrapValue(cx, scope, Bgp.topPrefixes(neighborIp, false,
                args.length > 1 ? getInt(args[1], 100) : 100, args.length > 2 ? getDouble(args[2], 0.0) : 0.0,
                args.length > 3 ? getString(args[3]) : null, args.length > 4 ? getBoolean(args[4]) : false,
                args.length > 5 ? getInt(args[5], 0) : 0, args.length > 6 ? getBoolean(args[6]) : false,
                MetricStore.snapshot()));
    }

    public static Object bgpTopPrefixes6(Context cx, Scriptable scope, Object[] args,
    Function funObj) throws IOException {
        // arguments
        if (args.length == 0) {
        return null;
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        return wrapValue(cx, scope, Bgp.topPrefixes(neighborIp,true,
        args.length > 1 ? getInt(args[1], 100) : 100,
        args.length > 2 ? getDouble(args[2], 0.0) : 0.0,
        args.length > 3 ? getString(args[3]) : null,
        args.length > 4 ? getBoolean(args[4]) : false,
        args.length > 5 ? getInt(args[5], 0) : 0,
        args.length > 6 ? getBoolean(args[6]) : false,
        MetricStore.snapshot()));
    }


    /**
     * Add BGP route. The following properties are supported through the spec
     * argument map:
     * <ul>
     * <li>prefix
     * <li>nexthop
     * <li>nexthoplinklocal
     * <li>aspath
     * <li>origin
     * <li>communities
     * <li>med
     * <li>localpref
     * </ul>
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * <li>spec
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static boolean bgpAddRoute(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length < 2) {
            Context.reportError("missing argument");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        if (neighborIp == null) {
            Context.reportError("missing router");
        }

        Scriptable spec = getScriptable(args[1]);
        if (neighborIp == null) {
            Context.reportError("missing spec");
        }

        String prefix = getStringValue(spec, "prefix", null);
        String nexthop = getStringValue(spec, "nexthop", null);
        String nexthopLinkLocal = getStringValue(spec, "nexthoplinklocal", null);
        String aspath = getStringValue(spec, "aspath", null);
        String origin = getStringValue(spec, "origin", null);
        String communities = getStringValue(spec, "communities", null);
        long v = getLongValue(spec, "med", -1);
        // A negative med or localpref, including the -1 default when absent, is passed as null.
        Long med = v >= 0 ? v : null;
        v = getLongValue(spec, "localpref", -1);
        Long localPref = v >= 0 ? v : null;

        return Bgp.addRoute(neighborIp, prefix, nexthop, nexthopLinkLocal, aspath, origin, med,
                localPref, communities);
    }

    public static boolean bgpRemoveRoute(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length < 2) {
            Context.reportError("missing argument");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        String prefix = getString(args[1]);

        return Bgp.removeRoute(neighborIp, prefix);
    }

    /**
     * Get BGP route.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * <li>prefix
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static Object bgpGetRoute(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length < 2) {
            Context.reportError("missing argument");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));

        String prefix = getString(args[1]);

        return wrapValue(cx, scope, Bgp.getRoute(neighborIp, prefix));
    }

    /**
     * Get BGP routes.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static Object bgpRoutes(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws IOException {
        // arguments
        if (args.length == 0) {
            Context.reportError("missing argument");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));

        return wrapValue(cx, scope, Bgp.routes(neighborIp));
    }

    /**
     * Get number of BGP routes.
     * 
     * @param neighbor neighbor address
     * @return route count
     */
    public static int bgpRouteCount(String neighbor) throws IOException {
        return Bgp.routeCount(InetAddress.getByName(neighbor));
    }

    private static Map<String, Map<String, String>> getFlowSpec(Scriptable spec) {
        Map<String,Map<String,String>> flowSpec = new HashMap<>();
        // match and then are read only when they are plain objects. Entries with an absent key or
        // value are dropped.
        if(spec.has("match", spec) && spec.get("match", spec) instanceof NativeObject) {
            NativeObject m = (NativeObject) spec.get("match", spec);
            Map<String,String> match = new HashMap<>();
            for(Map.Entry<?, ?> e : m.entrySet()) {
                String key = getString(e.getKey());
                String value = getString(e.getValue());
                if(key != null && value != null) match.put(key, value);
            }
            // An empty section is left out of the result.
            if(!match.isEmpty()) flowSpec.put("match", match);
        }
        if(spec.has("then", spec)) {
            spec.get("then", spec);
            if(spec.get("then", spec) instanceof NativeObject) {
                NativeObject m = (NativeObject) spec.get("then", spec);
                Map<String,String> then = new HashMap<>();
                for(Map.Entry<?, ?> e : m.entrySet()) {
                    String key = getString(e.getKey());
                    String value = getString(e.getValue());
                    if(key != null && value != null) then.put(key, value);
                }
                if(!then.isEmpty()) flowSpec.put("then", then);
            }
        }

        return flowSpec;
    }

    /**
     * Add BGP FlowSpec rule.
     * 
     * Arguments:
     * <ol>
     * <li>neighbor address
     * <li>spec - {match:{...},then:{...}}
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     * @return result of adding the rule
     */
    public static boolean bgpAddFlow(Context cx, Scriptable scope, Object[] args, Function funObj)
            throws IOException {
        if (args.length < 2) {
            Context.reportError("missing args");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        if (neighborIp == null) {
            Context.reportError("missing error");
        }

        Scriptable spec = getScriptable(args[1]);
        if (spec == null) {
            Context.reportError("missing spec");
        }

        return Bgp.addFlow(neighborIp, getFlowSpec(spec));
    }

    /**
     * Remove BGP FlowSpec rule.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * <li>spec - {match:{...},then:{...}}
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     * @return result of removing the rule
     */
    public static boolean bgpRemoveFlow(Context cx, Scriptable scope, Object[] args, Function funObj)
            throws IOException {
        if (args.length < 2) {
            Context.reportError("missing args");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        if (neighborIp == null) {
            Context.reportError("missing error");
        }

        Scriptable spec = getScriptable(args[1]);
        if (spec == null) {
            Context.reportError("missing spec");
        }

        return Bgp.removeFlow(neighborIp, getFlowSpec(spec));
    }

    /**
     * Get BGP FlowSpec rules.
     * <p>
     * Arguments:
     * <ol>
     * <li>neighbor address
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args arguments
     * @param funObj ignored
     */
    public static Object bgpFlows(Context cx, Scriptable scope, Object[] args, Function funObj)
            throws IOException {
        // arguments
        if (args.length == 0) {
            Context.reportError("missing argument");
        }

        InetAddress neighborIp = InetAddress.getByName(getString(args[0]));
        if (neighborIp == null) {
            Context.reportError("missing router");
        }

        return wrapValue(cx, scope, Bgp.flows(neighborIp));
    }

    /**
     * Get number of BGP FlowSpec rules.
     * 
     * @param neighbor neighbor address
     * @return rule count
     */
    public static int bgpFlowCount(String neighbor) throws IOException {
        return Bgp.flowCount(InetAddress.getByName(neighbor));
    }

    /**
     * Retrieves a flow value.
     * <p>
     * Arguments:
     * <ol>
     * <li>Agent
     * <li>Data source
     * <li>Flow key
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args flow arguments
     * @param funObj ignored
     * @return value
     */
    public static Double flowValue(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 3)
            return null;

        return MetricStore.flowValue(getString(args[0]), getString(args[1]),
                getString(args[2]));
    }

    /**
     * Retrieves flow values.
     * <p>
     * Arguments:
     * <ol>
     * <li>Agent
     * <li>Data source
     * <li>Flow key
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args flow arguments
     * @param funObj ignored
     * @return flow values
     */
    public static Object flowValues(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 3)
            return null;

        return wrapValue(cx, scope, MetricStore.flowValues(getString(args[0]), getString(args[1]), getString(args[2])));
    }

    /**
     * Returns data source information for agent and data source.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args agent and data source
     * @param funObj ignored
     * @return data source information
     */
    public static Object datasourceInfo(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length < 2)
            return null;

        return wrapValue(cx, scope, MetricStore.datasourceInfo(getString(args[0]),
                getString(args[1])));
    }

    /**
     * Retrieve locations where a flow has been observed.
     * <p>
     * Arguments:
     * <ol>
     * <li>Agent
     * <li>Data source
     * <li>Flow key
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args flow arguments
     * @param funObj ignored
     * @return flow locations
     */
    public static Object flowLocations(Context cx, Scriptable scope, Object[] args,
            Function funObj) {

        if (args.length < 3)
            return null;

        return wrapValue(cx, scope, MetricStore.flowLocations(getString(args[0]),
                getString(args[1]), getString(args[2])));
    }

    /**
     * Checks if a threshold has triggered for the given three arguments and
     * optional fourth argument.
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args three string arguments and an optional fourth
     * @param funObj ignored
     * @return true if triggered
     */
    public static boolean thresholdTriggered(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length < 3)
            return false;

        return MetricStore.thresholdTriggered(getString(args[0]), getString(args[1]),
                getString(args[2]), args.length > 3 ? getString(args[3]) : null);
    }

    /**
     * Define a tenant.
     * <p>
     * Arguments:
     * <ol>
     * <li>name
     * <li>optional string
     * <li>optional integer (default -1)
     * <li>optional filter object mapping keys onto arrays of values
     * </ol>
     * 
     * @param cx JavaScript context
     * @param scope JavaScript execution scope
     * @param args tenant parameters
     * @param funObj ignored
     * @return value - boolean indicating success
     */
    public static boolean setTenant(Context cx, Scriptable scope, Object[] args,
            Function funObj) {

        if (args.length < 1)
            return false;

        String region = getString(args[0]);
        String agent = args.length > 1 ? getString(args[1]) : null;
        // slot defaults to -1 when absent or NaN.
        int slot = args.length > 2 ? getInt(args[2], -1) : -1;

        NativeObject no = args.length > 3 ? getNativeObject(args[3]) : null;
        Map<String, List<String>> fil_map = null;
        if (no != null) {
            fil_map = new HashMap<>();
            for (Map.Entry<?, ?> e : no.entrySet()) {
                String key = getString(e.getKey());
                if (key == null)
                    continue;
                String[] filters = getStringArray(cx, e.getValue());
                if (filters != null) {
                    fil_map.put(key, Arrays.asList(filters));
                }
            }
        }

        return CollectorFilters.setCollector(region, agent, slot, fil_map);
    }

    public static Scriptable dnsGetAllByName(Context cx, Scriptable scope, Object[] args,
            Function funObj) throws UnknownHostException, SecurityException {
        // With no argument, getAllByName(null) returns the loopback addresses. An unknown host
        // throws UnknownHostException to the script.
        InetAddress[] addresses = InetAddress.getAllByName(
                args.length > 0 ? getString(args[0]) : null);
        Scriptable a = cx.newArray(scope, addresses.length);
        for (int i = 0; i < addresses.length; i++)
            a.put(i, a, IpAddress.format(addresses[i]));
        return a;
    }

    private final static class Timer implements Comparable<Timer> {
        int id;
        Function function;
        Object[] args = ScriptRuntime.emptyArgs;
        long dueTime;

        @Override
        public int compareTo(Timer that) {
            // Ordering by due time makes peek() return the earliest timer. Timers with equal due
            // times have no defined order.
            return Long.compare(this.dueTime, that.dueTime);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Timer)
                return this.id == ((Timer) o).id;
            return false;
        }

        @Override
        public int hashCode() {
            return id;
        }

    }

    public static Object setTimeout(Context cx, Scriptable scope, Object[] args, Function funObj) {

        if (args.length > 0 && args[0] instanceof Function) {
            Function function = (Function) args[0];
            JSScript global = (JSScript) getTopLevelScope(scope);
            // Ids start at 1 in each script and increase by one per call.
            int id = ++global.lastTimeoutId;
            Timer timerEvent = new Timer();
            timerEvent.id = id;
            timerEvent.function = function;
            int delay = 0;
            if (args.length > 1) {
                // The delay goes through ToInt32. A negative or absent delay makes the timer due
                // at once; it fires on the next loop pass, never inside this call.
                delay = ScriptRuntime.toInt32(args[1]);
            }
            timerEvent.dueTime = System.currentTimeMillis() + delay;

            if (args.length > 2) {
                timerEvent.args = new Object[args.length - 2];
                // Arguments after the delay are passed to the callback when it fires.
                System.arraycopy(args, 2, timerEvent.args, 0, timerEvent.args.length);
            }
            global.timers.put(id, timerEvent);
            global.timerQueue.add(timerEvent);
            return id;
        } else {
            Context.reportError("Expected first argument to be a function");
        }
        return null;
    }

    public static Object clearTimeout(Context cx, Scriptable scope, Object[] args, Function funObj) {
        if (args.length == 0) {
            throw ScriptRuntime.typeError("Expected function parameter");
        }

        int id = ScriptRuntime.toInt32(args[0]);

        JSScript global = (JSScript) getTopLevelScope(scope);
        // An unknown or already-fired id does nothing.
        Timer timer = global.timers.remove(id);
        if (timer != null) {
            global.timerQueue.remove(timer);
        }
        return Undefined.instance;
    }

    private final static class ScriptHeader {
        String copyright;
        String date;
        String version;
        String description;
        String wrapGlobals;
        String author;

        ScriptHeader(String path) {
            // Matches "// key: value" lines anywhere in the file. For example, "// version: 1.2"
            // sets version to "1.2". Key names are matched case-insensitively, and a repeated key
            // keeps its last value.
            Pattern entryPattern = Pattern.compile("^//\\s*(\\w+)\\s*:(.*)");
            // An unreadable file leaves every field null; read errors are ignored.
            try (FileReader fr = new FileReader(path);
                    BufferedReader br = new BufferedReader(fr);) {
                String s;
                while ((s = br.readLine()) != null) {
                    Matcher m = entryPattern.matcher(s);
                    if (!m.matches())
                        continue;
                    String key = m.group(1);
                    String value = m.group(2).trim();

                    if ("author".equalsIgnoreCase(key)) {
                        author = value;
                    } else if ("date".equalsIgnoreCase(key)) {
                        date = value;
                    } else if ("version".equalsIgnoreCase(key)) {
                        version = value;
                    } else if ("description".equalsIgnoreCase(key)) {
                        description = value;
                    } else if ("copyright".equalsIgnoreCase(key)) {
                        copyright = value;
                    } else if ("wrapglobals".equalsIgnoreCase(key)) {
                        wrapGlobals = value;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private final static class HttpRequest {
        final Map<String, Object> params;
        final String body;
        final boolean jsonBody;
        /**
         * response and done are written by the script thread under this object's monitor and read
         * by the requesting thread after its wait.
         */
        String response;
        boolean done;

        HttpRequest(Map<String, Object> params, String body, boolean jsonBody) {
            this.params = params;
            this.body = body;
            this.jsonBody = jsonBody;
            this.response = null;
            this.done = false;
        }
    }

    /**
     * Names of the static functions exposed to scripts.
     */
    private final static String[] JS_FUN_NAMES = {
            "hostForIP", "hostForIP6", "hostForMAC",
            "ipRangeToCidrList", "mask",
            "base64Encode", "base64Decode",
            "getSystemProperty", "getSystemPropertyNames", "getenv",
            "baselineCreate", "baselineCheck", "baselineStatistics", "baselineReset", "baselineDelete",
            "setForward", "clearForward",
            "storeSet", "storeGet", "storeDelete", "storeKeys",
            "sharedSet", "sharedGet", "sharedDelete", "sharedKeys",
            "logFine", "logInfo", "logWarning", "logSevere",
            "md5", "http", "http2", "httpAsync",
            "formatDate", "formatNumber",
            "runCmd", "runCmdAsync",
            "nodeName", "ifName", "topologyVersion", "topologyTags",
            "topologyNodeTag", "topologyPortTag", "topologyLinkTag",
            "topologyDiameter",
            "topologyShortestPath", "topologyShortestPaths",
            "topologyMinimumSpanningTree",
            "topologyNodesForAgent", "topologyAgentForNode",
            "topologyNodeNames", "topologyNodePortNames", "topologyNodeLinks",
            "topologyLinkNames", "topologyLink",
            "topologyInterfaceToLink", "topologyInterfaceToPort",
            "topologyPortToInterface", "topologyLinkToInterfaces",
            "topologyLinkMetric",
            "topologyLocatedHostMacs", "topologyLocateHostMac",
            "topologyLocateHostIP", "topologyLocateHostIP6",
            "topologyLocateHostAgent", "topologyLocateHostUUID",
            "graphite",
            "syslog",
            "include",
            "scriptdir",
            "setFlow", "clearFlow", "setThreshold", "clearThreshold",
            "setGroups", "lookupGroup", "setMap",
            "setTopology", "getTopology", "setFlowHandler", "clearFlowHandler",
            "setEventHandler", "clearEventHandler",
            "setIntervalHandler", "clearIntervalHandler", "setHttpHandler", "clearHttpHandler",
            "version", "analyzer",
            "agents", "metrics", "flowKeys", "metric", "table", "dump", "activeFlows",
            "bgpAddNeighbor", "bgpRemoveNeighbor",
            "bgpAddSource", "bgpRemoveSource",
            "bgpSetNextHops", "bgpClearNextHops",
            "bgpPrefixForAddress", "bgpTopPrefixes", "bgpTopPrefixes6", "bgpAddRoute", "bgpGetRoute", "bgpRoutes",
            "bgpRemoveRoute", "bgpRouteCount",
            "bgpFlows", "bgpAddFlow", "bgpRemoveFlow", "bgpFlowCount",
            "flowValue", "flowValues", "datasourceInfo", "flowLocations", "thresholdTriggered",
            "setTenant",
            "dnsGetAllByName",
            "setTimeout", "clearTimeout"};

    static class ScriptThread extends Thread {
        final String fileKey;
        final String file;
        final ScriptHeader header;

        volatile JSScript scope;

        /**
         * Guarded by header's monitor; set by signal() and cleared by the script loop.
         */
        boolean notified;

        boolean gracefulExit;
        String error;

        /**
         * The received and lost counters of each queue are guarded by that queue's lock.
         */
        final Deque<ThresholdEvent> eventQueue;
        long eventsReceived;
        int eventsLost;

        final Deque<FlowRecord> flowQueue;
        long flowsReceived;
        int flowsLost;

        final Deque<HttpRequest> requestQueue;
        long requestsReceived;
        int requestsLost;

        final Deque<Task> responseQueue;
        /**
         * Written under the responseQueue lock. The script loop's while condition also reads it
         * without the lock.
         */
        boolean hasPendingResponses;

        ScriptThread(String fileKey, String file) {
            this.fileKey = fileKey;
            this.file = file;
            this.header = new ScriptHeader(file);

            this.eventQueue = new ArrayDeque<ThresholdEvent>();
            this.eventsReceived = 0L;
            this.eventsLost = 0;

            this.flowQueue = new ArrayDeque<FlowRecord>();
            this.flowsReceived = 0L;
            this.flowsLost = 0;

            this.requestQueue = new ArrayDeque<HttpRequest>();
            this.requestsReceived = 0L;
            this.requestsLost = 0;

            this.responseQueue = new ArrayDeque<Task>();
            this.hasPendingResponses = false;

            this.notified = false;

            this.gracefulExit = true;
            this.error = null;
        }

        @Override
        public void run() {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "{0} started", file);
            }
            // try-with-resources exits the Rhino context however the script ends: normal exit,
            // script error or interrupt.
            try (Context cx = ContextFactory.getGlobal().enterContext()) {
                scope = new JSScript(fileKey, file, this);
                cx.setLanguageVersion(250);
                // compile scripts to JVM bytecode
                cx.setInterpretedMode(false);
                cx.setLocale(Locale.US);
                // deny scripts access to Java classes
                cx.setClassShutter(name -> false);
                // The standard objects are set up without Rhino's Java package bridges. Together
                // with the class shutter above, this leaves scripts with the ECMAScript built-ins
                // and the functions defined below.
                Scriptable initializedScope = cx.initSafeStandardObjects(scope);

                ScriptableObject glob = scope;
                // A "// wrapGlobals: name" header line installs the API functions on a new object
                // bound to that name instead of on the global object. For example, "//
                // wrapGlobals: rt" makes setFlow callable as rt.setFlow.
                if (header.wrapGlobals != null) {
                    glob = (ScriptableObject) cx.newObject(scope);
                    scope.put(header.wrapGlobals, scope, glob);
                }

                // Each name is bound to the public static method of the same name in this class,
                // so every entry in JS_FUN_NAMES needs such a method. DONTENUM keeps the functions
                // out of for-in enumeration.
                glob.defineFunctionProperties(JS_FUN_NAMES, JSScript.class, ScriptableObject.DONTENUM);

                try (FileReader script = new FileReader(file)) {
                    // Top-level script code runs once here. Afterwards only the handlers, timers
                    // and asynchronous work it registered keep the thread alive.
                    cx.evaluateReader(initializedScope, script, file, 1, null);
                }
                // prompt carries from one pass to the next. It is true when a queue still had
                // items after this pass took one, so the next pass does not sleep.
                boolean prompt = false;
                // The thread keeps running while any handler, timer or outstanding asynchronous
                // request exists, or while a response is still queued. Once all are gone the loop
                // ends and the thread stops with gracefulExit still true.
                while (scope.hasHandlers() || hasPendingResponses) {
                    long now = System.currentTimeMillis();
                    // The interval is read once per period. A change made by setIntervalHandler or
                    // clearIntervalHandler takes effect from the next period, and the current one
                    // still ends on the old boundary.
                    final long intervalMs = TICKMS * scope.interval;
                    // Periods are aligned to wall-clock multiples of the interval, not to when the
                    // last one ended. With a 5 s interval and now = 12,345 ms, now % 5000 = 2,345,
                    // so intervalEnd = 10,000 + 5,000 = 15,000. A period that overruns skips the
                    // boundaries it missed rather than firing once for each.
                    final long intervalEnd = now - (now % intervalMs) + intervalMs;
                    while ((now = System.currentTimeMillis()) < intervalEnd) {
                        // Each pass runs pending promise jobs, fires at most one expired timer,
                        // and takes at most one item from each of the event, flow, request and
                        // response queues. A busy queue therefore cannot starve the others or the
                        // timers.
                        cx.processMicrotasks();
                        // check for timers to expire
                        long waitMs = Long.MAX_VALUE;
                        Timer timer = scope.timerQueue.peek();
                        if (timer != null) {
                            // Time until the earliest timer is due; it becomes the upper bound on
                            // how long this pass may sleep.
                            waitMs = timer.dueTime - now;
                            // Removal from both the queue and the id map happens before the call.
                            // A clearTimeout for its own id from inside the callback finds
                            // nothing, and a setTimeout made inside it is queued normally.
                            if (waitMs <= 0) {
                                // timer has expired, execute it
                                scope.timerQueue.remove();
                                scope.timers.remove(timer.id);
                                timer.function.call(cx, initializedScope, initializedScope, timer.args);
                                Timer nextTimer = scope.timerQueue.peek();
                                // Only one timer fires per pass. If the next one is already due,
                                // waitMs is zero or negative, the wait below is skipped, and the
                                // following pass fires it without sleeping.
                                waitMs = nextTimer != null ? nextTimer.dueTime - now : Long.MAX_VALUE;
                            }
                        }
                        // wait for notification or timeout
                        synchronized (header) {
                            // header doubles as the wake-up monitor, and signal() sets notified
                            // under the same lock. A notification that arrives after this pass
                            // checked the queues is therefore not lost: the flag makes this pass
                            // skip the wait instead of sleeping through it. prompt is set when a
                            // queue still held items after one was taken, and it also skips the
                            // wait.
                            if (!prompt && !notified) {
                                long wait = Math.min(waitMs, intervalEnd - now);
                                // wait(0) would block until notified with no timeout at all. A
                                // zero or negative remaining time must therefore skip the call
                                // rather than pass it on.
                                if (wait > 0) {
                                    header.wait(wait);
                                }
                            }
                            prompt = false;
                            notified = false;
                        }
                        if (scope.eventHandler != null) {
                            ThresholdEvent evt = null;
                            synchronized (eventQueue) {
                                if (!eventQueue.isEmpty()) {
                                    // Producers add at the head and this takes from the tail, so
                                    // events are handled in arrival order.
                                    evt = eventQueue.removeLast();
                                    // more events to process?
                                    prompt |= !eventQueue.isEmpty();
                                }
                            }
                            if (evt != null) {
                                Scriptable event = cx.newObject(initializedScope);
                                event.put("agent", event, evt.agent().toString());
                                event.put("dataSource", event, evt.dataSource());
                                event.put("metric", event, evt.metric());
                                event.put("threshold", event, evt.threshold());
                                event.put("value", event, evt.value());
                                event.put("timestamp", event, evt.timestamp());

                                event.put("thresholdID", event, evt.thresholdId());
                                event.put("eventID", event, evt.eventId());

                                String flowKeys = evt.flowKey();
                                if (flowKeys != null) {
                                    event.put("flowKey", event, flowKeys);
                                }

                                double[] vals = evt.values();
                                if (vals != null) {
                                    Scriptable va = cx.newArray(initializedScope, vals.length);
                                    for (int i = 0; i < vals.length; i++)
                                        va.put(i, va, vals[i]);
                                    event.put("values", event, va);
                                }

                                scope.eventHandler.call(cx, initializedScope, initializedScope, new Object[]{event});
                            }
                        }
                        // we may have been woken up by new data
                        if (scope.flowHandler != null) {
                            FlowRecord flow = null;
                            synchronized (flowQueue) {
                                if (!flowQueue.isEmpty()) {
                                    // Same head/tail discipline as events: flows reach the handler
                                    // in the order they were queued.
                                    flow = flowQueue.removeLast();
                                    // more flows to process?
                                    prompt |= !flowQueue.isEmpty();
                                }
                            }
                            if (flow != null) {
                                Scriptable jsflow = cx.newObject(initializedScope);
                                jsflow.put("name", jsflow, flow.name());
                                jsflow.put("agent", jsflow, flow.agent().toString());
                                jsflow.put("dataSource", jsflow, flow.dataSource());
                                jsflow.put("value", jsflow, flow.value());
                                jsflow.put("start", jsflow, flow.start());
                                jsflow.put("end", jsflow, flow.end());
                                jsflow.put("flowID", jsflow, flow.flowId());
                                jsflow.put("flowKeys", jsflow, flow.flowKeys());

                                double[] vals = flow.values();
                                if (vals != null) {
                                    Scriptable va = cx.newArray(initializedScope, vals.length);
                                    for (int i = 0; i < vals.length; i++)
                                        va.put(i, va, vals[i]);
                                    jsflow.put("values", jsflow, va);
                                }

                                scope.flowHandler.call(cx, initializedScope, initializedScope,
                                        new Object[]{jsflow});
                            }
                        }
                        if (scope.httpHandler != null) {
                            HttpRequest req = null;
                            synchronized (requestQueue) {
                                if (!requestQueue.isEmpty()) {
                                    // Requests are taken oldest first, in the order queueRequest
                                    // added them.
                                    req = requestQueue.removeLast();
                                    prompt |= !requestQueue.isEmpty();
                                }
                            }
                            if (req != null) {
                                // convert arguments into JavaScript object
                                Object args = wrapValue(cx, initializedScope, req.params);
                                // The body is attached only when the parameters wrapped to a
                                // JavaScript object. A null params map wraps to null, and the
                                // handler then receives null with no body.
                                if (req.body != null && args != null && args instanceof Scriptable) {
                                    Scriptable jsargs = (Scriptable) args;
                                    if (req.jsonBody) {
                                        try {
                                            // A body that fails to parse is not fatal. The handler
                                            // is still called, with an "error" property describing
                                            // the failure in place of "body".
                                            Object json = NativeJSON.parse(cx, initializedScope, req.body, NULL_CALLABLE);
                                            jsargs.put("body", jsargs, json);
                                        } catch (Exception e) {
                                            if (LOGGER.isLoggable(Level.FINE))
                                                LOGGER.log(Level.FINE, "JSON.parse {0}", e.getMessage());
                                            jsargs.put("error", jsargs, "JSON.parse " + e.getMessage());
                                        }
                                    } else {
                                        jsargs.put("body", jsargs, req.body);
                                    }
                                }
                                try {
                                    Object result = scope.httpHandler.call(cx, initializedScope, initializedScope,
                                            new Object[]{args});
                                    // An undefined or null handler result leaves response null,
                                    // and handleRequest returns that null as the response.
                                    if (ok(result)) {
                                        if (req.jsonBody) {
                                            try {
                                                // Indentation comes from HttpSettings.jsonIndent;
                                                // zero or negative produces compact JSON. If
                                                // stringify throws, the plain string form of the
                                                // result is sent instead.
                                                req.response = Context.toString(NativeJSON.stringify(cx, initializedScope,
                                                        result, null,
                                                        HttpSettings.jsonIndent > 0 ? Integer.valueOf(HttpSettings.jsonIndent) : null));
                                            } catch (Exception e) {
                                                if (LOGGER.isLoggable(Level.FINE))
                                                    LOGGER.log(Level.FINE, "JSON.stringify {0}", e.getMessage());
                                                req.response = Context.toString(result);
                                            }
                                        } else {
                                            req.response = Context.toString(result);
                                        }
                                    }
                                } catch (JavaScriptException e) {
                                    // A value thrown by the handler becomes the response text. For
                                    // example, throw "not_found" gives "ERROR_NOT_FOUND". Other
                                    // exceptions leave this block, end the script thread, and
                                    // leave the caller to time out.
                                    req.response = "ERROR_" + Context.toString(e.getValue()).toUpperCase();
                                }
                                // done and notifyAll run under req's monitor, which queueRequest
                                // holds from before queuing until its wait() releases it. This
                                // block therefore cannot notify before the requesting thread is
                                // waiting.
                                synchronized (req) {
                                    req.done = true;
                                    req.notifyAll();
                                }
                            }
                        }
                        if (hasPendingResponses) {
                            Task result = null;
                            synchronized (responseQueue) {
                                if (!responseQueue.isEmpty()) {
                                    // Responses are added at the tail by submit() and taken from
                                    // the head, so callbacks run in the order replies arrived.
                                    result = responseQueue.removeFirst();
                                }
                                // hasPendingResponses is written only under the responseQueue
                                // lock, here and in submit(). Clearing it once the queue is empty
                                // lets the outer loop end when nothing else is pending.
                                hasPendingResponses = !responseQueue.isEmpty();
                                prompt |= hasPendingResponses;
                            }
                            if (result != null) {
                                result.invoke();
                            }
                        }
                    }
                    if (scope.intervalHandler != null) {
                        // The handler receives the period end in epoch milliseconds, for example
                        // 15,000 in the alignment example above, not the time the call actually
                        // happens.
                        scope.intervalHandler.call(cx, initializedScope, initializedScope, new Object[]{intervalEnd});
                    }
                }
            } catch (InterruptedException ex) {
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            } catch (WrappedException ex) {
                // java exception
                gracefulExit = false;
                // An exception escaping any handler, timer or callback lands in one of these catch
                // blocks. It ends the whole script thread, and the exit is marked as not graceful.
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "{0} {1}#{2} {3}",
                            new Object[]{file, ex.sourceName(), ex.lineNumber(),
                                    ex.getWrappedException().toString()});
            } catch (EvaluatorException | JavaScriptException | EcmaError ex) {
                // exception from processing script
                gracefulExit = false;
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "{0} {1}#{2} {3}",
                            new Object[]{file, ex.sourceName(), ex.lineNumber(),
                                    ex.details()});
            } catch (FileNotFoundException e) {
                gracefulExit = false;
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "{0} {1}", new Object[]{file, e.toString()});
            } catch (IOException e) {
                gracefulExit = false;
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "{0} {1}", new Object[]{file, e.toString()});
            } catch (Exception e) {
                gracefulExit = false;
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.log(Level.WARNING, "{0} {1}", new Object[]{file, e.toString()});
            } finally {
                // Drops the reference to the script's global object once the thread has finished.
                scope = null;
            }
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "{0} stopped", file);
            }
        }

        private void signal() {
            synchronized (header) {
                notified = true;
                header.notifyAll();
            }
        }

        void submit(Task task) {
            synchronized (responseQueue) {
                responseQueue.add(task);
                hasPendingResponses = true;
            }
            signal();
        }

        private void queueFlows(List<FlowRecord> flows) {
            // lock free check before synchronizing
            JSScript js = scope;
            if (js == null || js.flowHandler == null)
                return;
            boolean added = false;
            synchronized (flowQueue) {
                // Checked again under the lock, because the handler may have been cleared between
                // the unlocked check and here.
                if (js.flowHandler != null) {
                    for (FlowRecord flow : flows) {
                        // if flow names specified, only queue named flows
                        if (js.flowHandlerNames != null && !js.flowHandlerNames.contains(flow.name()))
                            continue;
                        flowsReceived++;
                        // The queue is capped at MAX_FLOWS, 1000 by default, and excess flows are
                        // counted in flowsLost. flowsReceived counts only flows that passed the
                        // name filter.
                        if (flowQueue.size() < MAX_FLOWS) {
                            flowQueue.addFirst(flow);
                            added = true;
                        } else {
                            flowsLost++;
                        }
                    }
                }
            }
            // The script thread is signalled after the lock is released, and only when something
            // was added.
            if (added) {
                signal();
            }
        }

        private void queueEvent(ThresholdEvent event) {
            // lock free check before synchronizing
            JSScript js = scope;
            if (js == null || js.eventHandler == null)
                return;
            boolean added = false;
            synchronized (eventQueue) {
                if (js.eventHandler != null) {
                    // A name filter matches on the event's threshold id.
                    if (js.eventHandlerNames == null || js.eventHandlerNames.contains(event.thresholdId())) {
                        eventsReceived++;
                        // Beyond MAX_EVENTS, new events are dropped and counted in eventsLost.
                        if (eventQueue.size() < MAX_EVENTS) {
                            eventQueue.addFirst(event);
                            added = true;
                        } else {
                            eventsLost++;
                        }
                    }
                }
            }
            if (added) {
                signal();
            }
        }

        private void queueRequest(HttpRequest req, long timeout) {
            // lock free check before synchronizing
            JSScript js = scope;
            if (js == null || js.httpHandler == null)
                return;
            // req's monitor is held from before queuing until wait() releases it. The script
            // thread must take the same monitor to set done, so its notify cannot fire before this
            // thread waits. Lock order is always req then requestQueue, and the script thread
            // never holds both.
            synchronized (req) {
                boolean queued = false;
                synchronized (requestQueue) {
                    if (js.httpHandler != null) {
                        requestsReceived++;
                        // With the queue full, the request is not queued and the caller returns at
                        // once without waiting.
                        if (requestQueue.size() < MAX_REQUESTS) {
                            requestQueue.addFirst(req);
                            queued = true;
                        } else {
                            requestsLost++;
                        }
                    }
                }
                if (queued) {
                    signal();
                    try {
                        // The timeout is in milliseconds. A request that times out stays queued,
                        // and the handler may still run later; its response is then ignored.
                        req.wait(timeout);
                    } catch (InterruptedException e) {
                        // Restore interrupted state...
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        private Map<String, Object> invoke() {
            Map<String, Object> info = new HashMap<String, Object>();

            // Exit details are reported only for threads that have ended.
            boolean alive = isAlive();
            info.put("alive", alive);
            if (!alive) {
                info.put("gracefulExit", gracefulExit);
                if (!gracefulExit && error != null) {
                    info.put("error", error);
                }
            }
            // CPU time used by the script thread
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            if (bean != null) {
                try {
                    // Nanoseconds to milliseconds: 2,500,000,000 ns gives 2500 ms.
                    // getThreadCpuTime returns -1 when measurement is unavailable or the thread
                    // has ended, and integer division turns that into 0.
                    info.put("cpuMs", bean.getThreadCpuTime(this.getId()) / 1000000L);
                } catch (Error e) {
                }
            }
            if (header != null) {
                if (header.author != null)
                    info.put("author", header.author);
                if (header.date != null)
                    info.put("date", header.date);
                if (header.version != null)
                    info.put("version", header.version);
                if (header.description != null)
                    info.put("description", header.description);
                if (header.copyright != null)
                    info.put("copyright", header.copyright);
            }
            // Counters are copied under the locks that guard them, so each received/lost pair is
            // consistent.
            synchronized (flowQueue) {
                info.put("flowsReceived", flowsReceived);
                info.put("flowsLost", flowsLost);
            }
            synchronized (eventQueue) {
                info.put("eventsReceived", eventsReceived);
                info.put("eventsLost", eventsLost);
            }
            synchronized (requestQueue) {
                info.put("requestsReceived", requestsReceived);
                info.put("requestsLost", requestsLost);
            }
            return info;
        }
    }

    /**
     * Keyed by script key. Ended threads stay in the map, so their status is still reported.
     */
    private static final Map<String, ScriptThread> running = new ConcurrentHashMap<>();
    private static final String UNAVAILABLE = "ERROR_SERVICE_UNAVAILABLE";

    /**
     * Queue new flows for the flow handlers of running scripts.
     * 
     * @param flowList list of flows
     */
    public static void newFlows(List<FlowRecord> flowList) {
        for (ScriptThread p : running.values()) {
            // Every live script receives the same list, filtered by its own handler's names.
            if (p.isAlive()) {
                p.queueFlows(flowList);
            }
        }
    }

    /**
     * Queue new threshold event for the event handlers of running scripts.
     * 
     * @param evt event information
     */
    static void newEvent(ThresholdEvent evt) {
        for (ScriptThread p : running.values()) {
            if (p.isAlive()) {
                p.queueEvent(evt);
            }
        }
    }

    /**
     * Pass an HTTP request to a script's http handler and wait for the
     * response.
     * 
     * @param file Script file key
     * @param params Request parameters
     * @param body Request body
     * @param jsonBody true if body is JSON
     * @return response, or ERROR_SERVICE_UNAVAILABLE
     */
    public static String handleRequest(String file, Map<String, Object> params, String body, boolean jsonBody) {
        HttpRequest req = new HttpRequest(params, body, jsonBody);
        ScriptThread p = running.get(file);
        if (p != null && p.isAlive()) {
            // The caller waits at most 10,000 ms for the handler.
            p.queueRequest(req, 10000);
            // If done is not set after the wait, the caller gets ERROR_SERVICE_UNAVAILABLE, the
            // same as for a missing or stopped script.
            if (req.done) {
                return req.response;
            }
        }
        return UNAVAILABLE;
    }

    static String run(String path, String prefix) {
        if (path == null)
            return null;
        Path filePath = Path.of(path);
        // The key uses the file name only. Two paths with the same file name and prefix count as
        // one script, and the second is not started.
        String file = filePath.getFileName().toString();
        String key = scriptKey(file, prefix);
        ScriptThread thread = running.get(key);
        if (thread != null) {
            if (LOGGER.isLoggable(Level.WARNING))
                LOGGER.log(Level.WARNING, "{0} already running", key);
        } else {
            ScriptThread newThread = new ScriptThread(key, path);
            newThread.setName(key);
            newThread.setDaemon(true);
            // The handler records the failure in error, which getScriptInfo reports for an ended
            // thread.
            newThread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
                newThread.gracefulExit = false;
                newThread.error = t.getName() + " died, " + e.toString();
                if (LOGGER.isLoggable(Level.SEVERE))
                    LOGGER.log(Level.SEVERE, newThread.error);
            });
            running.put(key, newThread);
            newThread.start();
        }
        return key;
    }

    public static boolean scriptStatusOK(String file) {
        ScriptThread thread = running.get(file);
        if (thread == null)
            return false;
        // A script counts as healthy while running, or when it ended without error, for example
        // after all its handlers went away. An unknown key returns false.
        return thread.isAlive() || thread.gracefulExit;
    }

    /**
     * Check the status of all running scripts.
     * 
     * @return true if all running scripts are ok or no scripts running
     */
    public static boolean scriptStatusOK() {
        // With no scripts registered, the loop finds nothing and the status is true.
        for (String file : running.keySet()) {
            if (!scriptStatusOK(file))
                return false;
        }
        return true;
    }

    public static Map<String, Map<String, Object>> getScriptInfo() {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<String, ScriptThread> e : running.entrySet()) {
            ScriptThread p = e.getValue();
            result.put(e.getKey(), p.invoke());
        }
        return result;
    }
}
