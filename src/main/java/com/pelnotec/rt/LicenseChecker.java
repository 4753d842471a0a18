/*
 * Checks a JSON license file in the working directory against this host, the clock and the
 * measured traffic rate, and reports the result. loadLicense rereads the file only when its
 * modification time changes. It accepts the file only when an MD5 digest over its sorted string
 * fields equals its key field, and publishes those fields through the shared volatile license map.
 * Each run reloads the license, turns the byte counter delta into a bits-per-second rate held in
 * the static bps, and logs the first failing check. status() repeats the checks for reporting.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.json.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LicenseChecker implements Runnable {

    private static final String LICENSE_FILE = "swkey.json";

    /**
     * Expiry values need second precision and a zone offset; any other shape makes parseExpiry
     * return null, which counts as expired.
     */
    private static final DateTimeFormatter DATE_FORMAT
            = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);

    // Parameter names
    public static final String ACCOUNT = "account";
    public static final String TYPE = "type";
    public static final String LICENSE = "license";
    public static final String HOST = "host";
    public static final String EXPIRES = "expires";
    public static final String MAX_BPS = "max_bps";
    public static final String KEY = "key";

    /**
     * localHostName returns this when the local host cannot be resolved, so host checks compare
     * against this literal rather than null.
     */
    public static final String UNKNOWN = "UNKNOWN";

    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.license");

    /**
     * Latest rate in bits per second, written by updateBps and read by bpsWithinLimit and status;
     * it stays 0 until the first run.
     */
    private static double bps = 0;

    /**
     * Fields of the last file whose key verified, or null when the file is missing, unreadable,
     * not an object or fails verification. Each reader copies it into a local once, so one check
     * sees one map.
     */
    private static volatile Map<String, String> license = null;

    public static String localHostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String lcl = addr.getCanonicalHostName();
            return lcl;
        } catch (UnknownHostException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, e.toString());
            }
        }
        return UNKNOWN;
    }

    /**
     * A missing host field matches any machine. Production licenses need the whole name to match
     * ignoring case; other types accept any name ending with the value, so a host of corp matches
     * web01.corp.
     */
    private static boolean hostMatches(Map<String, String> props) {
        if (props == null) {
            return false;
        }
        String host = props.get(HOST);
        if (host == null) {
            // no host specified, matches any
            return true;
        }
        String lcl = localHostName();
        if (lcl == null) {
            // No host info, fail
            return false;
        }
        if ("production".equals(props.get(TYPE))) {
            // production licenses need an exact host match
            return lcl.equalsIgnoreCase(host);
        } else {
            // other types match on the end of the host name
            return lcl.toLowerCase().endsWith(host.toLowerCase());
        }
    }

    /**
     * With max_bps 1e6, a rate of 800000 passes and 1200000 fails. A missing limit passes, and a
     * value that is not a number fails.
     */
    private static boolean bpsWithinLimit(Map<String, String> props) {
        if (props == null) {
            return false;
        }
        String max_bps = props.get(MAX_BPS);
        if (max_bps == null) {
            return true;
        }
        try {
            double max = Double.parseDouble(max_bps);
            return max >= bps;
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, e.toString());
            }
        }
        return false;
    }

    /**
     * Returns null both when expires is absent and when it fails to parse, so notExpired checks
     * the raw field first to tell these apart.
     */
    private static ZonedDateTime parseExpiry(Map<String, String> props) {
        if (props == null) {
            return null;
        }
        String expires = props.get(EXPIRES);
        if (expires == null) {
            return null;
        }
        try {
            ZonedDateTime zdt = ZonedDateTime.parse(expires, DATE_FORMAT);
            return zdt;
        } catch (DateTimeParseException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, e.toString());
            }
        }
        return null;
    }

    /**
     * Still valid at the expiry instant itself, because equal times compare as zero.
     */
    private static boolean notExpired(Map<String, String> props) {
        if (props == null) {
            return false;
        }
        String expires = props.get(EXPIRES);
        if (expires == null) {
            // No expiration date, never expires
            return true;
        }
        ZonedDateTime expiry = parseExpiry(props);
        if (expiry == null) {
            return false;
        }
        ZonedDateTime now = ZonedDateTime.now();
        return now.compareTo(expiry) <= 0;
    }

    /**
     * Builds an analyzer map with the host and bps, and a license map copying every field. Only
     * host, expires and max_bps also get a name_ok flag and feed the overall ok, so a license with
     * none of them reports ok true. Without a verified license, the map holds only type
     * non-production.
     */
    public static Map<String, Object> status() {
        LicenseChecker.loadLicense();
        Map<String, String> props = license;
        Map<String, Object> results = new HashMap<String, Object>();

        Map<String, Object> lmap = new HashMap<String, Object>();
        Map<String, Object> amap = new HashMap<String, Object>();
        results.put("analyzer", amap);
        results.put("license", lmap);

        if (props != null) {
            boolean ok = true;
            for (String param : props.keySet()) {
                Boolean valid = null;
                switch (param) {
                    case HOST:
                        valid = hostMatches(props);
                        break;
                    case EXPIRES:
                        valid = notExpired(props);
                        break;
                    case MAX_BPS:
                        valid = bpsWithinLimit(props);
                        break;
                }
                lmap.put(param, props.get(param));
                if (valid != null) {
                    lmap.put(param + "_ok", valid);
                    ok &= valid;
                }
            }
            lmap.put("ok", ok);
        } else {
            lmap.put(TYPE, "non-production");
        }

        amap.put(HOST, localHostName());
        amap.put("bps", bps);

        return results;
    }

    /**
     * Recorded before parsing, so a file that fails verification is not reread until its timestamp
     * changes again.
     */
    private static FileTime lastModified = null;

    // load license file, swkey.json, when it has changed
    private static synchronized void loadLicense() {
        // Synchronized so the constructor, run and status never reload at the same time. An
        // unchanged timestamp returns at once and keeps the current license.
        FileTime newModified;
        Path licensePath = Path.of(LICENSE_FILE);
        try {
            newModified = Files.getLastModifiedTime(licensePath);
            if (newModified.equals(lastModified)) {
                return;
            }
            lastModified = newModified;
        } catch (IOException ex) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.log(Level.FINER, "License missing {0}", ex.toString());
            }
            // A missing file clears the license, so status then reports non-production.
            license = null;
            return;
        }

        try (Reader r = Files.newBufferedReader(licensePath)) {
            Object json = JsonParser.parse(r);
            Map<String, String> next = new HashMap<>();
            if (json instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) json;
                Object licenseKey = m.get(KEY);
                // Digest input takes the fields in sorted key order, skipping key and any
                // non-string value, each written as name[value]. For account x and type y this
                // gives account[x]type[y]. Skipped fields are also left out of the published map.
                List<String> keys = new ArrayList<>(m.keySet());
                Collections.sort(keys);
                StringBuilder sb = new StringBuilder();
                for (String key : keys) {
                    if (KEY.equals(key)) {
                        continue;
                    }
                    Object val = m.get(key);
                    if (!(val instanceof String)) {
                        continue;
                    }
                    String sval = (String) val;
                    sb.append(key);
                    sb.append('[');
                    sb.append(sval);
                    sb.append(']');
                    next.put(key, sval);
                }
                String params = sb.toString();
                // The expected key is the MD5 digest of a fixed prefix plus the UTF-8 bytes of
                // that string, hex encoded. A file without a key field never matches.
                MessageDigest md = MessageDigest.getInstance("MD5");
                {
                    byte[] salt = {0x00, 0x00, 0x00};
                    md.update(salt);
                }
                Charset utf8 = Charset.forName("UTF8");
                CharsetEncoder encoder = utf8.newEncoder();
                encoder.onMalformedInput(CodingErrorAction.REPORT);
                encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                CharBuffer in = CharBuffer.wrap(params);
                ByteBuffer out
                        = encoder.encode(in);
                byte[] bytes = out.array();
                md.update(bytes);

                byte[] md5 = md.digest();

                String localKey = JSScript.hexEncode(md5);
                if (localKey.equals(licenseKey)) {
                    // Only a verified file replaces the license; a mismatch also drops the
                    // previously accepted one.
                    license = next;
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO, "License installed, {0}", LICENSE_FILE);
                    }
                } else {
                    license = null;
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.log(Level.WARNING, "License invalid, {0}", LICENSE_FILE);
                    }
                }
            } else {
                // not a JSON object
                license = null;
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "License invalid, {0}", LICENSE_FILE);
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "License error {0}", e.toString());
            }
            license = null;
        }
    }

    /**
     * Baseline for the first rate interval, taken when the checker is constructed.
     */
    private long lastTime = SflowCounterDecoder.nowMillis();
    private long lastBytes = SflowCounterDecoder.totalBytes();

    /**
     * Logs at most one warning per call, checking expiry, then host, then rate, so only the first
     * failing check is reported.
     */
    private static void updateBps(double _bps) {
        bps = _bps;
        Map<String, String> props = license;
        if (props != null && LOG.isLoggable(Level.WARNING)) {
            if (!notExpired(props)) {
                LOG.log(Level.WARNING, "License expired, {0}", props.get(EXPIRES));
            } else if (!hostMatches(props)) {
                LOG.log(Level.WARNING, "License host mismatch, {0}!={1}",
                        new Object[]{localHostName(), props.get(HOST)});
            } else if (!bpsWithinLimit(props)) {
                LOG.log(Level.WARNING, "License max_bps exceeded, {0,number,#} > {1}",
                        new Object[]{bps, props.get(MAX_BPS)});
            }
        }
    }

    public LicenseChecker() {
        loadLicense();
    }

    @Override
    public void run() {
        loadLicense();
        long start = SflowCounterDecoder.nowMillis();
        long bytes = SflowCounterDecoder.totalBytes();
        // Example: 1250000 new bytes over 5000 ms gives 1000*8*250 = 2000000 bps. The divisor is
        // at least 1000 ms, so short intervals are not inflated: 1000 bytes after 200 ms gives
        // 8000 bps.
        long dt = start - lastTime;
        long db = bytes - lastBytes;
        // track bits per second
        double _bps = 1000 * 8 * ((double) db / Math.max(dt, 1000));
        updateBps(_bps);
        // The baseline moves only after the rate is computed, so consecutive runs cover adjacent
        // intervals.
        lastTime = start;
        lastBytes = bytes;
    }
}
