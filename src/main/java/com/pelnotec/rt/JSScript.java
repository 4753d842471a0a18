/*
 * Exposes a library of native functions to JavaScript programs run by the Rhino engine, each
 * program on its own daemon thread with its own global object. A ScriptThread evaluates the file,
 * then loops: it runs promise jobs and due timers, services one queued threshold event, flow
 * record, HTTP request and async task per pass, and calls the interval handler at each interval
 * boundary. Other threads feed it through newFlows, newEvent, handleRequest and Callback.dispatch,
 * which push onto locked queues and wake it. A script keeps running only while it has a handler, a
 * timer, a pending task or an outstanding async call. Static maps and sets track running scripts,
 * values shared across scripts and handler registrations.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.bgp.BgpServer;
import com.pelnotec.rt.json.JsonOptions;
import com.pelnotec.rt.keyfunction.KeyFunction;
import com.pelnotec.rt.Records.AddressGroup;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import com.pelnotec.rt.HostLocator;
import com.pelnotec.rt.InterfaceLink;
import com.pelnotec.rt.LinkInfo;
import com.pelnotec.rt.LinkKey;
import com.pelnotec.rt.LocatedInterface;
import com.pelnotec.rt.Merger;
import com.pelnotec.rt.NodeInfo;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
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

public final class JSScript extends ScriptableObject {

    /**
     * Logger shared by every script and by the worker pool; the log* script functions write
     * through it at the chosen level.
     */
    private static final Logger LOGGER = Logger.getLogger("com.pelnotec.rt.script");
    /**
     * Queue capacities are read once at class load from properties, by default 1000 events, 1000
     * flow records and 100 HTTP requests per script; arrivals beyond a full queue are counted as
     * lost instead of queued.
     */
    private static final int MAX_EVENTS = Main.getIntProperty("script.maxeventqueue", 1000, LOGGER);
    private static final int MAX_FLOWS = Main.getIntProperty("script.maxflowqueue", 1000, LOGGER);
    private static final int MAX_REQUESTS = Main.getIntProperty("script.maxrequestqueue", 100, LOGGER);
    /**
     * Root directory of the per-script persistent stores; each script uses a subdirectory named by
     * its key, resolved against the working directory unless the property gives an absolute path.
     */
    private static final String STORE_DIR = Main.getSystemProperty("script.store", "store");
    /**
     * Separator placed between owner and file name in a script key.
     */
    public static final String PREFIX_SEP = "~";

    /**
     * Builds the key a script is registered under, e.g. owner "app" and base "main.js" give
     * "app~main.js"; with no owner the base name is used alone.
     */
    static String scriptKey(String base, String owner) {
        return owner != null ? (owner + PREFIX_SEP + base) : base;
    }

    /**
     * Milliseconds per interval unit; interval handlers fire on multiples of TICKMS * interval
     * counted from the epoch.
     */
    static final long TICKMS = 1000;
    /**
     * Interval handler period in seconds when none is given, and the value restored by
     * clearIntervalHandler.
     */
    static final int DEFAULT_INTERVAL = 5;

    /**
     * Tracks an exponentially weighted mean and variance of one metric and classifies each new
     * sample as learning, normal, high or low against a band of sensitivity standard deviations
     * around the mean.
     */
    static final class Baseline {
        /**
         * Result strings returned by update and handed back to scripts unchanged by baselineCheck.
         */
        static final String LEARNING = "learning";
        static final String NORMAL = "normal";
        static final String HIGH = "high";
        static final String LOW = "low";

        /**
         * Fixed at creation: window sets the smoothing weight alpha = 1/window and the length of
         * the learning phase, sensitivity scales the band, and repeat is how many consecutive
         * out-of-band samples are needed before high or low is reported.
         */
        final int window;
        final double alpha;
        final double sensitivity;
        final int repeat;

        /**
         * Running statistics; lowerBound and upperBound hold the band computed by the latest
         * non-learning update.
         */
        double mean;
        double variance;
        double sdev;
        double lowerBound;
        double upperBound;

        /**
         * empty means the next update starts over; learningRemaining counts down the learning
         * phase; outlierCount counts consecutive out-of-band samples.
         */
        boolean empty;
        int learningRemaining;
        int outlierCount;

        Baseline(int window, double sensitivity, int repeat) {
            this.window = window;
            this.sensitivity = sensitivity;
            this.repeat = repeat;
            // Example: window 120 gives alpha of about 0.00833, so each new sample moves the mean
            // by under one percent of its distance from it.
            this.alpha = 1.0 / window;
            this.mean = 0.0;
            this.variance = 0.0;
            this.sdev = 0.0;
            this.lowerBound = 0.0;
            this.upperBound = 0.0;
            this.empty = true;
            this.learningRemaining = 0;
            this.outlierCount = 0;
        }

        /**
         * Only marks the baseline empty; the old statistics stay until the next update overwrites
         * them, and baselineStatistics reports nothing meanwhile.
         */
        void reset() {
            this.empty = true;
        }

        /**
         * Folds one sample into the statistics and returns its classification; the first call
         * after creation or reset seeds the mean and returns learning.
         */
        String update(double value) {
            if(this.empty) {
                // Seeding starts a learning phase of window samples: with window 10 the seeding
                // call and the next nine return learning, and the eleventh call is the first to be
                // classified.
                this.learningRemaining = window;
                this.empty = false;
                this.mean = value;
                this.variance = 0;
                this.outlierCount = 0;
                return LEARNING;
            } else {
                // Incremental weighted update. Example with alpha 0.1, mean 100, variance 0 and
                // value 110: delta 10, weight 1, the mean becomes 101 and the variance 0.9 * (0 +
                // 10 * 1) = 9.
                double delta = value - this.mean;
                double weight = this.alpha * delta;
                this.mean = this.mean + weight;
                this.variance = (1.0 - this.alpha) * (this.variance + (delta * weight));
            }
            // learningRemaining is zero once learning ends, so later calls skip this block and go
            // straight to classification.
            if(this.learningRemaining != 0) {
                if(--this.learningRemaining > 0) {
                    return LEARNING;
                }
            }

            // The band is built from statistics that already include the current sample. Example:
            // mean 101, variance 9 and sensitivity 2 give sdev 3 and bounds 95 to 107.
            this.sdev = Math.sqrt(this.variance);
            double band = this.sensitivity * this.sdev;

            this.lowerBound = this.mean - band;
            this.upperBound = this.mean + band;
            // An out-of-band sample reports high or low only once repeat consecutive samples fell
            // outside; with repeat 3 the first two such samples still return normal. Any in-band
            // sample restarts the count.
            if(value < this.lowerBound || value > this.upperBound) {
                this.outlierCount++;
                if(this.outlierCount >= this.repeat) {
                    if(value < this.lowerBound) {
                        return LOW;
                    }
                    if(value > this.upperBound) {
                        return HIGH;
                    }
                }
            } else {
                this.outlierCount = 0;
            }

            return NORMAL;
        }

    }

    /**
     * Holds a script's success and error functions for an operation that finishes on another
     * thread; dispatch queues the call onto the script thread, so the JavaScript always runs
     * there.
     */
    public static final class Callback {

        private final JSScript script;
        private final Context context;
        private final Scriptable scope;
        private final Function successHandler;
        private final Function errorHandler;
        /**
         * When true, each dispatch also completes the callback; when false the outstanding count
         * stays raised until complete() is called, so several dispatches can share one callback.
         */
        private final boolean autoComplete;

        Callback(JSScript script, Context context, Scriptable scope, Function successHandler, Function errorHandler, boolean autoComplete) {
            this.script = script;
            this.context = context;
            this.scope = scope;
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.autoComplete = autoComplete;
            // Counting the callback as outstanding keeps hasHandlers true, so the script thread
            // keeps looping until the result arrives.
            this.script.asyncOutstanding.getAndIncrement();
        }

        /**
         * Single-shot form: the first dispatch also completes it.
         */
        Callback(JSScript script, Context context, Scriptable scope, Function successHandler, Function errorHandler) {
            this(script, context, scope, successHandler, errorHandler, true);
        }

        /**
         * Queued on the script thread's task list; execute runs there and converts the Java
         * results with wrapValue in that thread's context.
         */
        final class CallbackTask implements Task {
            private final boolean success;
            private final Object[] args;

            CallbackTask(boolean success, Object... args) {
                this.success = success;
                this.args = args;
            }

            @Override
            public void execute() {
                Object[] cargs = new Object[this.args.length];
                for(int i = 0; i < this.args.length; i++) {
                    cargs[i] = wrapValue(context, scope, this.args[i]);
                }
                // With no handler for the outcome the result is dropped silently; the handler is
                // called with the script's global object as this.
                if(this.success && successHandler != null) {
                    successHandler.call(context, scope, scope, cargs);
                } else if(!this.success && errorHandler != null) {
                    errorHandler.call(context, scope, scope, cargs);
                }
            }
        }

        /**
         * Releases the hold taken in the constructor; once the count reaches zero and nothing else
         * is pending, the script thread may end.
         */
        public void complete() {
            this.script.asyncOutstanding.decrementAndGet();
        }

        /**
         * The task is queued before completing, so tasksPending is already set when the
         * outstanding count can drop to zero, and the loop cannot stop before the callback runs.
         */
        public void dispatch(boolean success, Object... args) {
            this.script.proc.submitTask(new CallbackTask(success, args));
            if(this.autoComplete) {
                complete();
            }
        }
    }

    /**
     * Unit of work run on the script thread by its main loop, one per pass.
     */
    static interface Task {
        public void execute();
    }

    /**
     * Runs a blocking HTTP request on a worker thread and reports the outcome through its
     * callback.
     */
    static final class HttpTask implements Runnable {
        private final Callback callback;
        private final HttpFetcher request;

        HttpTask(Callback callback, HttpFetcher request) {
            this.callback = callback;
            this.request = request;
        }

        @Override
        public void run() {
            Map response = this.request.execute();

            // The presence of an "error" key marks failure; success passes the whole response map,
            // failure only the error value.
            boolean success = !response.containsKey("error");

            this.callback.dispatch(success, success ? response : response.get("error"));
        }
    }

    /**
     * Waits on a worker thread for an external process and reports its output through the
     * callback.
     */
    static final class ProcessTask implements Runnable {

        private final Callback callback;
        private final Process process;

        ProcessTask(Callback callback, Process process) {
            this.callback = callback;
            this.process = process;
        }

        @Override
        public void run() {
            Map result = getProcessResult(this.process);
            Integer status = (Integer)result.get("status");
            // Exit status 0 is success and passes just the stdout lines; any other status passes
            // the whole map with status, stdout and stderr so the error handler can inspect them.
            boolean success = status == 0;

            this.callback.dispatch(success, success ? result.get("stdout") : result);
        }
    }

    /**
     * Values shared by all scripts in the process, kept as JSON text so no script can hold a live
     * object belonging to another.
     */
    static final Map<String, String> SHARED = new ConcurrentHashMap<>();

    /**
     * Unbounded pool of daemon threads named js-worker-N, reused when idle, for blocking HTTP
     * requests and process waits; daemon threads do not keep the process alive, and an exception
     * escaping a task is only logged.
     */
    private static ExecutorService createWorkerPool() {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "js-worker-" + counter.getAndIncrement());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) -> {
                    if(LOGGER.isLoggable(Level.WARNING)) {
                        LOGGER.log(Level.WARNING, "{0} died, {1}", new Object[]{t.getName(), e.toString()});
                    }
                });
                return thread;
            }
        });
    }

    private static final ExecutorService WORKERS = createWorkerPool();

    /**
     * Requests for which isRemote() is true go through the request's own asynchronous send; the
     * others block a worker thread.
     */
    private static void submitHttpRequest(Callback callback, HttpFetcher request) {
        if(request.isRemote()) {
            request.sendAsync(callback);
        } else {
            WORKERS.execute(new HttpTask(callback, request));
        }
    }

    private static void submitRunCmdRequest(Callback callback, Process process) {
        WORKERS.execute(new ProcessTask(callback, process));
    }

    /**
     * Converts Java results into JavaScript values, recursing through collections, arrays and
     * maps. Every Number becomes a double, so an Integer 3 arrives as the number 3; enums become
     * their name; other objects go through Context.javaToJS.
     */
    private static Object wrapValue(Context cx, Scriptable scope, Object value) {
        if(value == null) {
            return null;
        } else if(value instanceof String
                || value instanceof Boolean) {
            return value;
        } else if(value instanceof Number) {
            Number n = (Number)value;
            return n.doubleValue();
        } else if(value instanceof Enum) {
            Enum e = (Enum)value;
            return e.name();
        } else if(value instanceof Collection) {
            Collection c = (Collection)value;
            Scriptable array = cx.newArray(scope, c.size());
            int i = 0;
            Iterator it = c.iterator();
            while(it.hasNext()) {
                Object obj = it.next();
                array.put(i++, array, wrapValue(cx, scope, obj));
            }
            return array;
        } else if(value instanceof Object[]) {
            Object[] a = (Object[])value;
            Scriptable array = cx.newArray(scope, a.length);
            for(int i = 0; i < a.length; i++) {
                array.put(i, array, wrapValue(cx, scope, a[i]));
            }
            return array;
        } else if(value instanceof Map) {
            Map m = (Map)value;
            Scriptable object = cx.newObject(scope);
            Iterator<Map.Entry<Object, Object>> it = m.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = it.next();
                Object ekey = entry.getKey();
                String key = ((ekey instanceof String) ? (String)ekey : Context.toString(ekey));
                Object entryValue = entry.getValue();
                Object val = wrapValue(cx, scope, entryValue);
                object.put(key, object, val);
            }
            return object;
        } else {
            if(LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "wrapValue class {0} value {1}", new Object[]{value.getClass().getName(), value.toString()});
            }
            return Context.javaToJS(value, scope);
        }
    }

    /**
     * The script instance is the global object of its own scope.
     */
    public String getClassName() { return "global"; }

    /**
     * Decides whether the script thread keeps running after the file is evaluated: any registered
     * handler, scheduled timer or unfinished async operation keeps it alive.
     */
    private boolean hasHandlers() {
        return this.eventHandler != null
                || this.flowHandler != null
                || this.httpHandler != null
                || this.intervalHandler != null
                || !this.timerQueue.isEmpty()
                || this.asyncOutstanding.get() > 0;
    }

    /**
     * False for Java null (how JavaScript null arrives), a missing property and undefined, so all
     * three count as absent.
     */
    private static boolean ok(Object arg) {
        return arg != null
                && arg != Scriptable.NOT_FOUND
                && arg != Context.getUndefinedValue();
    }

    /**
     * These helpers return null instead of throwing when a value is not of the expected kind,
     * letting callers treat a wrong type as absent.
     */
    private static Scriptable getScriptable(Object obj) {
        return (obj instanceof Scriptable) ? (Scriptable)obj : null;
    }

    private static Scriptable getScriptableValue(Object obj, String key) {
        return (obj instanceof Scriptable) ? getScriptable(((Scriptable)obj).get(key, (Scriptable)obj)) : null;
    }

    private static NativeObject getNativeObject(Object obj) {
        return (obj instanceof NativeObject) ? (NativeObject)obj : null;
    }

    private static Function getFunction(Object obj) {
        return (obj instanceof Function) ? (Function)obj : null;
    }

    /**
     * Reads one property of a script object; null when the object is not scriptable or the
     * property is not a function.
     */
    private static Function getFunctionValue(Object obj, String key) {
        return (obj instanceof Scriptable) ? getFunction(((Scriptable)obj).get(key, (Scriptable)obj)) : null;
    }

    /**
     * Uses JavaScript string conversion, so 5 gives "5" and true gives "true"; null, undefined and
     * missing values give the default.
     */
    private static String getString(Object arg, String def) {
        return ok(arg) ? Context.toString(arg) : def;
    }

    private static String getString(Object arg) {
        return getString(arg, null);
    }

    private static String getStringValue(Object obj, String key, String def) {
        return (obj instanceof Scriptable) ? getString(((Scriptable)obj).get(key, (Scriptable)obj), def) : def;
    }

    private static String getStringValue(Object obj, String key) {
        return getStringValue(obj,key,null);
    }

    /**
     * Converts an array-like script object element by element to strings; any non-scriptable value
     * gives null, which callers treat as absent.
     */
    private static String[] getStringArray(Context cx, Object arg) {
        String[] sarray = null;
        if(arg instanceof Scriptable) {
            Scriptable s = (Scriptable)arg;
            Object[] oarray = cx.getElements(s);
            sarray = new String[oarray.length];
            for(int i=0; i < oarray.length; i++) {
                sarray[i] = Context.toString(oarray[i]);
            }
        }
        return sarray;
    }

    private static boolean getBoolean(Object arg, boolean def) {
        return ok(arg) ? Context.toBoolean(arg) : def;
    }

    private static boolean getBoolean(Object arg) {
        return getBoolean(arg, false);
    }

    private static boolean getBooleanValue(Object obj, String key, boolean def) {
        return (obj instanceof Scriptable) ? getBoolean(((Scriptable)obj).get(key, (Scriptable)obj), def) : def;
    }

    /**
     * Input that converts to NaN, such as "abc", yields the default instead.
     */
    private static double getDouble(Object arg, double def) {
        if(!ok(arg)) {
            return def;
        }
        double n = Context.toNumber(arg);
        return !Double.isNaN(n) ? n : def;
    }

    private static double getDoubleValue(Object obj, String key, double def) {
        return (obj instanceof Scriptable) ? getDouble(((Scriptable)obj).get(key, (Scriptable)obj), def) : def;
    }

    /**
     * The cast truncates toward zero and clamps out-of-range values, so 2.9 gives 2, -2.9 gives -2
     * and 1e20 gives Integer.MAX_VALUE.
     */
    private static int getInt(Object arg, int def) {
        if(!ok(arg)) {
            return def;
        }
        double n = Context.toNumber(arg);
        return !Double.isNaN(n) ? (int)n : def;
    }

    private static int getIntValue(Object obj, String key, int def) {
        return (obj instanceof Scriptable) ? getInt(((Scriptable)obj).get(key, (Scriptable)obj), def) : def;
    }

    /**
     * Same conversion as getInt but to long, clamping at the long range.
     */
    private static long getLong(Object arg, long def) {
        if(!ok(arg)) {
            return def;
        }
        double n = Context.toNumber(arg);
        return !Double.isNaN(n) ? (long)n : def;
    }

    private static long getLongValue(Object obj, String key, long def) {
        return (obj instanceof Scriptable) ? getLong(((Scriptable)obj).get(key, (Scriptable)obj), def) : def;
    }

    /**
     * Script functions with ordinary Java parameters have their arguments converted by Rhino
     * before the call.
     */
    public static String getSystemProperty(String key) {
        return Main.getSystemProperty(key);
    }

    /**
     * Names of all JVM system properties as a JavaScript array.
     */
    public static Object getSystemPropertyNames(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        return wrapValue(cx, scope, System.getProperties().stringPropertyNames());
    }

    /**
     * Surrounding whitespace is trimmed; an unset variable gives null.
     */
    public static String getenv(String key) {
        String value = System.getenv(key);
        if(value != null) {
            value = value.trim();
        }
        return value;
    }

    /**
     * The input is encoded with the platform default charset; the MIME encoder inserts a line
     * break after every 76 output characters.
     */
    public static String base64Encode(String in, boolean mime) {
        Base64.Encoder encoder = (mime) ? Base64.getMimeEncoder() : Base64.getEncoder();
        return encoder.encodeToString(in.getBytes());
    }

    /**
     * Decoded bytes are read as UTF-8; malformed Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static String base64Decode(String in) {
        byte[] b = Base64.getDecoder().decode(in);
        return new String(b, Charset.forName("UTF-8"));
    }


    /**
     * Writes to a temporary ".bld" file and moves it over the target, so a reader never sees a
     * half-written value. The finally only has work when the move failed; after a successful move
     * the temporary file no longer exists.
     */
    private static void storeSet(Path dir, String key, String value) throws IOException {
        Path tmp = dir.resolve(key + ".bld");
        Files.writeString(tmp, value, Charset.forName("UTF-8"));
        try {
            Files.move(tmp, dir.resolve(key), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * A missing or unreadable file gives null instead of an exception.
     */
    private static String storeGet(Path dir, String key) throws IOException {
        Path file = dir.resolve(key);
        return (Files.isReadable(file) ? Files.readString(file, Charset.forName("UTF-8")) : null);
    }

    private static void storeDelete(Path dir, String key) throws IOException {
        Files.deleteIfExists(dir.resolve(key));
    }

    /**
     * Lists value files; directories and leftover temporary ".bld" files are excluded so they
     * never appear as keys.
     */
    private static List<String> storeKeys(Path dir) throws IOException {
        return Files.list(dir)
                .filter(file -> !Files.isDirectory(file))
                .map(file -> file.getFileName().toString())
                .filter(name -> !name.endsWith(".bld"))
                .collect(Collectors.toList());
    }

    // JSON.parse reviver that keeps each value unchanged
    static final Callable NULL_CALLABLE = (cx, scope, thisObj, args) -> args[1];

    /**
     * Registered key of the script, also the name of its store directory and the process id in
     * structured syslog messages.
     */
    final String fileKey;
    final String file;
    /**
     * Thread that owns this script; all of its JavaScript runs there.
     */
    final ScriptThread proc;
    /**
     * Paths already evaluated, starting with the main file; include skips any key already present.
     */
    Set<String> loaded;

    /**
     * Handlers and their name filters are volatile because producer threads read them in
     * enqueueEvent, enqueueFlows and submitRequest; a null name set accepts every name.
     */
    volatile Function eventHandler;
    volatile Set<String> eventHandlerNames;
    volatile Function flowHandler;
    volatile Set<String> flowHandlerNames;
    volatile Function httpHandler;
    /**
     * Only read and written on the script thread, so not volatile.
     */
    Function intervalHandler;
    int interval;

    /**
     * Last id handed out by setTimeout; ids start at 1 and rise by one per call in this script.
     */
    private int lastTimeoutId;
    /**
     * timers maps id to timer for clearTimeout; timerQueue orders the same timers by due time for
     * the main loop. A timer is in both or in neither.
     */
    private final HashMap<Integer, Timer> timers;
    private final PriorityQueue<Timer> timerQueue;
    final AtomicInteger asyncOutstanding;

    /**
     * storeDir is null when the directory cannot be created; store maps each known key to cached
     * JSON text, or to null when the value lives on disk uncached. A null store makes every store
     * call report an error.
     */
    Path storeDir;
    Map<String, String> store;
    /**
     * Created by the first baselineCreate; keyed by metric name.
     */
    Map<String, Baseline> baseline;

    JSScript(String fileKey, String file, ScriptThread proc) {
        this.fileKey = fileKey;
        this.file = file;
        this.proc = proc;
        // Each script gets its own subdirectory, so scripts with different keys never see each
        // other's stored values.
        this.storeDir = Path.of(STORE_DIR, fileKey);
        if(!Files.exists(this.storeDir)) {
            try {
                Files.createDirectories(this.storeDir);
            } catch(IOException e) {
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "cannot create directory {0}", this.storeDir.toString());
                }
                this.storeDir = null;
            }
        }
        this.lastTimeoutId = 0;
        this.timers = new HashMap<>();
        this.timerQueue = new PriorityQueue<>();
        this.asyncOutstanding = new AtomicInteger();
        this.loaded = new HashSet<>();
        this.loaded.add(file);
        this.eventHandler = null;
        this.eventHandlerNames = null;
        this.flowHandler = null;
        this.flowHandlerNames = null;
        this.intervalHandler = null;
        this.interval = DEFAULT_INTERVAL;
        // Only key names are loaded up front; if listing fails the map stays empty and existing
        // files are invisible to storeGet and storeKeys until written again.
        if(this.storeDir != null) {
            // cache known keys, values are read on demand
            this.store = new HashMap<>();
            try {
                for(String key : storeKeys(this.storeDir)) {
                    this.store.put(key, null);
                }
            } catch(IOException e) {
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "cannot list directory {0}", this.storeDir.toString());
                }
            }
        } else {
            this.store = null;
        }
    }

    /**
     * Persists a value as JSON under a key: arguments key, value and an optional cache flag. The
     * disk write comes first, so an I/O error leaves the cache map as it was.
     */
    public static void storeSet(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length < 2) { return; }

        String key = getString(args[0]);
        if(key == null) { return; }

        Object value = args[1];
        if(!ok(value)) { return; }

        // Stringified with a one-space indent; null and undefined values were already turned away
        // by ok above.
        String json = Context.toString(NativeJSON.stringify(cx, scope, value, null, 1));
        if(json == null) { return; }

        if(script.storeDir == null || script.store == null) {
            Context.reportError("cannot access store directory");
        } else {
            try {
                storeSet(script.storeDir, key, json);
                // Without the cache flag only the key is remembered, and later reads go to disk.
                boolean cache = (args.length > 2) ? getBoolean(args[2]) : false;
                script.store.put(key, (cache ? json : null));
            } catch(IOException e) {
                Context.reportError("IO error " + e.getMessage());
            }
        }        
    }

    /**
     * Returns the stored value parsed from JSON, or undefined for an unknown key; an optional
     * second argument caches the text after a disk read. Each call parses afresh, so changing the
     * result does not change the store.
     */
    public static Object storeGet(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        Object value = Context.getUndefinedValue();
        if(args.length < 1) { return value; }

        String key = getString(args[0]);
        if(key == null) { return value; }

        if(script.storeDir == null || script.store == null) {
            Context.reportError("cannot access store directory");
        } else if(script.store.containsKey(key)) {
            value = script.store.get(key);
            if(value == null) {
                try {
                    String json = storeGet(script.storeDir, key);
                    if(json != null) {
                        boolean cache = (args.length > 1) ? getBoolean(args[1]) : false;
                        script.store.put(key, (cache ? json : null));
                        value = json;
                    } else {
                        // A key known to the map whose file has gone reports a read error instead
                        // of returning undefined.
                        Context.reportError("read failed");
                    }
                } catch(IOException e) {
                    Context.reportError("IO error " + e.getMessage());
                } 
            }
        }
        // Cached and freshly read values are both JSON text; only the undefined result skips
        // parsing.
        if(value instanceof String) {
            value = NativeJSON.parse(cx, scope, (String)value, NULL_CALLABLE);
        }
        return value;
    }

    /**
     * Deletes the file first; the key leaves the map only when that succeeded. Deleting an unknown
     * key is not an error.
     */
    public static void storeDelete(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length < 1) { return; }

        String key = getString(args[0]);
        if(key == null) { return; }

        if(script.storeDir == null || script.store == null) {
            Context.reportError("cannot access store directory");
        } else {
            try {
                storeDelete(script.storeDir, key);
                script.store.remove(key);
            } catch(IOException e) {
                Context.reportError("IO error " + e.getMessage());
            }
        }        
    }

    /**
     * Returns the known keys in the map's iteration order, which is unspecified.
     */
    public static Scriptable storeKeys(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        // Context.reportError throws, so execution never continues past a failed check here or
        // anywhere else it is used.
        if(script.storeDir == null || script.store == null) {
            Context.reportError("cannot access store directory");
        }
        Set<String> keys = script.store.keySet();

        Scriptable array = cx.newArray(scope, keys.size());
        int i = 0;
        Iterator<String> it = keys.iterator();
        while(it.hasNext()) {
            String key = it.next();
            array.put(i++, array, key);
        }
        return array;
    }

    /**
     * Stores a value for all scripts with the same argument rules as storeSet, but nothing touches
     * disk and the values last only as long as the process.
     */
    public static void sharedSet(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 2) { return; }

        String key = getString(args[0]);
        if(key == null) { return; }

        Object value = args[1];
        if(!ok(value)) { return; }

        String json = Context.toString(NativeJSON.stringify(cx, scope, value, null, 1));
        if(json == null) { return; }

        SHARED.put(key, json);
    }

    public static Object sharedGet(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        Object value = Context.getUndefinedValue();

        if(args.length < 1) { return value; }

        String key = getString(args[0]);
        if(key == null) { return value; }

        // containsKey and get are separate steps, so another script may delete the key in between;
        // the null check turns that race into an undefined result.
        String json = null;
        if(SHARED.containsKey(key)) {
            json = SHARED.get(key);
        } else {
            return value;
        }
        if(json != null) {
            value = NativeJSON.parse(cx, scope, json, NULL_CALLABLE);
        }
        return value;
    }

    /**
     * Removing an absent key does nothing.
     */
    public static void sharedDelete(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 1) { return; }

        String key = getString(args[0]);
        if(key == null) { return; }

        SHARED.remove(key);
    }

    /**
     * Keys present at the time of the call; other scripts may change the map concurrently.
     */
    public static Scriptable sharedKeys(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        Set<String> keys = SHARED.keySet();

        Scriptable array = cx.newArray(scope, keys.size());
        int i = 0;
        Iterator<String> it = keys.iterator();
        while(it.hasNext()) {
            String key = it.next();
            array.put(i++, array, key);
        }
        return array;
    }
    /**
     * Arguments agent address, optional port and optional full flag; null when the agent does not
     * parse.
     */
    public static String nodeName(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 1) { return null;  }

        String agent = getString(args[0]);
        String port =  (args.length > 1) ? getString(args[1]) : null;
        boolean full = (args.length > 2) ? getBoolean(args[2]) : false;

        String name = null;
        AgentId agentId = AgentId.parse(agent);
        if(agentId != null) {
            name = SflowCounterDecoder.resolveAgentName(agentId, port, full);
        }
        return name;
    }

    /**
     * Looks up an interface value by agent and ifIndex; null for a missing or unparsable argument.
     */
    public static String ifName(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 2) { return null;  }

        // get arguments
        AgentId agent = AgentId.parse(getString(args[0]));
        if(agent == null) { return null; }
        String ifindex = getString(args[1]);
        if(ifindex == null) { return null; }
        boolean full = (args.length > 2) ? getBoolean(args[2]) : false;

        return SflowCounterDecoder.lookupAgentValue(agent, ifindex, full);
    }

    /**
     * Copies a JavaScript topology object into plain Java maps and installs it through Merger.
     * Expected shape: links maps a link name to node1, port1, node2, port2 and tags; nodes maps a
     * node name to agent, dpid, tags and ports, each port having ifindex, dpid, ofport and tags.
     */
    public static boolean setTopology(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length == 0) { return false; }

        NativeObject nativeTopology = getNativeObject(args[0]);
        if(nativeTopology == null) { return false; }

        // links and nodes stay null when absent or not plain objects, and Merger receives null for
        // that section.
        Map<String,Map<String,Object>> links = null;
        if(nativeTopology.containsKey("links")) {
            NativeObject nativeLinks = getNativeObject(nativeTopology.get("links"));
            if(nativeLinks != null) {
                links = new HashMap<>();
                Set<Map.Entry<Object,Object>> linkEntries = nativeLinks.entrySet();
                for(Map.Entry<Object,Object> e : linkEntries) {
                    String key = getString(e.getKey());
                    NativeObject nativeLink = getNativeObject(e.getValue());
                    if(nativeLink == null) { continue; }
                    Map<String,Object> link = new HashMap<>();
                    // Only attributes present in the input are copied; a missing one is left out
                    // of the map, not stored as null.
                    String node1 = getStringValue(nativeLink, "node1", null);
                    if(node1 != null) {
                        link.put("node1", node1);
                    }
                    String port1 = getStringValue(nativeLink, "port1", null);
                    if(port1 != null) {
                        link.put("port1", port1);
                    }
                    String node2 = getStringValue(nativeLink, "node2", null);
                    if(node2 != null) {
                        link.put("node2", node2);
                    }
                    String port2 = getStringValue(nativeLink, "port2", null);
                    if(port2 != null) {
                        link.put("port2", port2);
                    }
                    // Tag values are converted to strings, entries with a null key or value are
                    // dropped, and an empty tag map is not stored.
                    if(nativeLink.containsKey("tags")) {
                        NativeObject tags = getNativeObject(nativeLink.get("tags"));
                        if(tags != null) {
                            Map<String,String> ltags = new HashMap<>();
                            Set<Map.Entry<Object,Object>> tagEntries = tags.entrySet();
                            for(Map.Entry<Object,Object> t : tagEntries) {
                                String tag = getString(t.getKey());
                                String value = getString(t.getValue());
                                if(tag == null || value == null) { continue; }
                                ltags.put(tag, value);
                            }
                            if(!ltags.isEmpty()) {
                                link.put("tags", ltags);
                            }
                        }
                    }
                    links.put(key, link);
                }
            }
        }

        Map<String,Map<String,Object>> nodes = null;
        if(nativeTopology.containsKey("nodes")) {
            NativeObject nativeNodes = getNativeObject(nativeTopology.get("nodes"));
            if(nativeNodes != null) {
                nodes = new HashMap<>();
                Set<Map.Entry<Object,Object>> nodeEntries = nativeNodes.entrySet();
                for(Map.Entry<Object,Object> e : nodeEntries) {
                    String key = getString(e.getKey());
                    if(key == null) { continue; }
                    NativeObject nativeNode = getNativeObject(e.getValue());
                    if(nativeNode == null) { continue; }
                    Map<String,Object> node = new HashMap<>();
                    String agent = getStringValue(nativeNode, "agent", null);
                    if(agent != null) {
                        node.put("agent", agent);
                    }
                    String dpid = getStringValue(nativeNode, "dpid", null);
                    if(dpid != null) {
                        node.put("dpid", dpid);
                    }
                    if(nativeNode.containsKey("tags")) {
                        NativeObject tags = getNativeObject(nativeNode.get("tags"));
                        if(tags != null) {
                            Map<String,String> ntags = new HashMap<>();
                            Set<Map.Entry<Object,Object>> tagEntries = tags.entrySet();
                            for(Map.Entry<Object,Object> t : tagEntries) {
                                String tag = getString(t.getKey());
                                String value = getString(t.getValue());
                                if(tag == null || value == null) { continue; }
                                ntags.put(tag, value);
                            }
                            if(!ntags.isEmpty()) {
                                node.put("tags", ntags);
                            }
                        }
                    }
                    // A port entry is kept even when it has no attributes, so a port can be
                    // declared with an empty object.
                    if(nativeNode.containsKey("ports")) {
                        NativeObject ports = getNativeObject(nativeNode.get("ports"));
                        if(ports != null) {
                            Map<String,Map<String,Object>> nports = new HashMap<>();
                            Set<Map.Entry<Object,Object>> portEntries = ports.entrySet();
                            for(Map.Entry<Object,Object> po : portEntries) {
                                String port = getString(po.getKey());
                                if(port == null) { continue; }
                                NativeObject p = getNativeObject(po.getValue());
                                if(p == null) { continue; }
                                Map<String,Object> nport = new HashMap<>();
                                String ifindex = getStringValue(p, "ifindex", null);
                                if(ifindex != null) {
                                    nport.put("ifindex", ifindex);
                                } 
                                String pdpid = getStringValue(p, "dpid", null);
                                if(pdpid != null) {
                                    nport.put("dpid", pdpid);
                                }
                                String ofport = getStringValue(p, "ofport", null);
                                if(ofport != null) {
                                    nport.put("ofport", ofport);
                                }
                                if(p.containsKey("tags")) {
                                    NativeObject tags = getNativeObject(p.get("tags"));
                                    if(tags != null) {
                                        Map<String,String> ptags = new HashMap<>();
                                        Set<Map.Entry<Object,Object>> tagEntries = tags.entrySet();
                                        for(Map.Entry<Object,Object> t : tagEntries) {
                                            String tag = getString(t.getKey());
                                            String value = getString(t.getValue());
                                            if(tag == null || value == null) { continue; }
                                            ptags.put(tag, value);
                                        }
                                        if(!ptags.isEmpty()) {
                                            nport.put("tags", ptags);
                                        }
                                    }
                                }
                                nports.put(port, nport);
                            }
                            node.put("ports", nports);
                        }
                    }
                    nodes.put(key, node);
                }
            }
        }
        // Any exception from building or installing the topology is logged and turned into a false
        // result.
        try {
            Merger.install(new Merger(links, nodes));
        } catch(Exception e) {
            // log error and return false
            if(LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "setTopology error {0}", e.toString());
            }
            return false;
        }

        return true;
    }

    /**
     * Returns version, nodes and links of the installed topology, or null when none is installed.
     */
    public static Object getTopology(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null){ return null; }
        Map<String, Object> t = new HashMap<>();
        t.put("version", m.version());
        if(m.nodes() != null){
            t.put("nodes", m.nodes());
        }
        if(m.links() != null){
            t.put("links", m.links());
        }
        return wrapValue(cx, scope, t);
    }

    /**
     * Converts {tag: [node names]} into a map of tag to node set for the graph queries; entries
     * whose value is not an array or is empty are skipped, and a non-object argument gives null.
     */
    private static Map<String, Set<String>> nodeTags(Context cx, Object arg) {
        NativeObject nativeTags = getNativeObject(arg);
        if(nativeTags == null) { return null; }
        Map<String, Set<String>> tags = new HashMap<>();
        Set<Map.Entry<Object,Object>> entries = nativeTags.entrySet();
        for(Map.Entry<Object,Object> e : entries) {
            String tag = getString(e.getKey());
            if(tag == null) { continue; }
            String[] nodeNames = getStringArray(cx, e.getValue());
            if(nodeNames == null) { continue; }
            if(nodeNames.length > 0) {
                tags.put(tag, new HashSet<>(Arrays.asList(nodeNames)));
            }
        }
        return tags;
    }

    /**
     * Returns 0 when no topology is installed; the optional tag object goes to Merger.diameter.
     */
    public static double topologyDiameter(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null) {return 0; }
        Map<String, Set<String>> tags = (args.length > 0) ? nodeTags(cx, args[0]) : null;
        return m.diameter(tags);
    }

    /**
     * Arguments start node, end node and optional tags; returns an array of hops with linkname,
     * startnode, endnode and, when known, startport and endport, or null when there is no topology
     * or path.
     */
    public static Scriptable topologyShortestPath(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null) {return null; }

        if(args.length < 2) { return null; }
        String start =  getString(args[0]);
        String end =  getString(args[1]);
        if(start == null || end == null) { return null; }
        Map<String, Set<String>> tags = (args.length > 2) ? nodeTags(cx, args[2]) : null;

        List<LinkKey> path = m.shortestPath(tags, start, end);
        if(path == null) { return null; }

        Scriptable edges = cx.newArray(scope, path.size());
        int i = 0;
        // Links are stored without direction, so each hop is oriented from the node reached so
        // far. Example: at A, a link with node1 B, port1 b1, node2 A, port2 a1 takes the else
        // branch, giving startnode A, startport a1, endnode B, endport b1, and the walk continues
        // from B.
        for(LinkKey e : path) {
            Scriptable edge = cx.newObject(scope);
            String name = e.toString();
            edge.put("linkname", edge, name);
            Map<String,Object> link = m.link(name);
            if(start.equals(link.get("node1"))) {
                edge.put("startnode", edge, link.get("node1"));
                start = (String)link.get("node2");
                edge.put("endnode", edge, start);
                if(link.containsKey("port1")) {
                    edge.put("startport", edge, link.get("port1"));
                }
                if(link.containsKey("port2")) {
                    edge.put("endport", edge, link.get("port2"));
                }
            } else {
                edge.put("startnode", edge, link.get("node2"));
                start = (String)link.get("node1");
                edge.put("endnode", edge, start);
                if(link.containsKey("port2")) {
                    edge.put("startport", edge, link.get("port2"));
                }
                if(link.containsKey("port1")) {
                    edge.put("endport", edge, link.get("port1"));
                }
            }
            edges.put(i++, edges, edge);
        }

        return edges;
    }

    /**
     * Arguments start, end, number of paths n (must be positive), optional k and tags; returns an
     * array of paths, each an array of hops oriented as in topologyShortestPath.
     */
    public static Scriptable topologyShortestPaths(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null) {return null; }

        if(args.length < 3) { return null; }
        String start =  getString(args[0]);
        String end =  getString(args[1]);
        int n = getInt(args[2],0);
        if(start == null || end == null || n <= 0) { return null; }

        List<GraphPath<String, LinkKey>> paths = null;
        // Tags are only used in the form that also takes k; with k absent or not positive the tag
        // argument is ignored.
        if(args.length > 3){
            int k = getInt(args[3],0);
            if(k > 0){
                Map<String, Set<String>> tags =  (args.length > 4) ? nodeTags(cx, args[4]) : null;
                paths = m.shortestPaths(tags, start, end, n, k);
            } else {
                paths = m.shortestPaths(null, start, end, n);
            }
        } else {
            paths = m.shortestPaths(null, start, end, n);
        }
        if(paths == null) { return null; }
        Scriptable details = cx.newArray(scope, paths.size());
        int i = 0;
        for(GraphPath<String, LinkKey> path : paths){
            List<LinkKey> edgeList = path.getEdgeList();
            Scriptable edges = cx.newArray(scope, edgeList.size());
            int j = 0;
            // Each path restarts its orientation from its own start vertex.
            start = path.getStartVertex();
            for(LinkKey e : edgeList) {
                Scriptable edge = cx.newObject(scope);
                String name = e.toString();
                edge.put("linkname", edge, name);
                Map<String,Object> link = m.link(name);
                if(start.equals(link.get("node1"))) {
                    edge.put("startnode", edge, link.get("node1"));
                    start = (String)link.get("node2");
                    edge.put("endnode", edge, start);
                    if(link.containsKey("port1")) {
                        edge.put("startport", edge, link.get("port1"));
                    }
                    if(link.containsKey("port2")) {
                        edge.put("endport", edge, link.get("port2"));
                    }
                } else {
                    edge.put("startnode", edge, link.get("node2"));
                    start = (String)link.get("node1");
                    edge.put("endnode", edge, start);
                    if(link.containsKey("port2")) {
                        edge.put("startport", edge, link.get("port2"));
                    }
                    if(link.containsKey("port1")) {
                        edge.put("endport", edge, link.get("port1"));
                    }
                }
                edges.put(j++, edges, edge);
            }
            details.put(i++, details, edges);
        }
        return details;
    }

    /**
     * Returns the names of the links in the spanning tree chosen by Merger, or null without a
     * topology.
     */
    public static Scriptable topologyMinimumSpanningTree(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null) {return null; }

        Map<String, Set<String>> tags = (args.length > 0) ? nodeTags(cx, args[0]) : null;
        Set<LinkKey> edges = m.spanningTree(tags);
        if(edges == null) { return null; }
        Scriptable names = cx.newArray(scope, edges.size());
        int i = 0;
        for(LinkKey e : edges) {
            names.put(i++,names,e.toString());
        }

        return names;
    }

    /**
     * Takes no script arguments; gives null when no topology is installed.
     */
    public static Object topologyVersion(){
        Merger m = Merger.current();
        if(m == null){ return null; }
        return m.version();
    }

    public static Object topologyTags(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null){ return null; }
        return wrapValue(cx, scope, m.tags());
    }

    /**
     * Arguments node and tag; the value comes from Merger.nodeTag.
     */
    public static String topologyNodeTag(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null){ return null; }

        if(args.length < 2) { return null; }
        String node = getString(args[0]);
        String tag = getString(args[1]);

        return m.nodeTag(node, tag);
    }

    /**
     * Arguments node, port and tag; the value comes from Merger.portTag.
     */
    public static String topologyPortTag(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null){ return null; }

        if(args.length < 3) { return null; }
        String node = getString(args[0]);
        String port = getString(args[1]);
        String tag = getString(args[2]);

        return m.portTag(node, port, tag);
    }

    /**
     * Arguments link name and tag; the value comes from Merger.linkTag.
     */
    public static String topologyLinkTag(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null){ return null; }

        if(args.length < 2) { return null; }
        String linkname = getString(args[0]);
        String tag = getString(args[1]);

        return m.linkTag(linkname, tag);
    }

    /**
     * Copies the link names so sorting, requested by a true first argument, leaves Merger's own
     * data in its order.
     */
    public static Object topologyLinkNames(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || m.links() == null){ return null; }

        List<String> names = new ArrayList<>(m.links().keySet());
        if(args.length > 0 && getBoolean(args[0])) {
            Collections.sort(names);
        }

        return wrapValue(cx, scope, names);
    }

    /**
     * Returns the stored attributes of one link by name, or null when the link or topology is
     * missing.
     */
    public static Object topologyLink(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || args.length == 0) { return null; }

        String name = getString(args[0]);
        if(name == null) { return null; }

        Map<String,Map<String,Object>> links = m.links();
        if(links == null)  { return null; }

        Map<String, Object> link = links.get(name);
        if(link == null) { return null; }
        return wrapValue(cx, scope, link);
    }

    /**
     * Lists every link attached to a node with its local port and, when known, the remote node and
     * port; needs Merger to report node-to-link data.
     */
    public static Object topologyNodeLinks(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || !m.hasNodeLinks() || args.length == 0) { return null; }

        String name = getString(args[0]);
        if(name == null) { return null; }

        Map<String,String> nodeLinks = m.linksOfNode(name);
        if(nodeLinks == null)  { return null; }

        int i = 0;
        Scriptable links = cx.newArray(scope, nodeLinks.size());
        for(Map.Entry<String,String> e : nodeLinks.entrySet()) {
            String localPort = e.getKey();
            String linkName = e.getValue();
            Map<String, Object> link = m.link(linkName);
            Scriptable info = cx.newObject(scope);
            info.put("linkname", info, linkName);
            info.put("localport", info, localPort);

            String remoteNode = null;
            String remotePort = null;
            // Both node and port are compared so a link between two ports of the same node
            // resolves correctly. Example: a link A/p1 to A/p2 seen from local port p2 fails the
            // port check, so the remote end is A/p1.
            if(name.equals(link.get("node1")) && localPort.equals(link.get("port1"))) {
                remoteNode = (String)link.get("node2");
                remotePort = (String)link.get("port2");
            } else {
                remoteNode = (String)link.get("node1");
                remotePort = (String)link.get("port1");
            }

            if(remoteNode != null) {
                info.put("remotenode", info, remoteNode);
            }
            if(remotePort != null) {
                info.put("remoteport", info, remotePort);
            }
            links.put(i++, links, info);
        }

        return links;
    }

    /**
     * True when Merger reports the agent's interface as part of a link; false for missing or
     * unparsable arguments.
     */
    public static boolean topologyInterfaceLinked(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || args.length < 2) { return false; }

        AgentId agent = AgentId.parse(getString(args[0]));
        String ifIndex = getString(args[1]);

        if(agent == null || ifIndex == null) { return false; }

        return m.interfaceLinked(agent, ifIndex);
    }

    public static Object topologyInterfaceToLink(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || args.length < 2) { return null; }

        AgentId agent = AgentId.parse(getString(args[0]));
        String ifIndex = getString(args[1]);

        if(agent == null || ifIndex == null) { return null; }

        // Remote agent and ifIndex are reported even for an unnamed link; node and port names are
        // added only when the link has a name.
        InterfaceLink link = m.interfaceLink(agent, ifIndex);
        if(link == null) { return null; }

        Map<String,String> map = new HashMap<>();

        if(link.remoteAgent() != null) {
            map.put("remoteagent",link.remoteAgent().toString());
        }
        if(link.remoteIfIndex() != null) {
            map.put("remoteifindex",link.remoteIfIndex());
        }

        if(link.linkName() != null) {
            map.put("linkname",link.linkName());
            if(link.localNode() != null) {
                map.put("localnode",link.localNode());
            }
            if(link.localPort() != null) {
                map.put("localport",link.localPort());
            }
            if(link.remoteNode() != null) {
                map.put("remotenode",link.remoteNode());
            }
            if(link.remotePort() != null) {
                map.put("remoteport",link.remotePort());
            }
        }

        return wrapValue(cx, scope, map);
    }

    /**
     * Maps an agent interface to its topology node and port, with dpid and ofport when known.
     */
    public static Object topologyInterfaceToPort(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || args.length < 2) { return null; }

        AgentId agent = AgentId.parse(getString(args[0]));
        String ifIndex = getString(args[1]);

        if(agent == null || ifIndex == null) { return null; }

        NodeInfo info = m.interfacePort(agent, ifIndex);
        if(info == null) { return null; }

        Map<String,String> map = new HashMap<>();
        if(info.node() != null) {
            map.put("node", info.node());
        }
        if(info.port() != null) {
            map.put("port", info.port());
        }
        if(info.dpid() != null) {
            map.put("dpid", info.dpid());
        }
        if(info.ofport() != null) {
            map.put("ofport", info.ofport());
        }

        return wrapValue(cx, scope, map);
    }

    /**
     * Reverse of topologyInterfaceToPort: node and port to the interface data Merger holds.
     */
    public static Object topologyPortToInterface(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || args.length < 2) { return null; }

        String node = getString(args[0]);
        String port = getString(args[1]);

        if(node == null || port == null) { return null; }

        Map<String,String> map = m.portInterface(node, port);
        if(map == null) { return null; }
        return wrapValue(cx, scope, map);
    }

    /**
     * Describes both ends of a link. With a node argument the ends are labelled local and remote
     * from that node's side; without one they keep the node1, port1, agent1, ifindex1 and node2
     * numbering.
     */
    public static Object topologyLinkToInterfaces(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || !m.hasNodeLinks() || args.length == 0) { return null; }

        String linkName = getString(args[0]);
        if(linkName == null) { return null; }

        LinkInfo l = m.linkInfo(linkName);
        if(l == null) { return null; }

        String node = null;
        if(args.length > 1) {
            node = getString(args[1]);
        }

        Scriptable ifaces = cx.newObject(scope);
        Map<String,Object> link = m.link(linkName);
        if(node != null) {

            // Any node other than node1, including one not on the link, is treated as the node2
            // end.
            if(node.equals(link.get("node1"))) {
                if(link.containsKey("node1")) {
                    ifaces.put("localnode", ifaces, link.get("node1"));
                }
                if(link.containsKey("port1")) {
                    ifaces.put("localport", ifaces, link.get("port1"));
                }
                if(link.containsKey("node2")) {
                    ifaces.put("remotenode", ifaces, link.get("node2"));
                }
                if(link.containsKey("port2")) {
                    ifaces.put("remoteport", ifaces, link.get("port2"));
                }
                // agent1 and ifIndex1 belong to the node1 end, so they are local in this branch
                // and remote in the next.
                if(l.agent1() != null) {
                    ifaces.put("localagent", ifaces, l.agent1().toString());
                }
                if(l.ifIndex1() != null) {
                    ifaces.put("localifindex", ifaces, l.ifIndex1());
                }
                if(l.agent2() != null) {
                    ifaces.put("remoteagent", ifaces, l.agent2().toString());
                }
                if(l.ifIndex2() != null) {
                    ifaces.put("remoteifindex", ifaces, l.ifIndex2());
                }
            } else {
                if(link.containsKey("node1")) {
                    ifaces.put("remotenode", ifaces, link.get("node1"));
                }
                if(link.containsKey("port1")) {
                    ifaces.put("remoteport", ifaces, link.get("port1"));
                }
                if(link.containsKey("node2")) {
                    ifaces.put("localnode", ifaces, link.get("node2"));
                }
                if(link.containsKey("port2")) {
                    ifaces.put("localport", ifaces, link.get("port2"));
                }
                if(l.agent1() != null) {
                    ifaces.put("remoteagent", ifaces, l.agent1().toString());
                }
                if(l.ifIndex1() != null) {
                    ifaces.put("remoteifindex", ifaces, l.ifIndex1());
                }
                if(l.agent2() != null) {
                    ifaces.put("localagent", ifaces, l.agent2().toString());
                }
                if(l.ifIndex2() != null) {
                    ifaces.put("localifindex", ifaces, l.ifIndex2());
                }
            }
        } else {
            if(link.containsKey("node1")) {
                ifaces.put("node1", ifaces, link.get("node1"));
            }
            if(link.containsKey("port1")) {
                ifaces.put("port1", ifaces, link.get("port1"));
            }
            if(link.containsKey("node2")) {
                ifaces.put("node2", ifaces, link.get("node2"));
            }
            if(link.containsKey("port2")) {
                ifaces.put("port2", ifaces, link.get("port2"));
            }
            if(l.agent1() != null) {
                ifaces.put("agent1", ifaces, l.agent1().toString());
            }
            if(l.ifIndex1() != null) {
                ifaces.put("ifindex1", ifaces, l.ifIndex1());
            }
            if(l.agent2() != null) {
                ifaces.put("agent2", ifaces, l.agent2().toString());
            }
            if(l.ifIndex2() != null) {
                ifaces.put("ifindex2", ifaces, l.ifIndex2());
            }
        }

        return ifaces;
    }

    /**
     * All three arguments are optional and passed on as null when absent.
     */
    public static Object topologyLinkMetric(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        String linkName = (args.length > 0) ? getString(args[0]) : null;
        String direction = (args.length > 1) ? getString(args[1]) : null;
        String measurement = (args.length > 2) ? getString(args[2]) : null;
        return wrapValue(cx, scope, SflowCounterDecoder.queryEndpoints(linkName, direction, measurement));
    }

    /**
     * An optional true argument sorts the names; the set is copied first so Merger's data is
     * untouched.
     */
    public static Object topologyNodeNames(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null){ return null; }

        Set<String> nodeNames = m.nodeNames();
        if(nodeNames == null) { return null; }
        List<String> names = new ArrayList<String>(nodeNames);
        if(args.length != 0 && getBoolean(args[0])) {
            Collections.sort(names);
        }

        return wrapValue(cx, scope, names);
    }

    public static Object topologyNodePortNames(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Merger m = Merger.current();
        if(m == null || args.length == 0) { return null; }

        String nodeName = getString(args[0]);
        if(nodeName == null) { return null; }

        Set<String> portNames = m.portNames(nodeName);
        if(portNames == null) { return null; }
        List<String> ports = new ArrayList<String>(portNames);
        if(args.length > 1 && getBoolean(args[1])) {
            Collections.sort(ports);
        }

        return wrapValue(cx, scope, ports);
    }

    /**
     * Prefers the topology's mapping from agent to nodes; without a topology or mapping it falls
     * back to the agent's reported system name, giving a one-element array.
     */
    public static Object topologyNodesForAgent(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 1) { return null; }

        AgentId agent = AgentId.parse(getString(args[0]));
        if(agent == null) { return null; }
        Set<String> nodeNames = null;

        Merger m = Merger.current();
        if(m != null) {
            nodeNames = m.nodesForAgent(agent);
        }

        if(nodeNames == null) {
            AgentInfo info = SflowCounterDecoder.getAgent(agent);
            if(info == null) { return null; }
            String name = info.getSysName();
            if(name == null) { return null; }
            nodeNames = new HashSet<>();
            nodeNames.add(name);
        }
        return wrapValue(cx, scope, new ArrayList<String>(nodeNames));
    }

    /**
     * Returns the agent address string for a node, or null when unknown.
     */
    public static Object topologyAgentForNode(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        Merger m = Merger.current();
        if(m == null || args.length < 1) { return null; }

        String name = getString(args[0]);
        if(name == null) { return null; }
        AgentAddress agent = m.agentOfNode(name);
        return agent != null ? agent.toString() : null;
    }

    /**
     * Lists located MAC addresses: for one interface when agent and ifIndex are both given, for an
     * agent when only it is given, otherwise all. An unparsable agent counts as absent, which
     * widens the result to all MACs.
     */
    public static Object topologyLocatedHostMacs(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        // get arguments
        AgentId agent = null;
        String ifIndex = null;

        if(args.length > 0) {
            agent = AgentId.parse(getString(args[0]));
        }
        if(args.length > 1) {
            ifIndex = getString(args[1]);
        }

        Set<MacAddress> macs;
        if(agent != null && ifIndex != null) {
            macs = HostLocator.macsOnInterface(agent, ifIndex);
        } else if(agent != null) {
            macs = HostLocator.macsForAgent(agent);
        } else {
            macs = HostLocator.allMacs();
        }

        Scriptable macArray = cx.newArray(scope, macs.size());
        int i = 0;
        for(MacAddress mac : macs) {
            macArray.put(i++, macArray, mac.toString());
        }

        return macArray;
    }

    /**
     * Builds the location record for one MAC: interface, vendor, addresses, VLAN, aggregation ids,
     * host details and node and port names. Null when the MAC has no known location.
     */
    private static Map<String,Object> getLocation(MacAddress mac) {
        LocatedInterface iface = HostLocator.locationByMac(mac);
        if(iface == null) { return null; }

        Map<String,Object> info = new HashMap<>();
        info.put("mac", mac.toString());
        String vendor = KeyFunction.ouiName(mac);
        if(vendor != null) {
            info.put("ouiname", vendor);
        }
        info.put("agent", iface.agent().toString());
        info.put("ifindex", iface.ifIndex());

        IpV4Address ip = iface.ipAddress();
        if(ip != null) {
            info.put("ipaddress", ip.toString());
        }

        Ipv6Address ip6 = iface.ip6Address();
        if(ip6 != null) {
            info.put("ip6address", ip6.toString());
        }

        Integer vlan = iface.vlan();
        if(vlan != null) {
            info.put("vlan", vlan);
        }

        String aggActorSystemId = iface.aggActorSystemId();
        if(aggActorSystemId != null) {
            info.put("agg_actorsystemid", aggActorSystemId);
        }
        String aggPartnerOperSystemId = iface.aggPartnerOperSystemId();
        if(aggPartnerOperSystemId != null) {
            info.put("agg_partneropersystemid", aggPartnerOperSystemId);
        }
        String aggAttachedAggId = iface.aggAttachedAggId();
        if(aggAttachedAggId != null) {
            info.put("agg_attachedaggid", aggAttachedAggId);
        }

        // Host attributes are added only when a host record exists and the value is non-null.
        HostCache host = HostLocator.hostRecordByMac(mac);
        if(host != null) {
            Object v = host.hostName(0L);
            if(v != null) {
                info.put("host_name", v.toString());
            }
            v = host.machineType(0L);
            if(v != null) {
                info.put("machine_type", v.toString());
            }
            v = host.osName(0L);
            if(v != null) {
                info.put("os_name", v.toString());
            }
            v = host.osRelease(0L);
            if(v != null) {
                info.put("os_release", v.toString());
            }
            v = host.uuid(0L);
            if(v != null) {
                info.put("uuid", v.toString());
            }
        }

        // With a topology installed, node and port names come only from it, even when it has no
        // entry; the agent's system and interface names are used only when no topology exists.
        Merger m = Merger.current();
        if(m != null) {
            // use node name / port if available
            NodeInfo portInfo = m.interfacePort(iface.agent(), iface.ifIndex());
            if(portInfo != null) {
                if(portInfo.node() != null) {
                    info.put("node", portInfo.node());
                }
                if(portInfo.port() != null) {
                    info.put("port", portInfo.port());
                }
            }
        } else {
            AgentInfo agent = SflowCounterDecoder.getAgent(iface.agent());
            if(agent != null) {
                String node = agent.getSysName();
                String port = agent.getIfName(iface.ifIndex());
                if(node != null) {
                    info.put("node", node);
                }
                if(port != null) {
                    info.put("port", port);
                }
            }
        }

        return info;
    }

    /**
     * Returns an array with the one location of a MAC, or an empty array when the address does not
     * parse or has no location.
     */
    public static Object topologyLocateHostMac(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        // get arguments
        if(args.length == 0) { return null; }
        String macString = getString(args[0]);
        if(macString == null) { return null; }

        List<Map<String,Object>> locations = new ArrayList<>();
        try {
            MacAddress mac = new MacAddress(macString);
            Map<String,Object> loc = getLocation(mac);
            if(loc != null) {
                locations.add(loc);
            }
        } catch(Exception ex) {
            // exit quietly
        }
        return wrapValue(cx, scope, locations);
    }

    /**
     * Locates every MAC seen on an agent; an unparsable agent gives an empty array.
     */
    public static Object topologyLocateHostAgent(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        List<Map<String,Object>> locations = new ArrayList<>();

        AgentId agent = AgentId.parse(getString(args[0]));
        if(agent != null) {
            Set<MacAddress> macs = HostLocator.macsByAgent(agent);
            if(macs != null) {
                for(MacAddress mac : macs) {
                    Map<String,Object> loc = getLocation(mac);
                    if(loc != null) {
                        locations.add(loc);
                    }
                }
            }
        }
        return wrapValue(cx, scope, locations);
    }

    /**
     * Looks up MACs by host name; an IllegalArgumentException from the lookup gives an empty
     * array.
     */
    public static Object topologyLocateHostName(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        List<Map<String,Object>> locations = new ArrayList<>();

        String name = getString(args[0]);
        if(name != null) {
            try {
                Set<MacAddress> macs = HostLocator.macsByName(name);
                if(macs != null) {
                    for(MacAddress mac : macs) {
                        Map<String,Object> loc = getLocation(mac);
                        if(loc != null) {
                            locations.add(loc);
                        }
                    }
                }

            } catch(IllegalArgumentException ex) {
                // ignore
            }
        }
        return wrapValue(cx, scope, locations);
    }

    /**
     * A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which gives an
     * empty array.
     */
    public static Object topologyLocateHostUUID(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        List<Map<String,Object>> locations = new ArrayList<>();

        String uuid = getString(args[0]);
        if(uuid != null) {
            try {
                Set<MacAddress> macs = HostLocator.macsByUuid(UUID.fromString(uuid));
                if(macs != null) {
                    for(MacAddress mac : macs) {
                        Map<String,Object> loc = getLocation(mac);
                        if(loc != null) {
                            locations.add(loc);
                        }
                    }
                }

            } catch(IllegalArgumentException ex) {
                // ignore
            }
        }
        return wrapValue(cx, scope, locations);
    }

    /**
     * An address that IpV4Address cannot parse gives an empty array.
     */
    public static Object topologyLocateHostIP(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        List<Map<String,Object>> locations = new ArrayList<>();

        String ip = getString(args[0]);
        if(ip != null) {
            try {
                Set<MacAddress> macs = HostLocator.macsByIp(new IpV4Address(ip));
                if(macs != null) {
                    for(MacAddress mac : macs) {
                        Map<String,Object> loc = getLocation(mac);
                        if(loc != null) {
                            locations.add(loc);
                        }
                    }
                }
            } catch(UnknownHostException ex) {
                // exit quietly
            }
        }
        return wrapValue(cx, scope, locations);
    }

    /**
     * Same as topologyLocateHostIP for IPv6 addresses.
     */
    public static Object topologyLocateHostIP6(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        List<Map<String,Object>> locations = new ArrayList<>();

        String ip = getString(args[0]);
        if(ip != null) {
            try {
                Set<MacAddress> macs = HostLocator.macsByIp6(new Ipv6Address(ip));
                if(macs != null) {
                    for(MacAddress mac : macs) {
                        Map<String,Object> loc = getLocation(mac);
                        if(loc != null) {
                            locations.add(loc);
                        }
                    }
                }
            } catch(UnknownHostException ex) {
                // exit quietly
            }
        }
        return wrapValue(cx, scope, locations);
    }

    /**
     * Returns agent, dataSource and optional vmAgent for the host with this IPv4 address; any
     * parse or lookup exception gives null.
     */
    public static Object hostForIP(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        String ip = getString(args[0]);
        if(ip == null) { return null; }

        HostCache host = null;
        try {
            host = HostLocator.hostRecordByIp(new IpV4Address(ip));
        } catch(Exception ex) {}
        if(host == null) { return null; }

        Map<String,Object> info = new HashMap<>();
        info.put("agent", host.agent().toString());
        info.put("dataSource", host.dataSource());
        AgentAddress vmAgent = host.vmAgent();
        if(vmAgent != null) {
            info.put("vmAgent", vmAgent.toString());
        }

        return wrapValue(cx, scope, info);
    }

    /**
     * Same as hostForIP, keyed by an IPv6 address.
     */
    public static Object hostForIP6(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        String ip6 = getString(args[0]);
        if(ip6 == null) { return null; }

        HostCache host = null;
        try {
            host = HostLocator.hostRecordByIp6(new Ipv6Address(ip6));
        } catch(Exception ex) {}
        if(host == null) { return null; }

        Map<String,Object> info = new HashMap<>();
        info.put("agent", host.agent().toString());
        info.put("dataSource", host.dataSource());
        AgentAddress vmAgent = host.vmAgent();
        if(vmAgent != null) {
            info.put("vmAgent", vmAgent.toString());
        }

        return wrapValue(cx, scope, info);
    }

    /**
     * Same as hostForIP, keyed by a MAC address.
     */
    public static Object hostForMAC(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length == 0) { return null; }

        String mac = getString(args[0]);
        if(mac == null) { return null; }

        HostCache host = null;
        try {
            host = HostLocator.hostRecordByMac(new MacAddress(mac));
        } catch(Exception ex) {}
        if(host == null) { return null; }

        Map<String,Object> info = new HashMap<>();
        info.put("agent", host.agent().toString());
        info.put("dataSource", host.dataSource());
        AgentAddress vmAgent = host.vmAgent();
        if(vmAgent != null) {
            info.put("vmAgent", vmAgent.toString());
        }

        return wrapValue(cx, scope, info);
    }

    /**
     * Applies a prefix mask to an address; when no prefix is given it defaults to the full length,
     * 128 bits for a 16-byte address and 32 otherwise.
     */
    public static String mask(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length == 0) { Context.reportError("missing address"); }
        String addrstr = getString(args[0]);
        AgentId agentId = AgentId.parse(addrstr);
        if(agentId == null) { Context.reportError("bad address "+addrstr); }
        int def = (agentId.length() == 16) ? 128 : 32;
        int prefix = (args.length > 1) ? getInt(args[1], def) : def;
        return agentId.prefixMask(prefix);
    }

    /**
     * Splits an address range into CIDR blocks; both ends must be the same family, and the blocks
     * are stored in the array as range returns them.
     */
    public static Scriptable ipRangeToCidrList(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 2) { Context.reportError("missing arguments"); }
        String sfrom = getString(args[0]);
        String sto = getString(args[1]);
        if(sfrom == null || sto == null) { Context.reportError("missing arguments"); }
        AgentId afrom = AgentId.parse(sfrom);
        if(afrom == null) { Context.reportError("bad IP address "+sfrom); }
        AgentId ato = AgentId.parse(sto);
        if(ato == null) { Context.reportError("bad IP address "+sto); }
        List<?> cidrList = Collections.emptyList();
        if(afrom instanceof IpV4Address && ato instanceof IpV4Address) {
            IpV4Address ipv4from = (IpV4Address)afrom;
            IpV4Address ipv4to = (IpV4Address)ato;
            cidrList = IpV4Address.range(ipv4from, ipv4to);
        } else if(afrom instanceof Ipv6Address && ato instanceof Ipv6Address) {
            Ipv6Address ipv6from = (Ipv6Address)afrom;
            Ipv6Address ipv6to = (Ipv6Address)ato;
            cidrList = Ipv6Address.range(ipv6from, ipv6to);
        } else {
            Context.reportError("addresses must be of same type");
        }
        Scriptable array = cx.newArray(scope, cidrList.size());
        for(int i=0; i < cidrList.size(); i++) {
            array.put(i, array, cidrList.get(i));
        }
        return array;
    }

    /**
     * Sends each numeric property of an object to a Graphite server as a plaintext line "metric
     * value seconds" over a new TCP connection per call. Arguments server, port (2003 when not
     * numeric) and the object; fewer than three arguments do nothing.
     */
    public static void graphite(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length <= 2) { return; }

        // get arguments
        String server = getString(args[0]);
        if(server == null) { return; }

        int port = getInt(args[1], 2003);

        NativeObject data = getNativeObject(args[2]);
        if(data == null) { return; }

        // Graphite date specification number of seconds
        long seconds = (new Date().getTime()) / 1000;

        try(Socket socket = new Socket(server, port);
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream())) {

            Set<Entry<Object,Object>> entries = data.entrySet();
            for(Entry<Object,Object> e : entries) {
                String metric = getString(e.getKey());
                if(metric == null) { continue; }

                // Non-numeric values are sent as 0.0; Java formats the double, so 5 is written as
                // "5.0" and 1e7 as "1.0E7".
                double value = getDouble(e.getValue(), 0.0);

                // writeBytes sends only the low eight bits of each character.
                dos.writeBytes(metric+" "+value+" "+seconds+"\n");
            }
        } catch (UnknownHostException ex) {
            Context.reportError("unknown host: " + ex.getMessage());
        } catch (IOException ex) {
            Context.reportError("IO exception:" + ex.getMessage());
        }
    }

    private static boolean shouldQuote(String value) {
        for(int i=0; i < value.length(); i++) {
            char c = value.charAt(i);
            // . - : in period, mac and IP address
            // 0-9 digits, A-Z upper case, a-z lower case
            if(!(c == '.' || c == '-' || c == ':'
                    || (c >= '0' && c <= '9') 
                    || (c >= 'A' && c <= 'Z') 
                    || (c >= 'a' && c <= 'z'))) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * The syslog nil value, used for an unknown host name and for missing structured data.
     */
    static final String NILVALUE = "-";

    /**
     * Tries the canonical host name, then the plain host name, then the numeric address, moving on
     * whenever a name starts with "localhost"; gives NILVALUE when the local host cannot be
     * resolved.
     */
    private static String hostName() {
        String hostname = NILVALUE;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostname = addr.getCanonicalHostName();
            if(hostname == null || hostname.toLowerCase(Locale.ENGLISH).startsWith("localhost")) {
                hostname = addr.getHostName();
                if(hostname == null || hostname.toLowerCase(Locale.ENGLISH).startsWith("localhost")) {
                    hostname = AgentId.format(addr);
                }
            }
        } catch (UnknownHostException ex) { }
        return hostname;
    }

    /**
     * Application name written into every syslog message.
     */
    static final String APP_NAME = "sflow-rt";

    // Nov  5 13:41:50
    private static final DateTimeFormatter RFC3164 = DateTimeFormatter.ofPattern("MMM ppd HH:mm:ss", Locale.US);

    /**
     * Two fractional-second digits and an offset such as +01:00 or Z, used for structured syslog
     * timestamps.
     */
    private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSXXX", Locale.US);

    static final char SP = ' ';

    /**
     * Appended after '@' to a tag that has none, forming the structured data id.
     */
    static final String INMON = "4300";

    /**
     * Sends one UDP syslog message. Arguments server (localhost when absent), port (514), facility
     * 0-23 (16), severity 0-7 (5), a key/value object and an optional tag; without a tag the
     * legacy format is used, with one the structured format. Fewer than five arguments do nothing.
     */
    public static void syslog(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length <= 4) { return; }

        // get arguments
        String server = getString(args[0],"localhost");
        int port = getInt(args[1],514);

        int facility = getInt(args[2],16);
        if(facility < 0 || facility > 23) { Context.reportError("0 <= facility <= 23"); }

        int severity = getInt(args[3],5);
        if(severity < 0 || severity > 7) { Context.reportError("0 <= severity <= 7"); }

        NativeObject data = getNativeObject(args[4]);

        String tag = (args.length > 5) ? getString(args[5]) : null;

        try(DatagramSocket socket = new DatagramSocket()) {

            // RFC3164 or RFC5424 format syslog message
            StringBuilder sb = new StringBuilder();
            sb.append('<');
            // Priority is facility * 8 + severity, e.g. facility 16 and severity 5 give <133>.
            sb.append(facility << 3 | severity);
            sb.append('>');

            // Legacy form: <PRI>TIMESTAMP HOST APP: a=1 b="x y", where APP is APP_NAME and values
            // with other characters are quoted.
            if(tag == null) {
                RFC3164.formatTo(ZonedDateTime.now(), sb);
                sb.append(SP);
                sb.append(hostName());
                sb.append(SP);
                sb.append(APP_NAME);
                sb.append(':');
                if(data != null) {
                    Set<Entry<Object,Object>> entries = data.entrySet();
                    for(Entry<Object,Object> e : entries) {
                        String k = getString(e.getKey());
                        String v = getString(e.getValue());
                        if(k == null || v == null) { continue; }
                        sb.append(SP);
                        sb.append(k);
                        sb.append('=');
                        if(shouldQuote(v)) {
                            v = "\"" + v + "\"";
                        }
                        sb.append(v);
                    }
                }
            } else {
                // Structured form: version 1, timestamp, host, APP_NAME, script key as process id,
                // the tag up to '@' as message id, then [tag k="v" ...] or NILVALUE when there is
                // no data object.
                sb.append(1);
                sb.append(SP);
                ISO8601.formatTo(ZonedDateTime.now(), sb);
                sb.append(SP);
                sb.append(hostName());
                sb.append(SP);
                sb.append(APP_NAME);
                sb.append(SP);
                sb.append(script.fileKey);
                sb.append(SP);
                // Example: tag "alert" gives message id "alert" and data id "alert@" followed by
                // INMON; tag "x@99" gives message id "x" and data id "x@99".
                int p = tag.indexOf('@');
                sb.append(p != -1 ? tag.substring(0,p) : tag);
                sb.append(SP);
                if(data != null) {
                    sb.append('[');
                    sb.append(tag);
                    if(p == -1) {
                        sb.append('@');
                        sb.append(INMON);
                    }
                    Set<Entry<Object,Object>> entries = data.entrySet();
                    for(Entry<Object,Object> e : entries) {
                        String k = getString(e.getKey());
                        String v = getString(e.getValue());
                        if(k == null || v == null) { continue; }
                        sb.append(SP);
                        sb.append(k);
                        sb.append('=');
                        sb.append('\"');
                        sb.append(v);
                        sb.append('\"');
                    }
                    sb.append(']');
                } else {
                    sb.append(NILVALUE);
                }
            }


            byte[] msg = sb.toString().getBytes("UTF-8");
            // Only the first 1024 bytes of the encoded message are sent.
            DatagramPacket packet = new DatagramPacket(msg, Math.min(1024,msg.length));
            packet.setAddress(InetAddress.getByName(server));
            packet.setPort(port);
            socket.send(packet);

        } catch (UnknownHostException ex) {
            Context.reportError("unknown host: " + ex.getMessage());
        } catch (IOException ex) {
            Context.reportError("IO exception:" + ex.getMessage());
        }
    }

    // convert a UTF-8 string into a byte array
    private static byte[] stringToBytes(String str) {
        // Malformed input such as an unpaired surrogate is reported, so the method returns null
        // instead of bytes.
        CharsetEncoder encoder = Charset.forName("UTF8").newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPORT);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        byte [] barray = null;
        try { 
            ByteBuffer encoded = encoder.encode(CharBuffer.wrap(str));
            // The encoder's backing array may be longer than its content, so only bytes up to the
            // limit are copied.
            barray = Arrays.copyOf(encoded.array(), encoded.limit());
        } catch(CharacterCodingException ex) { }
        return barray;
    }

    /**
     * Lower-case hex digit characters indexed by nibble value.
     */
    static final char[] digits = {
        '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f' };
    
    /**
     * Two lower-case hex digits per byte, high nibble first; masking before the shift avoids sign
     * extension, so byte -1 gives "ff" and 10 gives "0a".
     */
    public static String hexEncode(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            sb.append(digits[(b[i] & 0xf0) >> 4]);
            sb.append(digits[b[i] & 0x0f]);
        }
        return sb.toString();
    }
    
    /**
     * Returns the 32-character hex MD5 of the string's UTF-8 bytes, or null when the string cannot
     * be encoded or MD5 is unavailable.
     */
    public static String computeMD5(String input)
    {
        byte[] bytes = stringToBytes(input);
        if(bytes == null) {
            return null;
        }
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            return null;
        }
        digester.update(bytes);
        return hexEncode(digester.digest());
    }

    /**
     * Hashes all arguments joined without a separator, null and undefined counting as empty, so
     * md5("a","bc") equals md5("abc").
     */
    public static String md5(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        StringBuilder sb = new StringBuilder();
        for(Object arg : args) {
            sb.append(getString(arg,""));
        }
        return computeMD5(sb.toString());
    }

    /**
     * Creates a baseline for a metric in this script. Arguments name, window (120, at least 10),
     * sensitivity in standard deviations (2.0, at least 1.0) and repeat (1, at least 1); an
     * existing name is an error.
     */
    public static void baselineCreate(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }
        String metric = getString(args[0]);
        if(metric == null) { return; }

        if(script.baseline == null) {
            script.baseline = new HashMap<>();
        }
        if(script.baseline.containsKey(metric)) {
            Context.reportError("already exists "+metric);
        }
        // default window size in samples
        int window = 120;
        if(args.length > 1) {
            window = getInt(args[1], window);
            if(window < 10) {
                Context.reportError("window must be >= 10, "+window);
            }
        }
        // number of standard deviations
        double sensitivity = 2.0;
        if(args.length > 2) {
            sensitivity = getDouble(args[2], sensitivity);
            if(sensitivity < 1.0) {
                Context.reportError("sensitivity must be >= 1.0, "+sensitivity);
            }
        }
        // number of successive trips
        int repeat = 1;
        if(args.length > 3) {
            repeat = getInt(args[3], repeat);
            if(repeat < 1) {
                Context.reportError("repeat must be >= 1, "+repeat);
            }
        }
	    script.baseline.put(metric, new Baseline(window, sensitivity, repeat));
    }

    /**
     * Feeds a value to an existing baseline and returns learning, normal, high or low; a
     * non-numeric value is treated as 0.
     */
    public static String baselineCheck(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length < 2) { Context.reportError("missing argument"); }
        String metric = getString(args[0]);
        if(metric == null) { Context.reportError("missing argument"); }

        double value = getDouble(args[1],0.0);

        Baseline baseline = (script.baseline != null) ? script.baseline.get(metric) : null;
        if(baseline == null) { Context.reportError("does not exist, "+metric); }

        return baseline.update(value);
    }

    /**
     * Returns mean, variance, sdev and the current band as min and max, or null while the baseline
     * is empty or still learning, or when it does not exist.
     */
    public static Scriptable baselineStatistics(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return null; }
        String metric = getString(args[0]);
        if(metric == null) { return null; }

        Baseline baseline = (script.baseline != null) ? script.baseline.get(metric) : null;
        if(baseline == null) { return null; }

        Scriptable stats = null;
        if(!baseline.empty && baseline.learningRemaining == 0) {
            stats = cx.newObject(scope);
            stats.put("mean", stats, baseline.mean);
            stats.put("variance", stats, baseline.variance);
            stats.put("sdev", stats, baseline.sdev);
            stats.put("min", stats, baseline.lowerBound);
            stats.put("max", stats, baseline.upperBound);
        }
        return stats;
    }

    /**
     * Restarts learning on the next check; unknown names are ignored.
     */
    public static void baselineReset(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }
        String metric = getString(args[0]);
        if(metric == null) { return; }

        Baseline baseline = (script.baseline != null) ? script.baseline.get(metric) : null;
        if(baseline != null) {
            baseline.reset();
        }
    }

    /**
     * Removes the baseline; unknown names are ignored.
     */
    public static void baselineDelete(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }
        String metric = getString(args[0]);
        if(metric == null) { return; }

        if(script.baseline == null) { return; }

	    script.baseline.remove(metric);
    }

    /**
     * Formats a JavaScript Date with a DateTimeFormatter pattern, optional language, country and
     * zone id; anything that is not a Date comes back as its string form.
     */
    public static String formatDate(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length == 0) { return null; }

        Date date = (args[0] instanceof Scriptable && "Date".equals(((Scriptable)args[0]).getClassName())) ? (Date)Context.jsToJava(args[0], Date.class) : null;
        if(date == null) { return getString(args[0]); }

        String pattern = (args.length > 1) ? getString(args[1],DEFAULT_DATE_FORMAT) : DEFAULT_DATE_FORMAT;

        Locale locale = null;
        if(args.length > 2) {
            String language = getString(args[2]);
            if(language != null) {
                Locale.Builder builder = new Locale.Builder();
                builder.setLanguage(language);
                if(args.length > 3) {
                    String country = getString(args[3]);
                    if(country != null) {
                        builder.setRegion(country);
                    }
                }
                locale = builder.build();
            }
        }

        ZoneId zone = null;
        if(args.length > 4) {
            String zoneValue =  getString(args[4]);
            if(zoneValue != null) {
                zone = ZoneId.of(zoneValue);
            }
        }

        Instant instant = Instant.ofEpochMilli(date.getTime());
        // Defaults are the context locale, set to US when the script thread starts, and the system
        // time zone; an unknown zone id makes ZoneId.of throw.
        return DateTimeFormatter.ofPattern(pattern, (locale != null) ? locale : Context.getCurrentContext().getLocale())
                .format(instant.atZone((zone != null) ? zone : ZoneId.systemDefault()));
    }

    /**
     * Default patterns; the number pattern gives scientific form with up to three fraction digits,
     * e.g. 1500 gives "1.5E3".
     */
    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    static final String DEFAULT_NUMBER_FORMAT = "0.###E0";

    /**
     * With one argument the value is returned as its string form; otherwise it is formatted with a
     * DecimalFormat pattern and the locale's symbols.
     */
    public static String formatNumber(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length == 0) { return null; }

        if(args.length == 1) { return getString(args[0]); }

        double number = getDouble(args[0],0.0);

        String pattern = getString(args[1],DEFAULT_NUMBER_FORMAT);

        Locale locale = null;
        if(args.length > 2) {
            String language = getString(args[2]);
            if(language != null) {
                Locale.Builder builder = new Locale.Builder();
                builder.setLanguage(language);
                if(args.length > 3) {
                    String country = getString(args[3]);
                    if(country != null) {
                        builder.setRegion(country);
                    }
                }
                locale = builder.build();
            }
        }
        if(locale == null) {
            locale = Context.getCurrentContext().getLocale();
        }

        return new DecimalFormat(pattern, new DecimalFormatSymbols(locale)).format(number);
    }

    /**
     * Joins the arguments' string forms with single spaces; null and undefined appear as "null".
     */
    private static void log(Object[] args, Level level) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < args.length; i++) {
            if(i > 0) { sb.append(' '); }
            sb.append(getString(args[i]));
        }
        LOGGER.log(level, sb.toString());
    }

    // message not constructed unless logging level is enabled
    public static void logFine(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(LOGGER.isLoggable(Level.FINE)) {
            log(args, Level.FINE);
        }
    }

    public static void logInfo(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(LOGGER.isLoggable(Level.INFO)) {
            log(args, Level.INFO);
        }
    }

    public static void logWarning(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(LOGGER.isLoggable(Level.WARNING)) {
            log(args, Level.WARNING);
        }
    }

    public static void logSevere(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(LOGGER.isLoggable(Level.SEVERE)) {
            log(args, Level.SEVERE);
        }
    }

    /**
     * Synchronous HTTP call with positional arguments: url and method (GET), then for GET user,
     * password and accept; for POST, PUT and DELETE content type, body, user, password and accept.
     * Returns the body text or null; a failed request throws a script error.
     */
    public static String http(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        HttpFetcher conn = null;

        int alen = args.length;

        if(alen == 0) { Context.reportError("missing URL"); }
        String urlstr = getString(args[0]);
        if(urlstr == null) { Context.reportError("missing URL"); }
        try {
            conn =  new HttpFetcher(urlstr, script.fileKey);
        } catch(MalformedURLException | URISyntaxException ex) {
            Context.reportError("Malformed URL  " + ex.toString());
        }

        // setMethod is only called when a method argument is given; any other method, such as
        // HEAD, is rejected.
        String op = "GET";
        if(alen >= 2) {
            op = getString(args[1],op).toUpperCase(Locale.ENGLISH);
            conn.setMethod(op);
        }

        if("GET".equals(op)) {
            if(alen >= 4) {
                String user = getString(args[2]);
                String passwrd = getString(args[3]);
                conn.setCredentials(user,passwrd);
            }

            if(alen >= 5) {
                conn.setAccept(getString(args[4]));
            }
        } else if("POST".equals(op) || "PUT".equals(op) || "DELETE".equals(op)) {
            if(alen >= 4) {
                String contentType = getString(args[2]);
                String content = getString(args[3]);
                conn.setBody(contentType, content);
            }

            if(alen >= 6) {
                String user = getString(args[4]);
                String passwrd = getString(args[5]);
                conn.setCredentials(user,passwrd);
            }

            if(alen >= 7) {
                conn.setAccept(getString(args[6]));
            }
        } else {
            Context.reportError("illegal http operation "+op);
        }

        Map response = conn.execute();
        if(response.containsKey("error")) {
            Context.reportError(response.get("error").toString());
        }
        Object body = response.get("body");
        return body != null ? body.toString() : null;
    }

    /**
     * Builds a request from a spec object with url, version, operation (get), user, password, body
     * and headers; the body is set with no content type, leaving that to the headers.
     */
    private static HttpFetcher getUrlRequest(Scriptable spec, JSScript script) {
        String urlstr = getStringValue(spec, "url", null);
        if(urlstr == null) { Context.reportError("missing URL"); }
        HttpFetcher conn = null;
        try {
            conn =  new HttpFetcher(urlstr, script.fileKey);

            conn.setHttpVersion(getStringValue(spec, "version",""));

            conn.setMethod(getStringValue(spec, "operation","get").toUpperCase(Locale.ENGLISH));

            conn.setCredentials(
                    getStringValue(spec, "user", null),
                    getStringValue(spec, "password", null));

            conn.setBody(null, getStringValue(spec, "body",null));
            // Each enumerable header is copied as a string; missing, null or undefined values are
            // skipped.
            Object oheaders = spec.get("headers", spec);
            if(oheaders instanceof Scriptable) {

                Scriptable headers = (Scriptable)oheaders;
                Object[] ids = headers.getIds();
                Map<String,String> hmap = new HashMap<>();
                for(Object id : ids) {
                    String key = getString(id);
                    if(key == null) { continue; }

                    String value = getStringValue(headers, key, null);
                    if(value == null) { continue; }
                    hmap.put(key, value);
                }
                conn.setHeaders(hmap);
            }


        } catch(MalformedURLException | URISyntaxException ex) {
            Context.reportError("Malformed URL  " + ex.toString());
        }
        return conn;
    }

    /**
     * Synchronous request from a spec object; returns the whole response map as a script object,
     * or throws a script error when it contains "error".
     */
    public static Object http2(Context cx, Scriptable scope, Object[] args, Function ctorObj) {

        Context ctx = Context.getCurrentContext();
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { Context.reportError("missing argument"); }
        Scriptable spec = getScriptable(args[0]);
        if(spec == null) { Context.reportError("bad argument"); }

        HttpFetcher request = getUrlRequest(spec, script);

        Map<String,Object> response = request.execute();
        if(response.containsKey("error")) {
            Context.reportError(response.get("error").toString());
        }

        return wrapValue(ctx, scope, response);
    }

    /**
     * Asynchronous form of http2: the spec's success and error functions are called later on the
     * script thread with the response map or the error value.
     */
    public static void httpAsync(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Context ctx = Context.getCurrentContext();
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { Context.reportError("missing argument"); }
        Scriptable spec = getScriptable(args[0]);
        if(spec == null) { Context.reportError("bad argument"); }

        HttpFetcher request = getUrlRequest(spec, script);

        Function errorHandler = getFunctionValue(spec,"error");
        Function successHandler = getFunctionValue(spec,"success");
        Callback callback = new Callback(script, ctx, scope, successHandler, errorHandler);

        submitHttpRequest(callback, request);
    }

    /**
     * Waits for the process and returns status, stdout and stderr, the last two as lists of lines.
     * Both streams are drained on other threads while this one waits, so a child filling one pipe
     * cannot stall against waitFor.
     */
    private static Map<String,Object> getProcessResult(Process p) {
        if(p == null) { return null; }

        Map<String,Object> result = new HashMap<>();
        try {
            CompletableFuture<List<String>> stdout = CompletableFuture.supplyAsync(
                    () -> p.inputReader()
                    .lines()
                    .collect(Collectors.toList()));
            CompletableFuture<List<String>> stderr = CompletableFuture.supplyAsync(
                    () -> p.errorReader()
                    .lines()
                    .collect(Collectors.toList()));

            // join waits for each reader to reach the end of its stream after the exit status is
            // known.
            result.put("status", p.waitFor());
            result.put("stdout", stdout.join());
            result.put("stderr", stderr.join());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
        }
        return result;
    }

    /**
     * Runs a command and blocks the script thread until it exits. Arguments command array,
     * optional environment array (null keeps the current environment) and optional working
     * directory.
     */
    public static Object runCmd(Context cx, Scriptable scope, Object[] args, Function ctorObj) {

        // require at least one argument
        if(args.length == 0) { Context.reportError("missing args"); }

        String[] cmdarray = getStringArray(cx, args[0]);
        if(cmdarray == null || cmdarray.length == 0) { Context.reportError("bad command array"); }

        String[] envp = null;
        if(args.length > 1) {
            envp = getStringArray(cx, args[1]);
        }

        File dir = null;
        if(args.length > 2) {
            String dname = getString(args[2]);
            if(dname != null) {
                dir = new File(dname);
            }
        }

        Process p;
        try {
            p = Runtime.getRuntime().exec(cmdarray, envp, dir);
            return wrapValue(cx, scope, getProcessResult(p));
        } catch(IOException ex) {
            Context.reportError("IO error " + ex.toString());
        }
        return null;
    }

    /**
     * Starts a command from a spec with cmd, envp, dir, success and error and returns at once;
     * success receives the stdout lines, error the full result map.
     */
    public static void runCmdAsync(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        JSScript script = (JSScript)getTopLevelScope(scope);

        // require at least one argument
        if(args.length == 0) { Context.reportError("missing args"); }

        String[] cmdarray = getStringArray(cx, getScriptableValue(args[0],"cmd"));
        if(cmdarray == null || cmdarray.length == 0) { Context.reportError("bad command array"); }

        String[] envp = getStringArray(cx, getScriptableValue(args[0],"envp"));

        String dir = getStringValue(args[0],"dir",null);
        File d = (dir != null) ? new File(dir) : null;

        Function errorHandler = getFunctionValue(args[0],"error");
        Function successHandler = getFunctionValue(args[0],"success");

        Process p;
        try {
            p = Runtime.getRuntime().exec(cmdarray, envp, d);
            // The callback is created only after the process has started, so a failed exec does
            // not leave an outstanding count behind.
            Callback callback = new Callback(script, cx, scope, successHandler, errorHandler);
            submitRunCmdRequest(callback, p);
        } catch(IOException ex) {
            Context.reportError("IO error " + ex.toString());
        }
    }

    /**
     * Directory of the script's main file, or "." when the path has no parent.
     */
    public static String scriptdir(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        Path dir = Path.of(((JSScript)getTopLevelScope(scope)).file).getParent();
        return (dir != null ? dir.toString() : ".");
    }

    /**
     * Evaluates each named file in the script's global scope, once per resulting path string. The
     * key is recorded only after evaluation succeeds, so an include that throws can be attempted
     * again.
     */
    public static void include(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        JSScript script = (JSScript)getTopLevelScope(scope);
        for(Object arg : args) {
            String file = getString(arg);
            if(file == null) { continue; }
            Path p = Path.of(file);
            if(!p.isAbsolute()) {
                Path cp = Path.of(".");
                p = cp.relativize(p);
            }
            String key = p.toString();
            if(script.loaded.contains(key)) {
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} already included {1}", new Object[]{script.file, key});
                }
            } else {
                try(Reader reader = Files.newBufferedReader(p)) {
                    cx.evaluateReader(script, reader, key, 1, null);
                }
                script.loaded.add(key);
            }
        }
    }

    /**
     * Reads a whole file as text, in UTF-8 or in the charset named by an optional second argument.
     */
    public static String readFile(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { return null; }
        String filename = getString(args[0]);
        Path p = Path.of(filename);
        if(!p.isAbsolute()) {
            Path cp = Path.of(".");
            p = cp.relativize(p);
        }

        return (args.length > 1) ?
            Files.readString(p, Charset.forName(getString(args[1]))) :
            Files.readString(p);
    }

    /**
     * Defines a named flow from a spec object; n, t and activeTimeout count only when positive, so
     * 0 or a missing value is passed as null.
     */
    public static boolean setFlow(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return false; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return false; }

        Scriptable flowSpec = getScriptable(args[1]);

        String keys = getStringValue(flowSpec, "keys");
        String metric = getStringValue(flowSpec, "value");
        String metrics = getStringValue(flowSpec, "values");
        String flowFilter = getStringValue(flowSpec, "filter");

        int len = getIntValue(flowSpec, "n", 0);
        Integer n = len > 0 ? len : null;

        double tlen = getDoubleValue(flowSpec, "t", 0.0);
        Double t = tlen > 0.0 ? tlen : null;

        String fs = getStringValue(flowSpec, "fs", null);

        boolean log = getBooleanValue(flowSpec,"log",false);
        boolean flowStart = getBooleanValue(flowSpec,"flowStart", false);

        int aLen = getIntValue(flowSpec,"activeTimeout",0);
        Integer activeTimeout = (aLen > 0) ? aLen : null;

        boolean dropped = getBooleanValue(flowSpec,"dropped",false);
        boolean timestamp = getBooleanValue(flowSpec,"timestamp",false);

        String[] sIpfixCollectors = getStringArray(cx, flowSpec.get("ipfixCollectors",flowSpec));
        String sSflowCollector = getStringValue(flowSpec, "sFlowCollector");
        String aggMode = getStringValue(flowSpec,"aggMode", null);

        return FlowRegistry.add(name, keys, metric, metrics, flowFilter, n, t, fs, log, flowStart, activeTimeout, dropped, timestamp, sIpfixCollectors, sSflowCollector, aggMode);
    }

    /**
     * Returns what FlowRegistry.remove reports for the name.
     */
    public static boolean clearFlow(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 1) { return false; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return false; }

        return FlowRegistry.remove(name);
    }

    /**
     * Defines a threshold from metric, value, filter, byFlow and timeout; a negative or missing
     * value or timeout is passed as null, and filter entries with an empty or non-array value are
     * dropped.
     */
    public static boolean setThreshold(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return false; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return false; }

        Scriptable thresholdSpec = getScriptable(args[1]);

        String metric = getStringValue(thresholdSpec, "metric", null);

        double tval = getDoubleValue(thresholdSpec, "value", -1);
        Double value = tval >= 0 ? tval : null;

        Double timeout = null;
        double minutes = getDoubleValue(thresholdSpec, "timeout", -1);
        if(minutes >= 0) {
            timeout = minutes;
        }

        boolean byFlow = getBooleanValue(thresholdSpec, "byFlow", false);

        Map<String,String[]> filter = null;
        NativeObject nativeFilter = getNativeObject(thresholdSpec.get("filter",thresholdSpec));
        if(nativeFilter != null) {
            filter = new HashMap<>();
            Set<Entry<Object,Object>> attrEntries = nativeFilter.entrySet();
            for(Entry<Object,Object> e : attrEntries) {
                String key = getString(e.getKey());
                if(key == null) { continue; }
                String[] sarray = getStringArray(cx, e.getValue());
                if(sarray == null || sarray.length == 0) { continue; }
                filter.put(key, sarray);
            }
        }

        return ThresholdSpec.register(name, metric, value, filter, byFlow, timeout);
    }

    /**
     * Returns what ThresholdSpec.unregister reports for the name.
     */
    public static boolean clearThreshold(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 1) { return false; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return false; }

        return ThresholdSpec.unregister(name);
    }

    /**
     * Adds a named sFlow forwarder for a destination; false when no sFlow collector exists. A
     * present but non-object agents argument is an error.
     */
    public static boolean setForward(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return false; }

        // get arguments
        SFlowForwarder forwarder = Main.sflowCollector;
        if(forwarder == null) { return false; }

        String name = getString(args[0]);
        String destination = getString(args[1]);

        // sFlow's standard port is the default. An empty agent list is passed as null.
        int port = args.length > 2 ? getInt(args[2],FlowRegistry.SFLOW_PORT) : FlowRegistry.SFLOW_PORT;

        Set<String> agents = null;
        if(args.length > 3) {
            Scriptable sa = getScriptable(args[3]);
            if(sa != null) {
                String[] sarray = getStringArray(cx, sa);
                if(sarray != null && sarray.length != 0) {
                    agents = new HashSet<String>(Arrays.asList(sarray));
                }
            } else {
                Context.reportError("bad agents value");
            }
        }

        return forwarder.addForwarder(name, destination, port, agents);
    }

    /**
     * Does nothing when no collector exists.
     */
    public static void clearForward(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 1) { return; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return; }

        SFlowForwarder forwarder = Main.sflowCollector;
        if(forwarder != null) {
            forwarder.removeForwarder(name);
        }
    }

    /**
     * Sets named address groups from {group: [addresses]}; called with only a name it clears them.
     * Groups with empty or non-array values are left out.
     */
    public static boolean setGroups(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 1) { return false; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return false; }

        if(args.length == 1) {
            // no parameters, clear groups
            return AddressGroup.set(name, null);
        }

        NativeObject nativeGroups = getNativeObject(args[1]);
        if(nativeGroups == null) { return false; }

        Map<String,List<String>> groups = new HashMap<>();

        Set<Map.Entry<Object,Object>> nativeGroupEntries = nativeGroups.entrySet();
        for(Map.Entry<Object,Object> ge : nativeGroupEntries) {
            String groupName = getString(ge.getKey());
            if(groupName == null) { continue; }
            Scriptable nativeGroup = getScriptable(ge.getValue());
            if(nativeGroup == null) { continue; }
            String[] sgroup = getStringArray(cx, nativeGroup);
            if(sgroup == null || sgroup.length == 0) { continue; }
            groups.put(groupName, Arrays.asList(sgroup));
        }

                // update groups and return status
        return AddressGroup.set(name, groups);
    }

    /**
     * Returns the named group's lookup result for the address, or null when the group set is
     * unknown; an unparsable address is an error.
     */
    public static String lookupGroup(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length < 2) { Context.reportError("bad arguments"); }

        // get arguments
        String address = getString(args[0]);
        AgentId agent = AgentId.parse(address);
        if(agent == null) { Context.reportError("bad address "+address); }

        String name = getString(args[1]);
        if(name == null) { return null; }
        AddressGroup group = AddressGroup.get(name);
        if(group == null) { return null; }

        return group.lookup(agent);
    }

    /**
     * Sets a named map of key to string list; a missing or non-object second argument clears it,
     * and keys with empty or non-array values are dropped.
     */
    public static boolean setMap(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 1) { return false; }

        // get arguments
        String name = getString(args[0]);
        if(name == null) { return false; }

        if(args.length == 1) {
            // no parameters, clear map
            return MapRegistry.set(name, null);
        }

        NativeObject nativeMap = getNativeObject(args[1]);
        if(nativeMap == null) { return MapRegistry.set(name, null); }

        Map<String,List<String>> map = new HashMap<>();

        Set<Map.Entry<Object,Object>> nativeMapEntries = nativeMap.entrySet();
        for(Map.Entry<Object,Object> me : nativeMapEntries) {
            String key = getString(me.getKey());
            if(key == null) { continue; }
            String[] sa = getStringArray(cx, me.getValue());
            if(sa == null || sa.length == 0) { continue; }
            map.put(key, Arrays.asList(sa));
        }

        // update map and return status
        return MapRegistry.set(name, map);
    }

    /**
     * Registers the script's single flow handler, optionally limited to flows whose name is in the
     * given array.
     */
    public static void setFlowHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }

        Function flowHandler = getFunction(args[0]);
        if(flowHandler == null) { return; }

        Set<String> flowHandlerNames = null;

        if(args.length > 1) {
            // get filter names
            String[] sarray = getStringArray(cx, args[1]);
            if(sarray != null && sarray.length > 0) {
                flowHandlerNames = new HashSet<>(Arrays.asList(sarray));
            }
        }

        // update flow handler
        if(script.flowHandler == null) {
            // Handler and filter change together under the flows lock, so enqueueFlows' locked
            // recheck sees a matching pair; the thread joins flow_handlers only afterwards, so
            // newFlows delivers once the handler exists.
            synchronized(script.proc.flows) {
                script.flowHandler = flowHandler;
                script.flowHandlerNames = flowHandlerNames;
            }
            flow_handlers.add(script.proc);
        } else {
            Context.reportError("flowHandler already defined");
        }
    }

    /**
     * Stops delivery first by leaving flow_handlers, then under the lock clears the handler and
     * drops queued records; a new handler may be set afterwards.
     */
    public static void clearFlowHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        // remove from flow_handlers
        flow_handlers.remove(script.proc);

        synchronized(script.proc.flows) {
            script.flowHandler = null;
            script.flowHandlerNames = null;
            script.proc.flows.clear();
        }
    }

    /**
     * Same as setFlowHandler for threshold events, filtered by threshold id.
     */
    public static void setEventHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }

        Function eventHandler = getFunction(args[0]);
        if(eventHandler == null) { return; }

        Set<String> eventHandlerNames = null;

        // event names argument
        if(args.length > 1) {
            // get filter names
            String[] sarray = getStringArray(cx, args[1]);
            if(sarray != null && sarray.length > 0) {
                eventHandlerNames = new HashSet<>(Arrays.asList(sarray));
            }
        }

        // update event handler
        if(script.eventHandler == null) {
            synchronized(script.proc.events) {
                script.eventHandler = eventHandler;
                script.eventHandlerNames = eventHandlerNames;
            }
            event_handlers.add(script.proc);
        } else {
            Context.reportError("eventHandler already defined");
        }
    }

    /**
     * Same order as clearFlowHandler, applied to events.
     */
    public static void clearEventHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        // remove from event_handlers
        event_handlers.remove(script.proc);

        synchronized(script.proc.events) {
            script.eventHandler = null;
            script.eventHandlerNames = null;
            script.proc.events.clear();
        }
    }

    /**
     * Registers the interval handler with a period in seconds, at least 1 and 5 by default; it is
     * called with the boundary time in milliseconds.
     */
    public static void setIntervalHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }

        Function intervalHandler = getFunction(args[0]);
        if(intervalHandler == null) { return; }

        int interval = (args.length > 1) ? Math.max(1,getInt(args[1],DEFAULT_INTERVAL)) : DEFAULT_INTERVAL;

        // update interval handler
        if(script.intervalHandler == null) {
            script.intervalHandler = intervalHandler;
            script.interval = interval;
        } else {
            Context.reportError("intervalHandler already defined");
        }
    }

    /**
     * Clearing also restores the default period.
     */
    public static void clearIntervalHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        script.intervalHandler = null;
        script.interval = DEFAULT_INTERVAL;
    }

    /**
     * Registers the script's HTTP handler, called with the request parameters and body; its return
     * value becomes the response text.
     */
    public static void setHttpHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        if(args.length == 0) { return; }

        Function newHttpHandler = getFunction(args[0]);
        if(newHttpHandler == null) { return; }

        // update HTTP handler
        if(script.httpHandler == null) {
            synchronized(script.proc.requests) {
                script.httpHandler = newHttpHandler;
            }
        } else {
            Context.reportError("httpHandler already defined");
        }
    }

    /**
     * Clearing drops queued requests; their callers get no response and receive the unavailable
     * result when their wait ends.
     */
    public static void clearHttpHandler(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        JSScript script = (JSScript)getTopLevelScope(scope);

        synchronized(script.proc.requests) {
            script.httpHandler = null;
            script.proc.requests.clear();
        }
    }

    public static String version(){
        return Main.getVersion();
    }

    /**
     * Engine statistics from Main.getMetrics converted to a script object.
     */
    public static Object analyzer(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        return wrapValue(cx, scope, Main.getMetrics());
    }

    /**
     * Summarises the agents in an optional address array, skipping unparsable ones; with no array,
     * or an empty one, null is passed.
     */
    public static Object agents(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        Set<AgentAddress> aset = null;

        if(args.length > 0) {
            String[] agents = getStringArray(cx, args[0]);
            if(agents != null && agents.length > 0) {
                aset = new HashSet<>();
                for(String ip : agents) {
                    AgentId agent = AgentId.parse(ip);
                    if(agent == null) { continue; }
                    aset.add(agent);
                }
            }
        }

        return wrapValue(cx, scope, SflowCounterDecoder.summarizeAgents(aset));
    }

    /**
     * With an agent argument returns that agent's metrics, without one the flow ages.
     */
    public static Object metrics(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        String agent = (args.length > 0) ? getString(args[0]) : null;
        return wrapValue(cx, scope, (agent != null) ? SflowCounterDecoder.getAgentMetrics(agent) : SflowCounterDecoder.getFlowAges());
    }

    public static Object flowKeys(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        return wrapValue(cx, scope, FlowKeyStore.keys());
    }

    /**
     * Queries an agent's metric with an optional filter object mapping keys to value arrays;
     * non-array values are skipped while empty arrays are kept.
     */
    public static Object metric(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return null; }

        String agent = getString(args[0]);
        String metric = getString(args[1]);
        if(agent == null || metric == null) { return null; }

        Map<String,String[]> filters = null;
        if(args.length > 2) {
            NativeObject nativeFilters = getNativeObject(args[2]);
            if(nativeFilters != null) {
                filters = new HashMap<>();
                Set<Map.Entry<Object,Object>> filterEntries = nativeFilters.entrySet();
                for(Map.Entry<Object,Object> f : filterEntries) {
                    String key = getString(f.getKey());
                    if(key == null) { continue; }
                    String[] values = getStringArray(cx, f.getValue());
                    if(values == null) { continue; }
                    filters.put(key, values);
                }
            }
        }

        return wrapValue(cx, scope, SflowCounterDecoder.queryMetrics(agent, metric, filters));
    }

    /**
     * Same arguments as metric, returning SflowCounterDecoder.tabulate's result.
     */
    public static Object table(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return null; }

        String agent = getString(args[0]);
        String metric = getString(args[1]);
        if(agent == null || metric == null) { return null; }

        Map<String,String[]> filters = null;
        if(args.length > 2) {
            NativeObject nativeFilters = getNativeObject(args[2]);
            if(nativeFilters != null) {
                filters = new HashMap<>();
                Set<Map.Entry<Object,Object>> filterEntries = nativeFilters.entrySet();
                for(Map.Entry<Object,Object> f : filterEntries) {
                    String key = getString(f.getKey());
                    if(key == null) { continue; }
                    String[] values = getStringArray(cx, f.getValue());
                    if(values == null) { continue; }
                    filters.put(key, values);
                }
            }
        }

        return wrapValue(cx, scope, SflowCounterDecoder.tabulate(agent, metric, filters));
    }

    /**
     * Same arguments as metric, returning dumpMetrics' result.
     */
    public static Object dump(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return null; }

        String agent = getString(args[0]);
        String metric = getString(args[1]);
        if(agent == null || metric == null) { return null; }

        Map<String,String[]> filters = null;
        if(args.length > 2) {
            NativeObject nativeFilters = getNativeObject(args[2]);
            if(nativeFilters != null) {
                filters = new HashMap<>();
                Set<Map.Entry<Object,Object>> filterEntries = nativeFilters.entrySet();
                for(Map.Entry<Object,Object> f : filterEntries) {
                    String key = getString(f.getKey());
                    if(key == null) { continue; }
                    String[] values = getStringArray(cx, f.getValue());
                    if(values == null) { continue; }
                    filters.put(key, values);
                }
            }
        }

        return wrapValue(cx, scope, SflowCounterDecoder.dumpMetrics(agent, metric, filters));
    }

    /**
     * Top flows for an agent and metric: up to n (100) entries of at least min (0), with optional
     * filter and sort strings.
     */
    public static Object activeFlows(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return null; }

        String agent = getString(args[0]);
        String metric = getString(args[1]);
        if(agent == null || metric == null) { return null; }

        int n = args.length > 2 ? getInt(args[2],100) : 100;
        double min = args.length > 3  ? getDouble(args[3],0.0) : 0.0;
        String filter = args.length > 4 ? getString(args[4]) : null;
        String sort = args.length > 5 ? getString(args[5]) : null;

        return wrapValue(cx, scope, MetricStore.topMetrics(agent, metric, n, min, filter, sort));
    }

    /**
     * Adds a BGP neighbor: address, AS number (required, not negative), optional router id,
     * options object, and success and error functions. Options default to as4 true and the rest
     * false.
     */
    public static void bgpAddNeighbor(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing args"); }

        InetAddress neighbor = InetAddress.getByName(getString(args[0]));
        if(neighbor == null) { Context.reportError("missing neighbor"); }

        int as = getInt(args[1],-1);
        if(as < 0) { Context.reportError("missing AS"); }

        IpV4Address routerId = args.length > 2 ? new IpV4Address(getString(args[2])) : null;

        Scriptable options = args.length > 3 ? getScriptable(args[3]) : null;

        boolean as4 = getBooleanValue(options, "as4", true);
        boolean ipv6 = getBooleanValue(options, "ipv6", false);
        boolean nexthop = getBooleanValue(options, "nexthop", false);
        boolean multipath = getBooleanValue(options, "multipath", false);
        boolean flowspec = getBooleanValue(options, "flowspec", false);
        boolean flowspec6 = getBooleanValue(options, "flowspec6", false);

        Function successHandler = args.length > 4 ? getFunction(args[4]) : null;
        Function errorHandler = args.length > 5 ? getFunction(args[5]) : null;
        // A callback is made only when a handler is given and is not auto-completed, so it can be
        // dispatched repeatedly and keeps the script alive until complete() is called.
        Callback callback = null;
        if(successHandler != null || errorHandler != null) {
            JSScript s = (JSScript)getTopLevelScope(scope);
            callback = new Callback(s, cx, scope, successHandler, errorHandler, false);
        }

        BgpServer.addPeer(neighbor, as, routerId, as4, ipv6, nexthop, multipath, flowspec, flowspec6, callback);
    }

    /**
     * Removes the neighbor at the resolved address.
     */
    public static void bgpRemoveNeighbor(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { Context.reportError("missing arg"); }

        InetAddress neighbor = InetAddress.getByName(getString(args[0]));
        if(neighbor != null) { BgpServer.removePeer(neighbor); }
    }

    /**
     * True when the agent, or the name of its scope spec, is ALL, TOPOLOGY, EDGE or CORE; these
     * set the global route source instead of a per-agent one.
     */
    private static boolean topologyAgentString(String agent) {
        ScopeSpec spec = SflowCounterDecoder.parseScopeSpec(agent);
        String name = spec != null ? spec.name() : agent;
        return "ALL".equals(name)
                || "TOPOLOGY".equals(name)
                || "EDGE".equals(name)
                || "CORE".equals(name);
    }

    /**
     * Sets the traffic source for BGP route metrics: agent, a router address object or single
     * address, interval seconds and value expression (bytes).
     */
    public static void bgpAddSource(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing args"); }

        String agent = getString(args[0]);
        if(agent == null) { Context.reportError("missing agent"); }

        InetAddress router = null;
        InetAddress router6 = null;

        Scriptable routerSpec = getScriptable(args[1]);

        if(routerSpec != null) {
            // InetAddress.getByName(null) is the loopback address, so an absent entry stays null.
            router = routerSpec.has("router", routerSpec) ? InetAddress.getByName(getStringValue(routerSpec,"router",null)) : null;
            router6 = routerSpec.has("router6", routerSpec) ? InetAddress.getByName(getStringValue(routerSpec,"router6",null)) : null;
        } else {
            // single router or router6 address argument
            InetAddress src = InetAddress.getByName(getString(args[1]));
            if(src != null) {
                if(src.getAddress().length == 4) {
                    router = src;
                } else {
                    router6 = src;
                }
            }
        }

        if(router == null && router6 == null) { Context.reportError("missing router"); }

        if(router != null) {
            if(router.getAddress().length != 4) {
                Context.reportError("bad router");
            }
        }
        if(router6 != null) {
            if(router6.getAddress().length != 16) {
                Context.reportError("bad router6");
            }
        }

        // default interval if not specified
        double seconds = args.length > 2 ? getDouble(args[2], FlowRegistry.DEFAULT_INTERVAL_SECONDS) : FlowRegistry.DEFAULT_INTERVAL_SECONDS;
        // Clamped to 0.002..600 seconds, so 0 becomes 0.002 and 1000 becomes 600.
        seconds = Math.max(0.002, Math.min(600.0, seconds));

        String expr = args.length > 3 ? getString(args[3], "bytes") : "bytes";

        if(topologyAgentString(agent)) {
            BgpServer.setGlobalSource(agent, SflowCounterDecoder.parseScopeSpec(agent), router, router6, seconds, expr);
        } else {
            AgentId aaddr = AgentId.parse(agent);
            if(aaddr == null) { Context.reportError("bad agent "+agent); }
            BgpServer.addRouteSource(aaddr, router, router6, seconds, expr);
        }
    }

    /**
     * Clears the global source for the topology names, otherwise the per-agent source; an
     * unparsable agent is ignored.
     */
    public static void bgpRemoveSource(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { Context.reportError("missing arg"); }

        String agent = getString(args[0]);
        if(agent == null) { Context.reportError("missing agent"); }

        if(topologyAgentString(agent)) {
            BgpServer.clearGlobalSource();
        } else {

            AgentId aaddr = AgentId.parse(agent);
            if(aaddr != null) {
                BgpServer.removeRouteSource(aaddr);
            }
        }
    }

    /**
     * Replaces the next-hop table with agent to MAC entries; entries whose key or MAC does not
     * parse are skipped.
     */
    public static void bgpSetNextHops(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length == 0) { Context.reportError("missing arg"); }

        NativeObject nativeNHMap = getNativeObject(args[0]);
        if(nativeNHMap == null) { Context.reportError("missing arg"); }

        Map<AgentId,MacAddress> nextHops = new HashMap<>();

        Set<Map.Entry<Object,Object>> entries = nativeNHMap.entrySet();
        for(Map.Entry<Object,Object> nhEntry : entries) {
            AgentId agent = AgentId.parse(getString(nhEntry.getKey()));
            if(agent == null) { continue; }

            String mac = getString(nhEntry.getValue());
            try {
                nextHops.put(agent, new MacAddress(mac));
            } catch(ParseException | NumberFormatException ex) {
                continue;
            }
        }

        BgpServer.setMacTable(nextHops);
    }

    public static void bgpClearNextHops(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        BgpServer.clearMacTable();
    }

    /**
     * Route metrics for a destination address as seen from the peer, at the current time.
     */
    public static Object bgpPrefixForAddress(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing args"); }

        // address of peer
        InetAddress peer = InetAddress.getByName(getString(args[0]));
        // destination address
        AgentId addr = AgentId.parse(getString(args[1]));

        Map<String,Object> metrics = BgpServer.getRouteMetrics(peer, addr, SflowCounterDecoder.nowMillis());
        return wrapValue(cx, scope, metrics);
    }

    /**
     * Top IPv4 prefixes for a peer: n (100), min (0), direction, children, maxAge (0) and
     * skipSameNextHop, all positional and optional.
     */
    public static Object bgpTopPrefixes(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { return null; }

        // address of peer
        InetAddress peer = InetAddress.getByName(getString(args[0]));

        int n = args.length > 1 ? getInt(args[1],100) : 100;
        double min = args.length > 2  ? getDouble(args[2],0.0) : 0.0;
        String direction = args.length > 3 ? getString(args[3]) : null;
        boolean children = args.length > 4 ? getBoolean(args[4]) : false;
        int maxAge = args.length > 5 ? getInt(args[5],0) : 0;
        boolean skipSameNextHop = args.length > 6 ? getBoolean(args[6]) : false;

        Map<String,Object> summary = BgpServer.getPeerSummary(peer,false,n,min,direction,children,maxAge,skipSameNextHop,SflowCounterDecoder.nowMillis());
        return wrapValue(cx, scope, summary);
    }

    /**
     * Same arguments as bgpTopPrefixes, for IPv6 prefixes.
     */
    public static Object bgpTopPrefixes6(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { return null; }

        // address of peer
        InetAddress peer = InetAddress.getByName(getString(args[0]));

        int n = args.length > 1 ? getInt(args[1],100) : 100;
        double min = args.length > 2  ? getDouble(args[2],0.0) : 0.0;
        String direction = args.length > 3 ? getString(args[3]) : null;
        boolean children = args.length > 4 ? getBoolean(args[4]) : false;
        int maxAge = args.length > 5 ? getInt(args[5],0) : 0;
        boolean skipSameNextHop = args.length > 6 ? getBoolean(args[6]) : false;

        Map<String,Object> summary = BgpServer.getPeerSummary(peer,true,n,min,direction,children,maxAge,skipSameNextHop,SflowCounterDecoder.nowMillis());
        return wrapValue(cx, scope, summary);
    }

    /**
     * Adds a route to a peer from a spec with prefix, nexthop, nexthoplinklocal, aspath, origin,
     * communities, med and localpref; med and localpref below 0 or missing are passed as null.
     */
    public static boolean bgpAddRoute(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing argument"); }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        if(peer == null) { Context.reportError("missing router"); }

        Scriptable spec = getScriptable(args[1]);
        if(spec == null) { Context.reportError("missing spec"); }

        String prefix = getStringValue(spec, "prefix", null);

        String nextHop = getStringValue(spec, "nexthop", null);
        String nextHopLinkLocal = getStringValue(spec, "nexthoplinklocal", null);

        String asPath = getStringValue(spec, "aspath", null);

        String origin = getStringValue(spec, "origin", null);

        String communities = getStringValue(spec, "communities", null);

        long lMed = getLongValue(spec, "med", -1);
        Long med = lMed >= 0 ? lMed : null;

        long lLocalPref = getLongValue(spec, "localpref", -1);
        Long localPref = lLocalPref >= 0 ? lLocalPref : null;

        return BgpServer.addRoute(peer, prefix, nextHop, nextHopLinkLocal, asPath, origin, med, localPref, communities);
    }

    /**
     * Removes the route for a prefix from the peer.
     */
    public static boolean bgpRemoveRoute(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing argument"); }

        // address of peer
        InetAddress peer = InetAddress.getByName(getString(args[0]));

        // remove route
        String prefix = getString(args[1]);

        return BgpServer.removeRoute(peer, prefix);
    }

    /**
     * Returns the peer's route for the prefix as a script value.
     */
    public static Object bgpGetRoute(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing argument"); }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        String prefix = getString(args[1]);

        return wrapValue(cx, scope, BgpServer.getRoute(peer, prefix));
    }

    public static Object bgpRoutes(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { Context.reportError("missing argument"); }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        return wrapValue(cx, scope, BgpServer.listRoutes(peer));
    }

    /**
     * Plain-argument form callable from scripts with a neighbor address string.
     */
    public static int bgpRouteCount(String neighbor) throws IOException {
        InetAddress peer = InetAddress.getByName(neighbor);
        return BgpServer.getRouteCount(peer);
    }

    /**
     * Copies the spec's match and then objects into string maps; a non-object or empty section is
     * omitted, so an empty spec gives an empty map.
     */
    private static Map<String,Map<String,String>> getFlowSpec(Scriptable spec) {
        Map<String,Map<String,String>> filter = new HashMap<>();

        if(spec.has("match", spec)) {
            Object match = spec.get("match", spec);
            if(match instanceof NativeObject) {
                Map<String,String> mmap = new HashMap<String,String>();
                NativeObject nativeMatch = (NativeObject)match;
                Set<Map.Entry<Object,Object>> entries = nativeMatch.entrySet();
                for(Map.Entry<Object,Object> me : entries) {
                    String key = getString(me.getKey());
                    String value = getString(me.getValue());
                    if(key != null && value != null) {
                        mmap.put(key, value);
                    }
                }
                if(!mmap.isEmpty()) {
                    filter.put("match", mmap);
                }
            }
        }

        if(spec.has("then", spec)) {
            Object then = spec.get("then", spec);
            if(then instanceof NativeObject) {
                Map<String,String> tmap = new HashMap<String,String>();
                NativeObject nativeThen = (NativeObject)then;
                Set<Map.Entry<Object,Object>> entries = nativeThen.entrySet();
                for(Map.Entry<Object,Object> te : entries) {
                    String key = getString(te.getKey());
                    String value = getString(te.getValue());
                    if(key != null && value != null) {
                        tmap.put(key, value);
                    }
                }
                if(!tmap.isEmpty()) {
                    filter.put("then", tmap);
                }
            }
        }
        return filter;
    }

    /**
     * Adds a flow rule built from the spec's match and then sections to a peer.
     */
    public static boolean bgpAddFlow(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing args"); }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        if(peer == null) { Context.reportError("missing error"); }

        Scriptable spec = getScriptable(args[1]);
        if(spec == null) { Context.reportError("missing spec"); }

        // convert JavaScript map to Java map
        Map<String,Map<String,String>> filter = getFlowSpec(spec);


        return BgpServer.addRouteFromMap(peer, filter);
    }

    /**
     * Removes the flow rule with the same match and then sections.
     */
    public static boolean bgpRemoveFlow(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length < 2) { Context.reportError("missing args"); }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        if(peer == null) { Context.reportError("missing error"); }

        Scriptable spec = getScriptable(args[1]);
        if(spec == null) { Context.reportError("missing spec"); }

        // convert JavaScript map to Java map
        Map<String,Map<String,String>> filter = getFlowSpec(spec);


        return BgpServer.removeRouteFromMap(peer, filter);
    }

    /**
     * Flow rules learned from the peer, as script objects.
     */
    public static Object bgpFlows(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
        if(args.length == 0) { Context.reportError("missing argument"); }

        InetAddress peer = InetAddress.getByName(getString(args[0]));
        if(peer == null) { Context.reportError("missing router"); }

        return wrapValue(cx, scope, BgpServer.getLearnedFlows(peer));
    }

    public static int bgpFlowCount(String neighbor) throws IOException {
        InetAddress peer = InetAddress.getByName(neighbor);
        // the number of FlowSpec rules learned from the peer; -1 when there is no such session
        List<Map<String,Map<String,String>>> flows = BgpServer.getLearnedFlows(peer);
        return flows != null ? flows.size() : -1;
    }

    /**
     * Single value of a metric for an agent and flow key.
     */
    public static Double flowValue(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 3) { return null; }

        // get arguments
        String agent = getString(args[0]);
        String metric = getString(args[1]);
        String key = getString(args[2]);

        return MetricStore.getMetricValue(agent, metric, key);
    }

    /**
     * Detailed records of a metric for an agent and flow key.
     */
    public static Object flowValues(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 3) { return null; }

        // get arguments
        String agent = getString(args[0]);
        String metric = getString(args[1]);
        String key = getString(args[2]);

        return wrapValue(cx, scope, MetricStore.getMetricDetails(agent, metric, key));
    }

    /**
     * Samples of a metric and key for a topology argument.
     */
    public static Object flowLocations(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 3) { return null; }

        String topology = getString(args[0]);
        String metric = getString(args[1]);
        String key = getString(args[2]);

        return wrapValue(cx, scope, MetricStore.getMetricSamples(topology, metric, key));
    }

    /**
     * Summary of a metric for an agent.
     */
    public static Object datasourceInfo(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 2) { return null; }

        // get arguments
        String agent = getString(args[0]);
        String metric = getString(args[1]);

        return wrapValue(cx, scope, MetricStore.getMetricSummary(agent, metric));
    }

    /**
     * Whether the value matches the metric's filter, with an optional rule id.
     */
    public static boolean thresholdTriggered(Context cx, Scriptable scope, Object[] args, Function ctorObj){
        if(args.length < 3) { return false; }

        String agent = getString(args[0]);
        String metric = getString(args[1]);
        String value = getString(args[2]);

        String ruleid = (args.length > 3) ? getString(args[3]) : null;

        return MetricStore.matchesFilter(agent, metric, value, ruleid);
    }

    /**
     * Define a tenant: arguments name, optional collector address, optional port (default -1)
     * and an optional filter object mapping keys onto arrays of values.
     */
    public static boolean setTenant(Context cx, Scriptable scope, Object[] args,
            Function funObj) {

        if (args.length < 1)
            return false;

        String name = getString(args[0]);
        String address = args.length > 1 ? getString(args[1]) : null;
        // port defaults to -1 when absent or NaN.
        int port = args.length > 2 ? getInt(args[2], -1) : -1;

        // Filter entries whose value is not an array are skipped, while empty arrays are kept.
        NativeObject nativeFilters = args.length > 3 ? getNativeObject(args[3]) : null;
        Map<String, List<String>> filterMap = null;
        if (nativeFilters != null) {
            filterMap = new HashMap<>();
            for (Map.Entry<?, ?> e : nativeFilters.entrySet()) {
                String key = getString(e.getKey());
                if (key == null)
                    continue;
                String[] filters = getStringArray(cx, e.getValue());
                if (filters != null) {
                    filterMap.put(key, Arrays.asList(filters));
                }
            }
        }

        return CollectorFilters.setCollector(name, address, port, filterMap);
    }

    /**
     * Resolves every address of a host name and formats each; a failed resolution throws
     * UnknownHostException to the script.
     */
    public static Scriptable dnsGetAllByName(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws  UnknownHostException, SecurityException {
        InetAddress[] addrs = InetAddress.getAllByName((args.length > 0) ? getString(args[0]) : null);
        Scriptable ips = cx.newArray(scope,addrs.length);
        for(int i=0; i < addrs.length; i++) {
            ips.put(i, ips, AgentId.format(addrs[i]));
        }
        return ips;
    }

    /**
     * Pending setTimeout call, ordered by due time in the queue, with no order among equal due
     * times. equals is not overridden, so queue removal matches this exact instance.
     */
    private static final class Timer implements Comparable<Timer> {
        int id;
        Function function;
        Object[] args = ScriptRuntime.emptyArgs;
        long dueTime;
        @Override
        public int compareTo(Timer o) {
            return Long.compare(dueTime, o.dueTime);
        }
    }

    /**
     * Schedules a function after a delay in milliseconds, passing any further arguments. The delay
     * goes through toInt32, so 1.7 gives 1, NaN gives 0 and a negative value is due at once; it
     * runs when the script thread's loop next checks timers.
     */
    public static Object setTimeout(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if(args.length > 0 && args[0] instanceof Function) {
            JSScript script = (JSScript)getTopLevelScope(scope);
            int id = ++script.lastTimeoutId;
            Timer timer = new Timer();
            timer.id = id;
            timer.function = (Function)args[0];
            int delay = 0;
            if (args.length > 1) {
                delay = ScriptRuntime.toInt32(args[1]);
            }
            timer.dueTime = System.currentTimeMillis() + delay;
            if (args.length > 2) {
                timer.args = new Object[args.length - 2];
                System.arraycopy(args, 2, timer.args, 0, timer.args.length);
            }
            script.timers.put(id, timer);
            script.timerQueue.add(timer);
            return id;
        }
        Context.reportError("Expected first argument to be a function");
        return null; 
    }

    /**
     * Cancels a pending timer; unknown or already fired ids are ignored.
     */
    public static Object clearTimeout(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        if (args.length == 0) {
            throw ScriptRuntime.typeError("Expected function parameter");
        }
        int id = ScriptRuntime.toInt32(args[0]);
        JSScript script = (JSScript)getTopLevelScope(scope);
        Timer timer = script.timers.remove(id);
        if (timer != null) {
            script.timerQueue.remove(timer);
        }
        return Undefined.instance;
    }

    /**
     * Names defined as script functions; each must match a public static method of this class, and
     * all are defined non-enumerable on the global object or on the wrapGlobals object.
     */
    private static final String[] JS_FUN_NAMES = {
        "hostForIP",
        "hostForIP6",
        "hostForMAC",
        "ipRangeToCidrList",
        "mask",
        "base64Encode",
        "base64Decode",
        "getSystemProperty",
        "getSystemPropertyNames",
        "getenv",
        "baselineCreate",
        "baselineCheck",
        "baselineStatistics",
        "baselineReset",
        "baselineDelete",
        "setForward", "clearForward",
        "storeSet", "storeGet", "storeDelete", "storeKeys",
        "sharedSet", "sharedGet", "sharedDelete", "sharedKeys",
        "logFine","logInfo","logWarning","logSevere",
        "md5",
        "http", "http2", "httpAsync",
        "formatDate", "formatNumber",
        "runCmd", "runCmdAsync",
        "nodeName",
        "ifName",
        "topologyVersion",
        "topologyTags",
        "topologyNodeTag",
        "topologyPortTag",
        "topologyLinkTag",
        "topologyDiameter",
        "topologyShortestPath",
        "topologyShortestPaths",
        "topologyMinimumSpanningTree",
        "topologyNodesForAgent",
        "topologyAgentForNode",
        "topologyNodeNames",
        "topologyNodePortNames",
        "topologyNodeLinks",
        "topologyLinkNames",
        "topologyLink",
        "topologyInterfaceLinked",
        "topologyInterfaceToLink",
        "topologyInterfaceToPort",
        "topologyPortToInterface",
        "topologyLinkToInterfaces",
        "topologyLinkMetric",
        "topologyLocateHostName",
        "topologyLocatedHostMacs",
        "topologyLocateHostMac",
        "topologyLocateHostIP",
        "topologyLocateHostIP6",
        "topologyLocateHostAgent",
        "topologyLocateHostUUID",
        "graphite",
        "syslog",
        "include",
        "readFile",
        "scriptdir",
        "setFlow", "clearFlow",
        "setThreshold", "clearThreshold",
        "setGroups",
        "lookupGroup",
        "setMap",
        "setTopology",
        "getTopology",
        "setFlowHandler", "clearFlowHandler",
        "setEventHandler", "clearEventHandler",
        "setIntervalHandler", "clearIntervalHandler",
        "setHttpHandler", "clearHttpHandler",
        "version",
        "analyzer",
        "agents",
        "metrics",
        "flowKeys",
        "metric",
        "table",
        "dump",
        "activeFlows",
        "bgpAddNeighbor", "bgpRemoveNeighbor",
        "bgpAddSource", "bgpRemoveSource",
        "bgpSetNextHops","bgpClearNextHops",
        "bgpPrefixForAddress",
        "bgpTopPrefixes",
        "bgpTopPrefixes6",
        "bgpAddRoute","bgpGetRoute","bgpRoutes","bgpRemoveRoute",
        "bgpRouteCount",
        "bgpFlows",
        "bgpAddFlow",
        "bgpRemoveFlow",
        "bgpFlowCount",
        "flowValue",
        "flowValues",
        "datasourceInfo",
        "flowLocations",
        "thresholdTriggered",
        "setTenant",
        "dnsGetAllByName",
        "setTimeout", "clearTimeout"
    };

    /**
     * Owns one script: evaluates it, then serves its handlers and timers until nothing remains.
     * Its queues are filled by other threads under each queue's own lock, and the header object is
     * the wait and notify monitor.
     */
    final static class ScriptThread extends Thread {

        final String fileKey;
        final String file;
        final ScriptHeader header;

        /**
         * Set on this thread once the script object exists and cleared when the run ends;
         * producers read it to decide whether to queue anything.
         */
        volatile JSScript script;

        /**
         * Each queue is FIFO: producers addFirst and the loop removeLast. Received counts every
         * accepted arrival, lost those dropped because the queue was full; both are guarded by
         * that queue's lock.
         */
        final Deque<ThresholdEvent> events;
        long eventsReceived;
        int eventsLost;
        final Deque<FlowRecord> flows;
        long flowsReceived;
        int flowsLost;
        final Deque<PendingRequest> requests;
        long requestsReceived;
        int requestsLost;
        final Deque<Task> tasks;
        /**
         * Written under the tasks lock by submitTask and by the loop.
         */
        boolean tasksPending;

        /**
         * Set by wake under the header lock, so a wake arriving while the loop is busy is seen at
         * its next wait check.
         */
        boolean notified;

        /**
         * Stays true unless the run ends with an exception; error holds the uncaught-exception
         * message for status.
         */
        boolean gracefulExit;
        String error;

        ScriptThread(String fileKey, String file) {
            this.fileKey = fileKey;
            this.file = file;
            this.header = new ScriptHeader(file);
            this.events = new ArrayDeque<>();
            this.eventsReceived = 0L;
            this.eventsLost = 0;
            this.flows = new ArrayDeque<>();
            this.flowsReceived = 0L;
            this.flowsLost = 0;
            this.requests = new ArrayDeque<>();
            this.requestsReceived = 0L;
            this.requestsLost = 0;
            this.tasks = new ArrayDeque<>();
            this.tasksPending = false;
            this.notified = false;
            this.gracefulExit = true;
            this.error = null;
        }

        @Override
        public void run() {

            if(LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "{0} started", file);
            }

            // The context is bound to this thread and exits when the run ends.
            try (Context cx = ContextFactory.getGlobal().enterContext()) {
                this.script = new JSScript(fileKey, file, this);
                cx.setLanguageVersion(Context.VERSION_ECMASCRIPT);
                // Compiled mode, US locale, and a class shutter that refuses every Java class, so
                // scripts cannot reach Java classes by name; the script object itself becomes the
                // scope holding the standard objects.
                cx.setInterpretedMode(false);
                cx.setLocale(Locale.US);
                cx.setClassShutter(c -> false);
                Scriptable scope = cx.initSafeStandardObjects(script);

                ScriptableObject target = script;
                // A wrapglobals header puts the functions on an object of that name, leaving the
                // global namespace to the script.
                if(this.header.wrapGlobals != null) {
                    target = (ScriptableObject)cx.newObject(script);
                    script.put(this.header.wrapGlobals, script, target);
                }

                target.defineFunctionProperties(JS_FUN_NAMES, JSScript.class, ScriptableObject.DONTENUM);
                try(FileReader reader = new FileReader(this.file)) {
                    cx.evaluateReader(scope, reader, this.file, 1, null);
                }

                boolean pending = false;
                // Each outer pass covers one interval, ending at the next multiple of interval
                // seconds since the epoch. Example: interval 5 and now 12,345,678 ms give boundary
                // 12,350,000.
                while(!this.isInterrupted() && (script.hasHandlers() || tasksPending)) {
                    long now = System.currentTimeMillis();
                    long boundary = (now - now % (TICKMS * script.interval)) + (TICKMS * script.interval);
                    long current;
                    // One inner pass runs promise jobs, at most one due timer and at most one item
                    // from each queue, so no source can starve the others.
                    while((current = System.currentTimeMillis()) < boundary) {
                        cx.processMicrotasks();

                        // check JavaScript timers
                        long delay = Long.MAX_VALUE;
                        Timer timer = script.timerQueue.peek();
                        if (timer != null) {
                            delay = timer.dueTime - current;
                            if (delay <= 0) {
                                // The timer leaves both collections before it is called, so
                                // clearTimeout with its own id inside the callback finds nothing.
                                script.timerQueue.remove();
                                script.timers.remove(timer.id);
                                timer.function.call(cx, scope, scope, timer.args);
                                timer = script.timerQueue.peek();
                                // Delay is recomputed for the next timer so the wait does not
                                // overshoot it.
                                delay = timer != null ? timer.dueTime - current : Long.MAX_VALUE;
                            }
                        }

                        // wait for notification or handler invocation time
                        synchronized(this.header) {
                            // pending carries over from the previous pass when a queue still held
                            // items, so the thread loops again without waiting.
                            pending |= notified;
                            if (!pending) {
                                long wait = Math.min(delay, boundary - current);
                                if (wait > 0) {
                                    // When nothing can wake the thread any more it stops waiting
                                    // and leaves the inner loop so the outer loop can end.
                                    if(script.hasHandlers() || tasksPending) {
                                        // wait releases the header lock so wake can signal it; an
                                        // interrupt here ends the run through the
                                        // InterruptedException handler.
                                        this.header.wait(wait);
                                    } else {
                                        break;
                                    }
                                }
                            }
                            pending = false;
                            notified = false;
                        }

                        // The handler is read once into a local, so the check and the call use the
                        // same function.
                        Function eventHandler = script.eventHandler;
                        if(eventHandler != null) {
                            ThresholdEvent event = null;
                            synchronized(this.events) {
                                if(!events.isEmpty()){
                                    event = events.removeLast();
                                    pending |= !events.isEmpty();
                                }
                            }

                            if(event != null) {
                                // The handler's argument has agent, dataSource, metric, threshold,
                                // value, timestamp, thresholdID, eventID and, when present,
                                // flowKey and values.
                                Scriptable o = cx.newObject(scope);
                                o.put("agent", o, event.agent().toString());
                                o.put("dataSource", o, event.dataSource());
                                o.put("metric", o, event.metric());
                                o.put("threshold", o, event.threshold());
                                o.put("value", o, event.value());
                                o.put("timestamp", o, event.timestamp());
                                o.put("thresholdID", o, event.thresholdId());
                                o.put("eventID", o, event.eventId());
                                String flowKey = event.flowKey();
                                if(flowKey != null) {
                                    o.put("flowKey", o, flowKey);
                                }
                                double[] values = event.values();
                                if(values != null) {
                                    Scriptable varray = cx.newArray(scope, values.length);
                                    for(int i = 0; i < values.length; i++) {
                                        varray.put(i, varray, values[i]);
                                    }
                                    o.put("values", o, varray);
                                }
                                eventHandler.call(cx, scope, scope, new Object[] { o });
                            }
                        }

                        // handle pending flow events

                        // check for flow_handler
                        Function flowHandler = script.flowHandler;
                        if(flowHandler != null) {
                            // service one request
                            FlowRecord record = null;
                            synchronized(this.flows) {
                                if(!flows.isEmpty()) {
                                    record = flows.removeLast();
                                    pending |= !flows.isEmpty();
                                }
                            }

                            if(record != null) {
                                // The handler's argument has name, agent, dataSource, value,
                                // start, end, flowID, flowKeys and optional values.
                                Scriptable flow = cx.newObject(scope);
                                flow.put("name", flow, record.name());
                                flow.put("agent", flow, record.agent().toString());
                                flow.put("dataSource", flow, record.dataSource());
                                flow.put("value", flow, record.value());
                                flow.put("start", flow, record.start());
                                flow.put("end", flow, record.end());
                                flow.put("flowID", flow, record.flowId());
                                flow.put("flowKeys", flow, record.flowKeys());
                                double[] values = record.values();
                                if(values != null) {
                                    Scriptable varray = cx.newArray(scope,values.length);
                                    for(int i=0; i < values.length; i++) {
                                        varray.put(i, varray, values[i]);
                                    }
                                    flow.put("values", flow, varray);
                                }
                                flowHandler.call(cx, scope, scope, new Object[]{flow});
                            }
                        }

                        // handle pending HTTP requests

                        // check for HTTP handler
                        Function httpHandler = script.httpHandler;
                        if(httpHandler != null) {
                            // service one request
                            PendingRequest pr = null;
                            synchronized(this.requests) {
                                if(!requests.isEmpty()) {
                                    pr = requests.removeLast();
                                    pending |= !requests.isEmpty();
                                }
                            }

                            if(pr != null) {
                                // Request parameters become the handler's argument object; with
                                // json set the body is parsed into "body", and a parse failure
                                // sets "error" instead.
                                Object req = wrapValue(cx, scope, pr.params);
                                if (pr.body != null) {
                                    if(req != null && (req instanceof Scriptable)) {
                                        Scriptable s = (Scriptable)req;
                                        if(pr.json) {
                                            try {
                                                s.put("body", s, NativeJSON.parse(cx, scope, pr.body, NULL_CALLABLE));
                                            } catch(Exception ex) {
                                                if(LOGGER.isLoggable(Level.FINE)) {
                                                    LOGGER.log(Level.FINE, "JSON.parse {0}", ex.getMessage());
                                                }
                                                s.put("error", s, "JSON.parse " + ex.getMessage());
                                            }
                                        } else {
                                            s.put("body", s, pr.body);
                                        }
                                    }
                                }

                                try {
                                    // The handler's result becomes the response: JSON text for
                                    // json requests, indented by JsonOptions.INDENT when positive,
                                    // or its string form otherwise; a null or undefined result
                                    // leaves the response null.
                                    Object o = httpHandler.call(cx, scope, scope, new Object[] { req });
                                    if(ok(o)) {
                                        if(pr.json) {
                                            try {
                                                pr.response = Context.toString(NativeJSON.stringify(cx, scope, o, null, JsonOptions.INDENT > 0 ? JsonOptions.INDENT : null));
                                            } catch(Exception ex) {
                                                if(LOGGER.isLoggable(Level.FINE)) {
                                                    LOGGER.log(Level.FINE, "JSON.stringify {0}", ex.getMessage());
                                                }
                                                pr.response = Context.toString(o);
                                            }
                                        } else {
                                            pr.response = Context.toString(o);
                                        }
                                    }
                                } catch(JavaScriptException e) {
                                    // A thrown value becomes an error code, e.g. throw "not_found"
                                    // gives "ERROR_NOT_FOUND". Other errors are not caught here
                                    // and end the script.
                                    pr.response = "ERROR_" + Context.toString(e.getValue()).toUpperCase();
                                }

                                // done is set under pr's lock and the waiting submitter is woken.
                                synchronized(pr) {
                                    pr.done = true;
                                    pr.notifyAll();
                                }
                            }
                        }

                        // handle pending tasks
                        if(tasksPending) {
                            Task task = null;
                            synchronized(this.tasks) {
                                if(!tasks.isEmpty()) {
                                    // Tasks run one per pass, oldest first.
                                    task = tasks.removeFirst();
                                }
                                tasksPending = !tasks.isEmpty();
                                pending |= tasksPending;
                            }
                            if(task != null) {
                                task.execute();
                            }
                        }
                    }

                    // call interval handler if present
                    if(script.intervalHandler != null) {
                        // Called with the boundary timestamp in milliseconds, after the inner loop
                        // reaches it or stops early.
                        script.intervalHandler.call(cx, scope, scope, new Object[] { boundary });
                    }
                }
            } catch(InterruptedException e) {
                // An interrupt ends the script; the flag is restored on the thread.
                Thread.currentThread().interrupt();
            } catch(WrappedException e) {
                // Every failure marks a non-graceful exit and logs the file and, where known, the
                // source line.
                gracefulExit = false;
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} {1}#{2} {3}",
                            new Object[]{file, e.sourceName(), e.lineNumber(), e.getWrappedException().toString()});
                }
            } catch(EvaluatorException | JavaScriptException | EcmaError e) {
                gracefulExit = false;
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} {1}#{2} {3}",
                            new Object[]{file, e.sourceName(), e.lineNumber(), e.details()});
                }
            } catch(FileNotFoundException e) {
                gracefulExit = false;
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} {1}", new Object[]{file, e.toString()});
                }
            } catch(IOException e) {
                gracefulExit = false;
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} {1}", new Object[]{file, e.toString()});
                }
            } catch(Exception e) {
                gracefulExit = false;
                if(LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "{0} {1}", new Object[]{file, e.toString()});
                }
            } finally {
                // Clearing the script makes later enqueue and submit calls drop their input.
                script = null;
            }

            if(LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "{0} stopped", file);
            }
        }

        /**
         * Sets notified under the monitor so the signal survives even when the loop is not waiting
         * yet.
         */
        private void wake() {
            synchronized(this.header) {
                notified = true;
                this.header.notifyAll();
            }
        }

        /**
         * Tasks may come from any thread; tasksPending keeps the loop running until they are
         * served.
         */
        private void submitTask(Task task) {
            synchronized(this.tasks) {
                this.tasks.add(task);
                tasksPending = true;
            }
            wake();
        }

        /**
         * Takes a batch whose records share one flow name, read from the first record, so the list
         * must not be empty.
         */
        private void enqueueFlows(List<FlowRecord> records) {
            boolean notify = false;

            // check filter list before acquiring lock
            String name = records.get(0).name();
            // The script is null before the thread has built it and again once it has ended.
            JSScript js = this.script;
            if(js == null) return;
            // The unlocked filter check avoids taking the lock for flows the script does not want;
            // the locked recheck catches a handler cleared or replaced in between.
            Set<String> filter = js.flowHandlerNames;
            if(filter != null && !filter.contains(name)) {
                return;
            }

            // check flow filter after acquiring lock
            synchronized(this.flows) {
                filter = js.flowHandlerNames;
                if(js.flowHandler != null
                        && (filter == null || filter.contains(name))) {
                    // Each record counts as received; once the queue holds MAX_FLOWS the rest of
                    // the batch is counted lost.
                    for(FlowRecord rec : records) {
                        this.flowsReceived++;
                        if(this.flows.size() < MAX_FLOWS) {
                            this.flows.addFirst(rec);
                            notify = true;
                        } else {
                            this.flowsLost++;
                        }
                    }
                }
            }
            // Wakes the script thread only when at least one record was queued.
            if(notify) {
                wake();
            }
        }

        /**
         * Same two-step filter as enqueueFlows, keyed by the event's threshold id, for a single
         * event.
         */
        private void enqueueEvent(ThresholdEvent event) {
            boolean notify = false;

            JSScript js = this.script;
            if(js == null) return;
            // check filter list before acquiring lock
            Set<String> filter = js.eventHandlerNames;
            if(filter != null && !filter.contains(event.thresholdId())) {
                return;
            }

            // check event filter list after acquiring lock
            synchronized(this.events) {
                filter = js.eventHandlerNames;
                if(js.eventHandler != null
                        && (filter == null || filter.contains(event.thresholdId()))) {
                    this.eventsReceived++;
                    if(this.events.size() < MAX_EVENTS) {
                        this.events.addFirst(event);
                        notify = true;
                    } else {
                        this.eventsLost++;
                    }
                }
            }
            if(notify) {
                wake();
            }
        }

        /**
         * Queues a request and blocks the caller until the script thread answers or timeout
         * milliseconds pass; returns without waiting when there is no handler or the queue is
         * full.
         */
        private void submitRequest(PendingRequest pr, long timeout) {
            // early return if no script or no HTTP handler registered
            JSScript js = this.script;
            if(js == null || js.httpHandler == null) {
                return;
            }

            // Holding pr before queuing means the script thread cannot mark it done until pr.wait
            // releases the lock, so the notification cannot arrive before the wait starts. The
            // script thread takes the requests lock and pr's lock one after the other, not nested.
            synchronized(pr) {
                // queue the request for processing by the script thread
                boolean notify = false;
                synchronized(this.requests) {
                    if(js.httpHandler != null) {
                        this.requestsReceived++;
                        if(this.requests.size() < MAX_REQUESTS) {
                            this.requests.addFirst(pr);
                            notify = true;
                        } else {
                            this.requestsLost++;
                        }
                    }
                }

                if(notify) {
                    wake();

                    // wait for response
                    try {
                        // A spurious wake-up or a timeout returns early; handleRequest then checks
                        // done.
                        pr.wait(timeout);
                    } catch(InterruptedException eInterrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Snapshot for status reports; the counters are read under the same locks that guard their
         * updates.
         */
        private Map<String,Object> status(){
            Map<String,Object> script = new HashMap<>();

            boolean alive = this.isAlive();
            script.put("alive", alive);
            if(!alive) {
                script.put("gracefulExit", gracefulExit);
                if(!gracefulExit && error != null) {
                    script.put("error", error);
                }
            }

            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            if( bean != null) {
                try {
                    // CPU time is in nanoseconds, so 2,500,000 ns reports as 2 ms; a result of -1
                    // from the bean reports as 0.
                    long cpuTime = bean.getThreadCpuTime(this.getId());
                    script.put("cpuMs", cpuTime / 1000000L);
                } catch (Error e){ }
            }

            if(this.header != null) {
                if(this.header.author != null) {
                    script.put("author",this.header.author);
                }
                if(this.header.date != null) {
                    script.put("date",this.header.date);
                }
                if(this.header.version != null) {
                    script.put("version",this.header.version);
                }
                if(this.header.description!= null) {
                    script.put("description",this.header.description);
                }
                if(this.header.copyright != null) {
                    script.put("copyright",this.header.copyright);
                }
            }
            synchronized(this.flows) {
                script.put("flowsReceived", this.flowsReceived);
                script.put("flowsLost", this.flowsLost);
            }
            synchronized(this.events) {
                script.put("eventsReceived", this.eventsReceived);
                script.put("eventsLost", this.eventsLost);
            }
            synchronized(this.requests){
                script.put("requestsReceived", this.requestsReceived);
                script.put("requestsLost", this.requestsLost);
            }
            return script;
        }
    }

    /**
     * Metadata read from comment lines of the form "// name: value" anywhere in the file; names
     * match without regard to case, a later line with the same name wins, and unknown names are
     * ignored.
     */
    private static final class ScriptHeader {
        String author;
        String date;
        String version;
        String description;
        String copyright;
        String wrapGlobals;

        ScriptHeader(String filename) {
            // Example: "// Version: 1.2" gives token "Version" and value "1.2".
            Pattern header = Pattern.compile("^//\\s*(\\w+)\\s*:(.*)");
            try (FileReader reader = new FileReader(filename);
                    BufferedReader breader = new BufferedReader(reader)) {
                String line;
                while ((line = breader.readLine()) != null) {
                    Matcher match = header.matcher(line);
                    if (match.matches()) {
                        String token = match.group(1);
                        String value = match.group(2).trim();
                        if ("author".equalsIgnoreCase(token)) {
                            author = value;
                        } else if ("date".equalsIgnoreCase(token)) {
                            date = value;
                        } else if ("version".equalsIgnoreCase(token)) {
                            version = value;
                        } else if ("description".equalsIgnoreCase(token)) {
                            description = value;
                        } else if ("copyright".equalsIgnoreCase(token)) {
                            copyright = value;
                        } else if ("wrapglobals".equalsIgnoreCase(token)) {
                            wrapGlobals = value;
                        }
                    }
                }
            } catch (Exception ex) { }
        }
    }

    /**
     * One HTTP request handed to the script thread; response and done are written there and read
     * by the waiting caller after synchronizing on the request.
     */
    private static final class PendingRequest {
        final Map<String, Object> params;
        final String body;
        final boolean json;
        String response;
        boolean done;

        PendingRequest(Map<String, Object> params, String body, boolean json) {
            this.params = params;
            this.body = body;
            this.json = json;
            this.response = null;
            this.done = false;
        }
    }

    /**
     * running maps script keys to their threads; the two sets hold the threads that have a flow or
     * event handler and so receive broadcasts.
     */
    private static final Map<String,ScriptThread> running = new ConcurrentHashMap<>();
    private static final Set<ScriptThread> flow_handlers = ConcurrentHashMap.newKeySet();
    private static final Set<ScriptThread> event_handlers = ConcurrentHashMap.newKeySet();

    /**
     * Broadcasts the same batch to every live thread with a flow handler; each applies its own
     * name filter.
     */
    public static void newFlows(List<FlowRecord> flows) {
        for(ScriptThread thread : flow_handlers) {
            if(thread.isAlive()) {
                thread.enqueueFlows(flows);
            }
        }
    }

    /**
     * Broadcasts an event to every live thread with an event handler.
     */
    public static void newEvent(ThresholdEvent event) {
        for(ScriptThread thread : event_handlers) {
            if(thread.isAlive()) {
                thread.enqueueEvent(event);
            }
        }
    }

    /**
     * Returned when the script is unknown or not running, has no handler, its queue is full, or it
     * does not answer in time.
     */
    private static final String UNAVAILABLE = "ERROR_SERVICE_UNAVAILABLE";

    /**
     * Runs a script's HTTP handler for another thread, waiting up to 10 seconds. A handler that
     * returned nothing yields null instead of the unavailable result.
     */
    public static String handleRequest(String name, Map<String,Object> params, String body, boolean json) {
        PendingRequest pr = new PendingRequest(params, body, json);

        ScriptThread script = running.get(name);
        if(script != null && script.isAlive()) {
            script.submitRequest(pr, 10000);
            return pr.done ? pr.response : UNAVAILABLE;
        } else {
            return UNAVAILABLE;
        }
    }

    /**
     * Starts a script file under the key owner~basename, e.g. owner "app" and "/srv/main.js" give
     * "app~main.js". A key already registered is only warned about; either way the key is
     * returned.
     */
    static String run(String fileName, String owner) {
        if(fileName == null) { return null; }

        String baseName = Path.of(fileName).getFileName().toString();
        String name = scriptKey(baseName, owner);

        if(running.get(name) != null) {
            if(LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "{0} already running", name);
            }
        } else {
            ScriptThread script = new ScriptThread(name, fileName);

            // label thread for JVM diagnostics
            script.setName("JavaScript-"+name);

            // Allow threads to exit
            script.setDaemon(true);

            // run catches Exception but not Error, so an Error reaches this handler, which records
            // the failure for status and scriptStatusOK.
            script.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
                script.gracefulExit = false;
                script.error = t.getName() + " died, " + e.toString();
                if(LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, script.error);
                }
            });

            // Registered before start so the thread's status can be queried as soon as it runs.
            running.put(name, script);

            script.start();
        }

        return name;
    }

    /**
     * False for an unknown name; true while running or after a run that ended without an
     * exception.
     */
    public static boolean scriptStatusOK(String name){
        ScriptThread script = running.get(name);
        if(script == null) { return false; }
        return script.isAlive() || script.gracefulExit;
    }

    /**
     * True only when every registered script passes, and true when none are registered.
     */
    public static boolean scriptStatusOK(){
        for(String name : running.keySet()) {
            if(!scriptStatusOK(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Status of each registered script keyed by its name.
     */
    public static Map<String,Map<String,Object>> getScriptInfo(){
        Map<String, Map<String,Object>> info = new HashMap<>();
        for(Entry<String, ScriptThread> script : running.entrySet()) {
            ScriptThread value = script.getValue();
            info.put(script.getKey(), value.status());
        }
        return info;
    }
}
