/*
 * Runs a real REST server on a loopback port and queries it over HTTP. Setup writes an app
 * directory with an HTML page, an API descriptor and a script, then runs the script. It polls
 * until the script's flow and threshold are registered before starting the server. feedFlow builds
 * one sFlow datagram with a single flow sample and hands it straight to the decoder. The decoder
 * updates the flow, fires the threshold and bumps the analyzer counters that the routes then
 * report.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnotec.rt.JsonCodec.RestServer;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RestServer on a loopback port, with an app whose script defines a flow, a threshold and an HTTP
 * handler, and datagrams fed to the engine.
 */
class RestServerTest {
    /**
     * One client is shared by every request, including the asynchronous event-stream request.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static int port;

    @BeforeAll
    static void start() throws Exception {
        Path app = Path.of(Main.APPS_DIR, "rest");
        Files.createDirectories(app.resolve(Main.SCRIPTS_DIR));
        Files.createDirectories(app.resolve(Main.HTML_DIR));
        Files.writeString(app.resolve(Main.HTML_DIR).resolve("index.html"), "<h1>rest</h1>");
        Files.writeString(app.resolve(Main.API_DESCRIPTOR_FILE), "openapi: 3.0.0\n");
        Files.writeString(app.resolve(Main.SCRIPTS_DIR).resolve("rest.js"), String.join("\n",
                "setFlow('restpair', {keys: 'ipsource,ipdestination', value: 'bytes'});",
                "setThreshold('resthigh', {metric: 'restpair', value: 1});",
                "setHttpHandler(function(req) { if(req.path == 'hello') return 'hi'; throw 'not_found'; });"));
        JSScript.run(app.resolve(Main.SCRIPTS_DIR).resolve("rest.js").toString(), "rest");
        // The script's definitions appear asynchronously, so this polls up to 100 times at 50 ms,
        // about five seconds. The loop itself never fails; a definition still missing shows up as
        // a failed assertion later.
        for(int i = 0; i < 100 && (FlowRegistry.lookup("restpair") == null || ThresholdSpec.describe("resthigh") == null); i++) Thread.sleep(50);
        // Port 0 lets the system choose a free port; the returned port is the one every request
        // URL uses.
        port = RestServer.start("127.0.0.1", 0, false, List.of("rest"));
    }

    static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static void feedFlow(int seq) {
        ByteBuffer b = ByteBuffer.allocate(512);
        b.putInt(5).putInt(1).put(new byte[]{(byte)192, 0, 2, 7}).putInt(0).putInt(seq).putInt(1000).putInt(1);
        FlowTest.flowSample(b, seq, new int[]{10, 0, 0, 1}, new int[]{10, 0, 0, 2});
        // The buffer is flipped so the decoder reads from the start up to the last byte written.
        b.flip();
        SflowCounterDecoder.decodeDatagram(SflowCounterDecoder.parseHeader(b, InetAddress.getLoopbackAddress()), b, SflowCounterDecoder.nowMillis());
    }

    @Test
    void routesAnswerFromTheProgram() throws Exception {
        // the event stream is opened before the flow that fires the threshold arrives
        CompletableFuture<HttpResponse<Stream<String>>> sse = CLIENT.sendAsync(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/events/sse")).build(),
                HttpResponse.BodyHandlers.ofLines());
        // get completes once the response headers arrive, so the stream is open before feedFlow
        // runs.
        HttpResponse<Stream<String>> stream = sse.get();
        assertEquals("text/event-stream", stream.headers().firstValue("content-type").orElse(null));
        feedFlow(1);

        // Reading blocks until the first "data:" line, which is the event produced when the fed
        // flow crosses the threshold.
        String event = stream.body().filter(l -> l.startsWith("data:")).findFirst().orElseThrow();
        assertTrue(event.contains("\"thresholdID\":\"resthigh\""), event);
        String events = get("/events/json").body();
        // The event has id 1 because it is the first event since the engine started.
        assertTrue(events.contains("\"eventID\":1,\"agent\":\"192.0.2.7\""), events);

        String status = get("/analyzer/json").body();
        assertTrue(status.contains("\"sFlowDatagramsReceived\":1"), status);
        assertEquals(200, get("/version").statusCode());
        String flows = get("/activeflows/ALL/restpair/json").body();
        assertTrue(flows.contains("\"key\":\"10.0.0.1,10.0.0.2\""), flows);
        String metric = get("/metric/192.0.2.7/restpair/json").body();
        assertTrue(metric.contains("\"metricName\":\"restpair\""), metric);
        assertTrue(get("/prometheus/analyzer/txt").body().contains("sflow_analyzer_received_datagrams 1"));

        HttpResponse<String> page = get("/app/rest/html/");
        assertEquals("<h1>rest</h1>", page.body());
        assertEquals("text/html; charset=utf-8", page.headers().firstValue("content-type").orElse(null));
        assertEquals("openapi: 3.0.0\n", get("/app/rest/api/").body());
        assertEquals("hi", get("/app/rest/scripts/rest.js/hello").body());
        assertEquals(404, get("/app/rest/scripts/rest.js/other").statusCode());
        assertEquals(404, get("/no/such/path").statusCode());
        // A non-numeric maxFlows is answered with 400 rather than falling back to a default.
        assertEquals(400, get("/activeflows/ALL/restpair/json?maxFlows=many").statusCode());

        long received = Long.parseLong(get("/analyzer/json").body().replaceAll(".*\"httpMessagesReceived\":(\\d+).*", "$1"));
        // The count includes the event-stream request and the 404 and 400 answers.
        assertEquals(14, received); // every request above, this one included
    }
}
