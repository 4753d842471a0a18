/*
 * Starts the program as a separate JVM with the test classpath, inside a temporary working folder,
 * and talks to it over UDP and HTTP. The first test writes a property file with free ports and a
 * one-line app script. It then waits for the startup log lines, sends one datagram and polls the
 * JSON status and the app URL. The second test points sflow.file at a capture that does not exist
 * and expects exit code 1 with a matching log line. A started process is killed in finally so it
 * cannot outlive its test.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The program started as the README starts it, in a process of its own, from a folder holding
 * its logging settings, an app and a property file.
 */
public class MainTest {

    public static Process start(Path dir, String... settings) throws Exception {
        Files.createDirectories(dir.resolve("resources/config"));
        // The logging settings are taken from basedir when set, otherwise from the current folder,
        // and copied to the relative path the child expects.
        Files.copy(Path.of(System.getProperty("basedir", "."), "resources/config/logging.properties"),
                dir.resolve("resources/config/logging.properties"));
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dhttp.checkversion=no"));
        // Settings go before -cp so the JVM treats them as options and not as program arguments.
        cmd.addAll(java.util.List.of(settings));
        cmd.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), "com.pelnotec.rt.Main"));
        // The working folder makes relative paths such as my.properties and app/ resolve inside
        // dir, and merging stderr lets one reader see the whole log.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    @Test
    void startsWithPropertyFileAndServesDatagramsAndApps() throws Exception {
        Path dir = Files.createTempDirectory("main");
        Files.createDirectories(dir.resolve("app/hello/scripts"));
        Files.writeString(dir.resolve("app/hello/scripts/hello.js"), "setHttpHandler(function(req) { return 'hello ' + req.path; });");
        int sflowPort;
        try(DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { sflowPort = s.getLocalPort(); }
        int httpPort;
        // Both ports are found by binding and closing a socket, then handed to the child through
        // the property file.
        try(ServerSocket s = new ServerSocket(0)) { httpPort = s.getLocalPort(); }
        Files.writeString(dir.resolve("my.properties"), "sflow.port=" + sflowPort + "\nhttp.port=" + httpPort + "\n");

        Process p = start(dir, "-Dsystem.propertyFiles=my.properties");
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder log = new StringBuilder();
            // Reads log lines until the HTTP listening line appears or the stream ends, so the
            // asserts below see the whole startup.
            for(String line; !log.toString().contains("Listening, HTTP port") && (line = out.readLine()) != null; ) log.append(line).append('\n');
            assertTrue(log.toString().contains("Listening, sFlow port " + sflowPort), log.toString());
            assertTrue(log.toString().contains("Listening, HTTP port " + httpPort), log.toString());

            ByteBuffer b = ByteBuffer.allocate(512);
            b.putInt(5).putInt(1).put(new byte[]{(byte)192, 0, 2, 9}).putInt(0).putInt(1).putInt(1000).putInt(1);
            FlowTest.flowSample(b, 1, new int[]{10, 0, 0, 1}, new int[]{10, 0, 0, 2});
            try(DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), sflowPort));
            }
            HttpClient client = HttpClient.newHttpClient();
            String status = "", hello = "";
            // Polls every 100 ms for up to 10 s until the status shows exactly one datagram, with
            // the comma ruling out 10 or more, and the app answers.
            for(int i = 0; i < 100 && !(status.contains("\"sFlowDatagramsReceived\":1,") && hello.equals("hello a/b")); i++) {
                Thread.sleep(100);
                status = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/analyzer/json")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                hello = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/app/hello/scripts/hello.js/a/b")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
            }
            assertTrue(status.contains("\"sFlowDatagramsReceived\":1,"), status);
            assertEquals("hello a/b", hello);
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void unreadableCaptureFileStopsIt() throws Exception {
        Process p = start(Files.createTempDirectory("main"), "-Dsflow.file=missing.pcap", "-Dhttp.port=0");
        // Waits up to 60 s for the child to exit by itself.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(p.getInputStream().readAllBytes());
        // The log is passed as the failure message, so a wrong exit code shows what the child
        // printed.
        assertEquals(1, p.exitValue(), log);
        assertTrue(log.contains("cannot open PCAP file missing.pcap"), log);
    }
}
