/*
 * Wraps a single request. The constructor checks the URI, the setters fill in request fields, and
 * then execute blocks or sendAsync returns at once. Both answer with a map: status, headers and
 * body for http and https, only body for other URL schemes, and an error entry for a failure or a
 * status of 400 and above. All instances share one client, which has a ten-second connect timeout
 * and follows redirects except from https to http. fetchVersion builds on execute for the version
 * check.
 */
package com.pelnotec.rt;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP client for the scripts' http(), http2() and httpAsync() functions and for the version
 * check. http and https URLs go through java.net.http; any other URL the JVM can open (file:,
 * jar:) is read as text.
 */
public final class HttpFetcher {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.http");

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * The per-request limit on waiting for a response, set on every request built by request().
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /**
     * One client shared by every instance and thread; HttpClient supports concurrent requests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final URI uri;
    /**
     * Used only to label failure log lines.
     */
    private final String fileKey;
    private String method = "GET";
    private String contentType;
    private String body;
    private String user;
    private String password;
    private String accept;
    private Map<String,String> headers;
    /**
     * Null leaves the HTTP version to the client.
     */
    private HttpClient.Version version;

    public HttpFetcher(String url, String fileKey) throws MalformedURLException, URISyntaxException {
        this.uri = new URI(url);
        if (!uri.isAbsolute()) {
            throw new MalformedURLException("no scheme in " + url);
        }
        // Called only for its exception: a scheme the JVM has no URL handler for fails here with
        // MalformedURLException.
        uri.toURL();
        this.fileKey = fileKey;
    }

    public void setMethod(String method) {
        // Not checked here; an invalid method name throws IllegalArgumentException when request()
        // builds, and execute and sendAsync report that as an error.
        this.method = method;
    }

    /** A null content type sends the body without a Content-Type header. */
    public void setBody(String contentType, String body) {
        this.contentType = contentType;
        this.body = body;
    }

    /** Basic authentication; a null user sends none. */
    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setHeaders(Map<String,String> headers) {
        // The map is kept by reference and read only when a request is built, so later changes to
        // it still take effect.
        this.headers = headers;
    }

    /** "1.1" or "2"; anything else (as "") leaves the client's default. */
    public void setHttpVersion(String v) {
        if ("1.1".equals(v)) {
            version = HttpClient.Version.HTTP_1_1;
        } else if ("2".equals(v) || "2.0".equals(v)) {
            version = HttpClient.Version.HTTP_2;
        } else {
            version = null;
        }
    }

    public boolean isRemote() {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private HttpRequest request() {
        // Custom headers go first, then Accept, Content-Type and Authorization. header() adds
        // rather than replaces, so a custom header of the same name is sent alongside.
        HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT);
        if (version != null) {
            b.version(version);
        }
        if (headers != null) {
            for (Map.Entry<String,String> e : headers.entrySet()) {
                b.header(e.getKey(), e.getValue());
            }
        }
        if (accept != null) {
            b.header("Accept", accept);
        }
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        if (user != null) {
            // A null password becomes empty, so user "u" alone encodes "u:".
            String token = user + ":" + (password != null ? password : "");
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        // A null body sends no body, whatever the method.
        b.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
        return b.build();
    }

    /** Status 400 and above counts as an error; the map still holds status, headers and body. */
    private static Map<String,Object> result(HttpResponse<String> response) {
        Map<String,Object> map = new HashMap<>();
        int status = response.statusCode();
        map.put("status", status);
        Map<String,String> hmap = new HashMap<>();
        for (Map.Entry<String,List<String>> e : response.headers().map().entrySet()) {
            // Repeated headers are joined with commas; two values "a" and "b" give "a,b".
            hmap.put(e.getKey(), String.join(",", e.getValue()));
        }
        map.put("headers", hmap);
        map.put("body", response.body());
        if (status >= 400) {
            // Example: 404 adds error "HTTP 404" while keeping status, headers and body.
            map.put("error", "HTTP " + status);
        }
        return map;
    }

    private Map<String,Object> failure(Throwable e) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "{0} {1} failed, {2}", new Object[]{fileKey, uri, e.toString()});
        }
        Map<String,Object> map = new HashMap<>();
        String msg = e.getMessage();
        // Falls back to toString when the exception has no message.
        map.put("error", msg != null ? msg : e.toString());
        return map;
    }

    public Map<String,Object> execute() {
        try {
            if (isRemote()) {
                return result(CLIENT.send(request(), HttpResponse.BodyHandlers.ofString()));
            }
            try (InputStream in = uri.toURL().openStream()) {
                Map<String,Object> map = new HashMap<>();
                // Non-HTTP URLs are read whole as UTF-8 text, with no status, headers or timeout.
                map.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return map;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return failure(e);
        } catch (IOException | RuntimeException e) {
            return failure(e);
        }
    }

    /** Sends without blocking; the callback gets the response map, or only the error value. */
    public void sendAsync(JSScript.Callback callback) {
        HttpRequest req;
        try {
            // Building the request can fail before sending; that case dispatches the error on the
            // caller's thread.
            req = request();
        } catch (RuntimeException e) {
            callback.dispatch(false, failure(e).get("error"));
            return;
        }
        // The callback runs on a client thread once the response arrives. A status of 400 or above
        // dispatches false with only the "HTTP nnn" text.
        CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((response, ex) -> {
            Map<String,Object> map = ex != null ? failure(ex) : result(response);
            boolean success = !map.containsKey("error");
            callback.dispatch(success, success ? map : map.get("error"));
        });
    }

    /**
     * The latest released version, the trimmed body of a successful GET of url, or null when the
     * request fails in any way.
     */
    public static String fetchVersion(String url, Logger log) {
        try {
            HttpFetcher f = new HttpFetcher(url, null);
            f.setAccept("text/plain");
            Map<String,Object> response = f.execute();
            Object body = response.get("body");
            // An HTTP error status also yields null, because result adds an error entry for it.
            if (!response.containsKey("error") && body != null) {
                return body.toString().trim();
            }
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Version check failed, {0}", response.get("error"));
            }
        } catch (MalformedURLException | URISyntaxException e) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Version check failed, {0}", e.toString());
            }
        }
        return null;
    }
}
