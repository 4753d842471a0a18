/*
 * Turns values into JSON text and serves them over HTTP with Netty. RestServer.start binds the
 * server, then enables the two Feeds and registers them as listeners, so fired events and flow
 * records land in bounded buffers. Each connection's pipeline counts raw bytes, decodes and
 * aggregates HTTP, and passes the request to Handler. Handler either opens a server-sent-events
 * stream on a Feed or asks route for an answer and picks the body and content type from that
 * answer's type. Errors thrown while routing become plain-text responses whose status depends on
 * the exception type.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.bgp.BgpServer;
import com.pelnotec.rt.json.JsonOptions;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JSON text for the REST API, the HTTP server that serves it, and the event and flow feeds it
 * reads.
 */
public final class JsonCodec {
    private static final Logger LOG = Logger.getLogger(JsonCodec.class.getName());

    private JsonCodec() {}

    /** Writes maps, collections, arrays, numbers, booleans and strings as JSON; anything else as its string. */
    public static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, 0);
        return sb.toString();
    }

    /**
     * depth only sets indentation. Anything not matched below, such as a record or an enum, is
     * written as its quoted toString.
     */
    private static void write(StringBuilder sb, Object value, int depth) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number n) {
            // JSON has no NaN or infinity, so those become null; other numbers keep their own
            // toString, so a Long 5 stays "5" and not "5.0".
            double d = n.doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : n.toString());
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                newline(sb, depth + 1);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(JsonOptions.INDENT > 0 ? ": " : ":");
                write(sb, e.getValue(), depth + 1);
            }
            // An empty map gets no newline and prints as {}, the same for an empty list as [].
            if (!first) newline(sb, depth);
            sb.append('}');
        } else if (value instanceof Collection<?> || value.getClass().isArray()) {
            // Arrays are read through reflection so primitive arrays such as int[] work too, not
            // just Object[].
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection<?> c) {
                items.addAll(c);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            }
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) sb.append(',');
                newline(sb, depth + 1);
                write(sb, items.get(i), depth + 1);
            }
            if (!items.isEmpty()) newline(sb, depth);
            sb.append(']');
        } else {
            quote(sb, value.toString());
        }
    }

    /**
     * With INDENT 2 and depth 3 this starts a new line indented six spaces; INDENT 0 or less gives
     * compact output with no newlines.
     */
    private static void newline(StringBuilder sb, int depth) {
        if (JsonOptions.INDENT <= 0) return;
        sb.append('\n');
        sb.append(" ".repeat(JsonOptions.INDENT * depth));
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * A bounded buffer of the items fired, read as JSON (items after a given id) and as a
     * server-sent-events stream. A full buffer drops its oldest item and counts a buffer drop; a
     * stream client that can't keep up misses the item and counts an SSE drop.
     */
    abstract static class Feed<T> {
        static final int CAPACITY = 1000;

        /**
         * Guarded by this Feed's monitor; entries are in ascending id order, which since relies
         * on.
         */
        private final ArrayDeque<Map<String, Object>> buffer = new ArrayDeque<>();
        /**
         * Copy-on-write so add can iterate while Handler threads add new streams and while dead
         * ones are removed mid-loop.
         */
        private final List<Channel> streams = new CopyOnWriteArrayList<>();
        private final String idKey;
        /**
         * Starts at 1 so a reader asking for items after id 0 gets everything still buffered.
         */
        private long nextId = 1;
        /**
         * Volatile because start enables it on one thread while add runs on others; items added
         * before enable are dropped without being counted.
         */
        private volatile boolean enabled;
        final AtomicLong bufferDrops = new AtomicLong();
        final AtomicLong sseDrops = new AtomicLong();

        Feed(String idKey) { this.idKey = idKey; }

        abstract Map<String, Object> describe(T item);

        void enable() { enabled = true; }

        void add(T item) {
            if (!enabled) return;
            Map<String, Object> entry = new LinkedHashMap<>();
            // The id is taken and the entry stored under one lock so ids in the buffer strictly
            // increase; describe also runs inside the lock.
            synchronized (this) {
                entry.put(idKey, nextId++);
                entry.putAll(describe(item));
                // At CAPACITY the oldest entry is evicted first, so the buffer never holds more
                // than 1000 items and a slow poller sees an id gap.
                if (buffer.size() == CAPACITY) {
                    buffer.removeFirst();
                    bufferDrops.incrementAndGet();
                }
                buffer.addLast(entry);
            }
            // Each line of the JSON gets its own "data: " prefix and a blank line ends the event,
            // so indented output "{\n  \"a\": 1\n}" becomes three data lines forming one event.
            String text = "data: " + toJson(entry).replace("\n", "\ndata: ") + "\n\n";
            for (Channel ch : streams) {
                // A closed client is removed here, the only place streams shrink; one that is open
                // but not writable skips this item and is kept.
                if (!ch.isActive()) {
                    streams.remove(ch);
                } else if (!ch.isWritable()) {
                    sseDrops.incrementAndGet();
                } else {
                    // Every stream gets its own copy of the bytes, since a written buffer is
                    // released by the channel after writing.
                    ch.writeAndFlush(new DefaultHttpContent(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)));
                }
            }
        }

        /** The buffered items with an id past {@code after}, oldest first, at most {@code max}. */
        synchronized List<Map<String, Object>> since(long after, int max) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> e : buffer) {
                if (out.size() >= max) break;
                if ((Long) e.get(idKey) > after) out.add(e);
            }
            return out;
        }

        /**
         * The channel must already have been sent the event-stream header; openStream does that
         * before calling this.
         */
        void stream(Channel ch) { streams.add(ch); }
    }

    /** The ThresholdEvents fired. */
    public static final class EventFeed {
        /**
         * The id key matches the query parameter route reads for /events/json, so a client passes
         * back the last eventID it saw.
         */
        static final Feed<ThresholdEvent> FEED = new Feed<>("eventID") {
            @Override
            Map<String, Object> describe(ThresholdEvent e) { return e.toMap(); }
        };

        private EventFeed() {}

        public static boolean isEnabled() { return FEED.enabled; }

        public static long getBufferDrops() { return FEED.bufferDrops.get(); }

        public static long getSseDrops() { return FEED.sseDrops.get(); }
    }

    /** The FlowRecords emitted. */
    public static final class FlowFeed {
        /**
         * As with events, flowID is both the entry key and the /flows/json query parameter.
         */
        static final Feed<FlowRecord> FEED = new Feed<>("flowID") {
            @Override
            Map<String, Object> describe(FlowRecord r) { return r.toMap(); }
        };

        private FlowFeed() {}

        public static boolean isEnabled() { return FEED.enabled; }

        public static long getBufferDrops() { return FEED.bufferDrops.get(); }

        public static long getSseDrops() { return FEED.sseDrops.get(); }
    }

    /** A response status with a message, for a request that can't be answered. */
    static final class HttpError extends Exception {
        /**
         * Read by Handler to set the response status, with the message as the plain-text body.
         */
        final HttpResponseStatus status;

        HttpError(HttpResponseStatus status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The HTTP server: each route is named after the method or script function that serves it
     * (README lists them).
     */
    public static final class RestServer {
        /**
         * Atomics because two event-loop threads update them at once; addMetrics reads each one
         * separately, so the set is not one snapshot.
         */
        private static final AtomicLong connectionsCurrent = new AtomicLong();
        private static final AtomicLong connectionsTotal = new AtomicLong();
        private static final AtomicLong messagesSent = new AtomicLong();
        private static final AtomicLong messagesReceived = new AtomicLong();
        private static final AtomicLong bytesSent = new AtomicLong();
        private static final AtomicLong bytesReceived = new AtomicLong();

        /**
         * Written only by start; bgpEnabled gates the /bgp routes and apps lists the names
         * accepted under /app.
         */
        private static boolean bgpEnabled;
        private static List<String> apps = List.of();
        private static EventLoopGroup group;
        private static Channel serverChannel;

        private RestServer() {}

        public static void addMetrics(Map<String, Object> metrics) {
            metrics.put("httpConnectionsCurrent", connectionsCurrent.get());
            metrics.put("httpConnectionsTotal", connectionsTotal.get());
            metrics.put("httpMessagesSent", messagesSent.get());
            metrics.put("httpMessagesReceived", messagesReceived.get());
            metrics.put("httpBytesSent", bytesSent.get());
            metrics.put("httpBytesReceived", bytesReceived.get());
        }

        /** Binds host (null for every address) and port; returns the port bound. */
        public static synchronized int start(String host, int port, boolean bgpEnable, List<String> appDirs) throws InterruptedException {
            bgpEnabled = bgpEnable;
            apps = appDirs != null ? appDirs : List.of();
            group = new MultiThreadIoEventLoopGroup(2, NioIoHandler.newFactory());
            ServerBootstrap b = new ServerBootstrap()
                    .group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Counters sits nearest the socket, so inbound it sees raw bytes
                            // before HttpServerCodec decodes them and outbound it sees bytes after
                            // encoding. The aggregator joins a request into one FullHttpRequest
                            // with up to 1 << 20 bytes (1 MiB) of content.
                            ch.pipeline().addLast(new Counters(), new HttpServerCodec(),
                                    new HttpObjectAggregator(1 << 20), new Handler());
                        }
                    });
            InetSocketAddress addr = host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(port);
            try {
                serverChannel = b.bind(addr).sync().channel();
            } catch (Exception e) {
                group.shutdownGracefully();
                throw e;
            }
            EventFeed.FEED.enable();
            FlowFeed.FEED.enable();
            ThresholdEvent.addListener(EventFeed.FEED::add);
            FlowRecord.addListener(FlowFeed.FEED::add);
            return ((InetSocketAddress) serverChannel.localAddress()).getPort();
        }

        /** Counts connections and the bytes on the wire. */
        static final class Counters extends ChannelDuplexHandler {
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                connectionsCurrent.incrementAndGet();
                connectionsTotal.incrementAndGet();
                super.channelActive(ctx);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                connectionsCurrent.decrementAndGet();
                super.channelInactive(ctx);
            }

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                // Only ByteBuf messages are counted; at this pipeline position inbound and
                // outbound messages are still raw bytes, so the counts are wire bytes, headers
                // included.
                if (msg instanceof ByteBuf buf) bytesReceived.addAndGet(buf.readableBytes());
                super.channelRead(ctx, msg);
            }

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                if (msg instanceof ByteBuf buf) bytesSent.addAndGet(buf.readableBytes());
                super.write(ctx, msg, promise);
            }
        }

        static final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
                messagesReceived.incrementAndGet();
                HttpResponseStatus status = HttpResponseStatus.OK;
                String type = "application/json";
                byte[] body;
                try {
                    QueryStringDecoder qs = new QueryStringDecoder(req.uri());
                    // Netty's decoder gives lists; they become arrays because route and the
                    // helpers take Map<String, String[]>, and a repeated parameter keeps every
                    // value.
                    Map<String, String[]> query = new HashMap<>();
                    for (Map.Entry<String, List<String>> e : qs.parameters().entrySet()) {
                        query.put(e.getKey(), e.getValue().toArray(new String[0]));
                    }
                    String path = qs.path();
                    // A stream request returns here without a full response, leaving the
                    // connection open; an /sse path that is not a known feed falls through to
                    // route.
                    if (path.endsWith("/sse") && openStream(ctx, path)) return;
                    Object answer = route(ctx, req, path, query);
                    // The answer's type decides the body: JsonText is sent as it is; byte[] file
                    // contents get a type from the path's extension; a String on a path not ending
                    // /json is plain text; anything else, including a String on a /json path, goes
                    // through toJson.
                    if (answer instanceof JsonText t) {
                        body = t.text().getBytes(StandardCharsets.UTF_8);
                        if (!t.json()) type = "text/plain; charset=utf-8";
                    } else if (answer instanceof byte[] raw) {
                        body = raw;
                        type = contentType(path);
                    } else if (answer instanceof String text && !path.endsWith("/json")) {
                        body = text.getBytes(StandardCharsets.UTF_8);
                        type = "text/plain; charset=utf-8";
                    } else {
                        body = toJson(answer).getBytes(StandardCharsets.UTF_8);
                    }
                } catch (HttpError e) {
                    status = e.status;
                    body = e.getMessage().getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } catch (IllegalArgumentException e) {
                    status = HttpResponseStatus.BAD_REQUEST;
                    body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } catch (Exception e) {
                    if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "HTTP {0}: {1}", new Object[] {req.uri(), e.toString()});
                    status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                    // String.valueOf turns a null message into the text "null" instead of failing
                    // while building the error body.
                    body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                }
                FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
                resp.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
                HttpUtil.setContentLength(resp, body.length);
                // Without keep-alive the connection closes once the response is written.
                boolean keepAlive = HttpUtil.isKeepAlive(req);
                if (keepAlive) resp.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                messagesSent.incrementAndGet();
                if (keepAlive) ctx.writeAndFlush(resp);
                else ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                // The connection is closed without a response; the exception is not logged here.
                ctx.close();
            }
        }

        private static boolean openStream(ChannelHandlerContext ctx, String path) {
            // Only the exact paths /events/sse and /flows/sse open a stream.
            Feed<?> feed = "/events/sse".equals(path) ? EventFeed.FEED : "/flows/sse".equals(path) ? FlowFeed.FEED : null;
            if (feed == null) return false;
            HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            resp.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/event-stream");
            // Chunked encoding lets the response stay open with no length; each SSE item is later
            // written as a chunk by Feed.add.
            HttpUtil.setTransferEncodingChunked(resp, true);
            messagesSent.incrementAndGet();
            ctx.writeAndFlush(resp);
            feed.stream(ctx.channel());
            return true;
        }

        private static String contentType(String path) {
            // Extensions are matched on the lower-cased path, so INDEX.HTML is HTML. A path ending
            // /api/ is the app's API descriptor and is served as YAML; a path ending / or in the
            // HTML directory name is a directory index served as HTML.
            String p = path.toLowerCase();
            if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html; charset=utf-8";
            if (p.endsWith(".js")) return "application/javascript";
            if (p.endsWith(".css")) return "text/css";
            if (p.endsWith(".json")) return "application/json";
            if (p.endsWith(".svg")) return "image/svg+xml";
            if (p.endsWith(".png")) return "image/png";
            if (p.endsWith(".yml") || p.endsWith(".yaml") || p.endsWith("/api/")) return "application/yaml";
            if (path.endsWith("/") || path.endsWith("/" + Main.HTML_DIR)) return "text/html; charset=utf-8";
            return "application/octet-stream";
        }

        /**
         * Only the first value of a repeated parameter is used; a missing or empty value array
         * gives def.
         */
        static String first(Map<String, String[]> query, String name, String def) {
            String[] v = query.get(name);
            return v != null && v.length > 0 ? v[0] : def;
        }

        /**
         * A bad number becomes IllegalArgumentException, which Handler answers with 400, for
         * example "bad maxFlows, abc".
         */
        static int intParam(Map<String, String[]> query, String name, int def) {
            String v = first(query, name, null);
            if (v == null) return def;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad " + name + ", " + v);
            }
        }

        static double doubleParam(Map<String, String[]> query, String name, double def) {
            String v = first(query, name, null);
            if (v == null) return def;
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad " + name + ", " + v);
            }
        }

        /**
         * A null from AgentId.parse is turned into IllegalArgumentException, so a bad peer address
         * answers 400 instead of 404.
         */
        private static InetAddress peerAddress(String text) {
            AgentId id = AgentId.parse(text);
            if (id == null) throw new IllegalArgumentException("bad address " + text);
            return id.getInetAddress();
        }

        private static HttpError notFound(String path) {
            return new HttpError(HttpResponseStatus.NOT_FOUND, "not found " + path);
        }

        /** The answer to a request: an object written as JSON, a String as text, or file bytes. */
        static Object route(ChannelHandlerContext ctx, FullHttpRequest req, String path, Map<String, String[]> query) throws Exception {
            // Leading slashes are stripped and split keeps trailing empty strings, so /app/x/api/
            // splits to app, x, api and "" with n of 4, and /metric/A/B/json gives n of 4. A case
            // that matches no shape breaks out to the 404 at the end.
            String[] p = path.replaceAll("^/+", "").split("/", -1);
            String head = p[0];
            int n = p.length;
            switch (head) {
                case "version":
                    if (n == 1) return Main.getVersion();
                    break;
                case "analyzer":
                    if (n == 2 && "json".equals(p[1])) return Main.getMetrics();
                    break;
                case "license":
                    if (n == 2 && "json".equals(p[1])) return LicenseChecker.status();
                    break;
                case "apps":
                    if (n == 2 && "json".equals(p[1])) return Main.getAppInfo();
                    if (n == 3 && "ready".equals(p[1]) && "json".equals(p[2])) return Main.areAllAppsReady();
                    break;
                case "scripts":
                    if (n == 2 && "json".equals(p[1])) return JSScript.getScriptInfo();
                    break;
                case "app":
                    if (n >= 3 && apps.contains(p[1])) return app(req, p, query);
                    break;
                case "agents":
                    if (n == 2 && "json".equals(p[1])) {
                        // Stays null when no agent parameter is given; each agent value may hold
                        // several comma-separated addresses, and any that fail to parse answer
                        // 400.
                        Set<AgentAddress> selected = null;
                        String[] agents = query.get("agent");
                        if (agents != null) {
                            selected = new HashSet<>();
                            for (String a : agents) {
                                for (String s : a.split(",")) {
                                    AgentId id = AgentId.parse(s);
                                    if (id == null) throw new IllegalArgumentException("bad agent " + s);
                                    selected.add(id);
                                }
                            }
                        }
                        return SflowCounterDecoder.summarizeAgents(selected);
                    }
                    break;
                case "metrics":
                    if (n == 3 && "json".equals(p[2])) return orNotFound(SflowCounterDecoder.getAgentMetrics(p[1]), path);
                    break;
                case "metric":
                    if (n == 4 && "json".equals(p[3])) return SflowCounterDecoder.queryMetrics(p[1], p[2], query);
                    break;
                case "table":
                    if (n == 4 && "json".equals(p[3])) return SflowCounterDecoder.tabulate(p[1], p[2], query);
                    break;
                case "dump":
                    if (n == 4 && "json".equals(p[3])) return SflowCounterDecoder.dumpMetrics(p[1], p[2], query);
                    break;
                case "activeflows":
                    if (n == 4 && "json".equals(p[3])) {
                        return MetricStore.topMetrics(p[1], p[2], intParam(query, "maxFlows", 100),
                                doubleParam(query, "minValue", 0.0), first(query, "scope", null), first(query, "filter", null));
                    }
                    break;
                case "flowkeys":
                    if (n == 2 && "json".equals(p[1])) return FlowKeyStore.keys();
                    break;
                case "prometheus":
                    if (n == 3 && "analyzer".equals(p[1]) && "txt".equals(p[2])) {
                        StringWriter sw = new StringWriter();
                        try (PrintWriter pw = new PrintWriter(sw)) { SflowCounterDecoder.writeCounters(pw); }
                        return sw.toString();
                    }
                    if (n == 4 && "txt".equals(p[3])) {
                        StringWriter sw = new StringWriter();
                        try (PrintWriter pw = new PrintWriter(sw)) { SflowCounterDecoder.writeSamples(pw, p[1], p[2], query); }
                        return sw.toString();
                    }
                    break;
                case "thresholds":
                    if (n == 2 && "json".equals(p[1])) return ThresholdSpec.describeAll();
                    break;
                case "threshold":
                    if (n == 3 && "json".equals(p[2])) return orNotFound(ThresholdSpec.describe(p[1]), path);
                    break;
                case "forwarding": {
                    SFlowForwarder fwd = Main.getSflowCollector();
                    // With no collector every /forwarding path answers 404.
                    if (fwd == null) throw notFound(path);
                    if (n == 2 && "json".equals(p[1])) return fwd.getForwarders();
                    if (n == 3 && "json".equals(p[2])) return orNotFound(fwd.getForwarder(p[1]), path);
                    break;
                }
                case "events":
                    if (n == 2 && "json".equals(p[1])) {
                        // The default eventID of 0 returns everything buffered, and maxEvents
                        // defaults to the whole buffer size.
                        return EventFeed.FEED.since(intParam(query, "eventID", 0), intParam(query, "maxEvents", Feed.CAPACITY));
                    }
                    break;
                case "flows":
                    if (n == 2 && "json".equals(p[1])) {
                        return FlowFeed.FEED.since(intParam(query, "flowID", 0), intParam(query, "maxFlows", Feed.CAPACITY));
                    }
                    break;
                case "bgp":
                    if (bgpEnabled && n == 4 && "json".equals(p[3])) return bgp(p[1], peerAddress(p[2]), query, path);
                    if (bgpEnabled && n == 5 && "route".equals(p[1]) && "json".equals(p[4])) {
                        return orNotFound(BgpServer.getRoute(peerAddress(p[2]), p[3].replace('-', '/')), path);
                    }
                    break;
                default:
                    break;
            }
            throw notFound(path);
        }

        private static Object bgp(String what, InetAddress peer, Map<String, String[]> query, String path) throws HttpError {
            switch (what) {
                case "summary":
                    // The boolean parameters are true only for the exact text "true"; anything
                    // else, or no value, is false.
                    return orNotFound(BgpServer.getPeerSummary(peer, "true".equals(first(query, "ipv6", "false")),
                            intParam(query, "maxPrefixes", 100), doubleParam(query, "minValue", 0.0),
                            first(query, "direction", null), "true".equals(first(query, "children", "false")),
                            intParam(query, "samplingInterval", 0), "true".equals(first(query, "skipSameNextHop", "false")),
                            SflowCounterDecoder.nowMillis()), path);
                case "state": return BgpServer.getPeerState(peer);
                case "routes": return orNotFound(BgpServer.listRoutes(peer), path);
                case "routecount": return BgpServer.getRouteCount(peer);
                case "prefixes": return orNotFound(BgpServer.getLearnedFlows(peer), path);
                default: throw notFound(path);
            }
        }

        /**
         * Turns a null answer, such as an unknown agent, threshold or peer, into 404 for the
         * request path.
         */
        private static Object orNotFound(Object value, String path) throws HttpError {
            if (value == null) throw notFound(path);
            return value;
        }

        /** /app/NAME/html/..., /app/NAME/api/, /app/NAME/scripts/SCRIPT/... and /app/NAME/ready/json. */
        private static Object app(FullHttpRequest req, String[] p, Map<String, String[]> query) throws Exception {
            String app = p[1];
            // Rebuilt from the segments for error messages and for the /json test on script
            // requests.
            String path = "/" + String.join("/", p);
            switch (p[2]) {
                case Main.HTML_DIR: {
                    Path base = Path.of(Main.APPS_DIR, app, Main.HTML_DIR).toAbsolutePath().normalize();
                    // The remaining segments name a file under the app's HTML directory; an empty
                    // rest or a directory resolves to its index.html. After normalizing, the file
                    // must still lie under base and be readable, otherwise the answer is 404.
                    String rest = String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length));
                    Path file = base.resolve(rest.isEmpty() ? "index.html" : rest).normalize();
                    if (Files.isDirectory(file)) file = file.resolve("index.html");
                    if (!file.startsWith(base) || !Files.isReadable(file)) throw notFound(path);
                    return Files.readAllBytes(file);
                }
                case Main.API_DIR: {
                    Path file = Path.of(Main.APPS_DIR, app, Main.API_DESCRIPTOR_FILE);
                    // Only the exact form /app/NAME/api/ serves the descriptor, which the empty
                    // last segment from the split shows.
                    if (p.length != 4 || !p[3].isEmpty() || !Files.isReadable(file)) throw notFound(path);
                    return Files.readAllBytes(file);
                }
                case Main.SCRIPTS_DIR: {
                    if (p.length < 4) break;
                    Map<String, Object> params = new HashMap<>();
                    // path holds the segments after the script name, for example a and b for
                    // /app/x/scripts/s/a/b, and an empty request body is passed as null.
                    params.put("path", String.join("/", java.util.Arrays.copyOfRange(p, 4, p.length)));
                    params.put("method", req.method().name());
                    params.put("query", query);
                    String body = req.content().readableBytes() > 0 ? req.content().toString(StandardCharsets.UTF_8) : null;
                    String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE);
                    // The request counts as JSON when the path ends /json or the request's content
                    // type starts with application/json.
                    boolean json = path.endsWith("/json") || (type != null && type.startsWith("application/json"));
                    String result = JSScript.handleRequest(JSScript.scriptKey(p[3], app), params, body, json);
                    // A result starting ERROR_ is an error: substring(6) drops that prefix and
                    // statusOf maps the rest to a status, with the whole result as the body.
                    if (result != null && result.startsWith("ERROR_")) {
                        HttpResponseStatus status = statusOf(result.substring(6));
                        throw new HttpError(status, result);
                    }
                    // A null result becomes an empty String, which Handler sends as plain text, or
                    // as "" in JSON on a /json path; other results are wrapped so they are not
                    // encoded a second time.
                    return result == null ? "" : new JsonText(result, json);
                }
                case "ready":
                    if (p.length == 4 && "json".equals(p[3])) return Main.isAppReady(app);
                    break;
                default:
                    break;
            }
            throw notFound(path);
        }

        /** ERROR_NOT_FOUND → 404, ERROR_SERVICE_UNAVAILABLE → 503 ...; an unknown name → 500. */
        static HttpResponseStatus statusOf(String name) {
            for (int code = 400; code < 600; code++) {
                HttpResponseStatus s = HttpResponseStatus.valueOf(code);
                if (s.reasonPhrase().toUpperCase().replace(' ', '_').replace("-", "_").equals(name)) return s;
            }
            return HttpResponseStatus.INTERNAL_SERVER_ERROR;
        }
    }

    /** A script handler's answer, already JSON (or plain text), sent as it is. */
    record JsonText(String text, boolean json) {
        /**
         * toString gives the raw text, so turning this record into a String yields the script's
         * output unchanged.
         */
        @Override
        public String toString() { return text; }
    }
}
