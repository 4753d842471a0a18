/*
 * Decodes fixed-layout binary flow structures from a ByteBuffer into named attributes on a
 * SampleRecord. Each parse method reads its structure's fields strictly in wire order, which
 * advances the buffer position, so the caller must position the buffer at the structure's start,
 * and the next structure begins where the method stops. Enumerated codes become names through
 * bounded lookup tables. Length-prefixed strings are capped before reading. The two flow parsers
 * consult "outputifindex", so that attribute must already be on the record when they run.
 */
package com.pelnotec.rt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SFlowAnalyzer {

    /**
     * Two log levels are used: FINE for a length over its soft limit that is still accepted, FINER
     * when bytes cannot be decoded to a String. The isLoggable guard means no message arguments
     * are built when the level is off.
     */
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    
    /**
     * Reads two length-prefixed ASCII strings in sequence, group then name. Each length over 512
     * throws. A length of zero or less reads no bytes and stores nothing. The group is stored
     * before the name's length is read, so an oversized name length still leaves "hw_trap_group"
     * on the record.
     */
    private static void parseHwTrap(ByteBuffer buf, SampleRecord sflow) throws Exception {
        String name;
        byte[] bytes;
        
        int len;
        
        // The second length is read from wherever the first string ended, so the first string must
        // be consumed in full before this read.
        len = buf.getInt();
        if(len > 512) throw new Exception("hw_trap_group length="+len);
        if(len > 0) {
            bytes = readBytes(buf, len);
            try {
                name = new String(bytes, "US-ASCII");
                sflow.put("hw_trap_group", (Object) name);
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad hw_trap_group {0}", uee.toString());
            }
        }

        len = buf.getInt();
        if(len > 512) throw new Exception("hw_trap_name length="+len);
        if(len > 0) {
            bytes = readBytes(buf, len);
            try {
                name = new String(bytes, "US-ASCII");
                sflow.put("hw_trap_name", (Object) name);
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad hw_trap_name {0}", uee.toString());
            }
        }
    }


    /**
     * Consumes exactly eight bytes and stores them through setTimestamp rather than put, so the
     * value does not appear among the named attributes.
     */
    private static void parseTimestamp(ByteBuffer buf, SampleRecord sflow) {
        sflow.setTimestamp(buf.getLong());
    }


    /**
     * Reads the same way as one half of parseHwTrap: a length over 512 throws, and zero or less
     * consumes nothing and leaves "linux_drop_reason" unset.
     */
    private static void parseLinuxDropReason(ByteBuffer buf, SampleRecord sflow) throws Exception {
        int len;
        byte[] bytes;
        String reason;
        
        len = buf.getInt();
        if(len > 512) throw new Exception("linux_drop_reason length="+len);
        if(len > 0) {
            bytes = readBytes(buf, len);
            try {
                reason = new String(bytes, "US-ASCII");
                sflow.put("linux_drop_reason", (Object) reason);
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad linux_drop_reason {0}", uee.toString());
            }
        }
    }
    
    /**
     * Reads protocol, source address, destination address, source port and destination port in
     * that order. The two Ipv4Address constructors consume the buffer themselves, so their order
     * matches the wire order. Port and protocol ints pass through toUnsignedInt before being
     * stored as Long.
     */
    private static void parseIpv4Flow(ByteBuffer buf, SampleRecord sflow) {
        // Requires "outputifindex" to be set before this call. A missing or different value gives
        // false.
        boolean clientFirst = "internal".equals(sflow.get("outputifindex"));
        int proto = buf.getInt();
        Ipv4Address srca = new Ipv4Address(buf);
        Ipv4Address dsta = new Ipv4Address(buf);
        int srcp = buf.getInt();
        int dstp = buf.getInt();
        sflow.put("protocol",Long.valueOf(toUnsignedInt(proto)));
        if(clientFirst) {
            sflow.put("serveraddress", srca);
            sflow.put("serverport",Long.valueOf(toUnsignedInt(srcp)));
            sflow.put("clientaddress", dsta);
            sflow.put("clientport",Long.valueOf(toUnsignedInt(dstp)));
        }
        else {
            sflow.put("clientaddress", dsta);
            sflow.put("clientport",Long.valueOf(toUnsignedInt(dstp)));
            sflow.put("serveraddress", srca);
            sflow.put("serverport",Long.valueOf(toUnsignedInt(srcp)));
        }
    }

    /**
     * Same layout and key mapping as parseIpv4Flow, with Ipv6Address reads and keys suffixed "6".
     * A record can therefore hold both address families under distinct keys while sharing the
     * "protocol" and port keys.
     */
    private static void parseIpv6Flow(ByteBuffer buf, SampleRecord sflow) {
        boolean clientFirst = "internal".equals(sflow.get("outputifindex"));
        int proto = buf.getInt();
        Ipv6Address srca = new Ipv6Address(buf);
        Ipv6Address dsta = new Ipv6Address(buf);
        int srcp = buf.getInt();
        int dstp = buf.getInt();
        sflow.put("protocol",Long.valueOf(toUnsignedInt(proto)));
        if(clientFirst) {
            sflow.put("serveraddress6", srca);
            sflow.put("serverport",Long.valueOf(toUnsignedInt(srcp)));
            sflow.put("clientaddress6", dsta);
            sflow.put("clientport",Long.valueOf(toUnsignedInt(dstp)));
        }
        else {
            sflow.put("clientaddress6", dsta);
            sflow.put("clientport",Long.valueOf(toUnsignedInt(dstp)));
            sflow.put("serveraddress6", srca);
            sflow.put("serverport",Long.valueOf(toUnsignedInt(srcp)));
        }
    }

    
        
    /**
     * Unlike the flow parsers, this does not consult "outputifindex": source always maps to the
     * proxy client keys and destination to the proxy server keys.
     */
    private static void parseProxyV4Header(ByteBuffer buf, SampleRecord sflow) {
        int proto = buf.getInt();
        Ipv4Address srca = new Ipv4Address(buf);
        Ipv4Address dsta = new Ipv4Address(buf);
        int srcp = buf.getInt();
        int dstp = buf.getInt();
        sflow.put("proxyprotocol",Long.valueOf(toUnsignedInt(proto)));
        sflow.put("proxyclientaddress",srca);
        sflow.put("proxyclientport",Long.valueOf(toUnsignedInt(srcp)));
        sflow.put("proxyserveraddress",dsta);
        sflow.put("proxyserverport", Long.valueOf(toUnsignedInt(dstp)));
    }

    /**
     * IPv6 counterpart of parseProxyV4Header. It reads the same field order and stores addresses
     * under the "6"-suffixed proxy keys, sharing "proxyprotocol" and the port keys.
     */
    private static void parseProxyV6Header(ByteBuffer buf, SampleRecord sflow) {
        int proto = buf.getInt();
        Ipv6Address srca = new Ipv6Address(buf);
        Ipv6Address dsta = new Ipv6Address(buf);
        int srcp = buf.getInt();
        int dstp = buf.getInt();
        sflow.put("proxyprotocol",Long.valueOf(toUnsignedInt(proto)));
        sflow.put("proxyclientaddress6",srca);
        sflow.put("proxyclientport",Long.valueOf(toUnsignedInt(srcp)));
        sflow.put("proxyserveraddress6",dsta);
        sflow.put("proxyserverport", Long.valueOf(toUnsignedInt(dstp)));
    }

    

    /**
     * Array index equals the wire code, so entries must not be reordered. For example, 2 maps to
     * "BINARY".
     */
    private static final String[] DATA_TYPES = new String[] { "OTHER", "ASCII", "BINARY" };
    /**
     * Codes outside the table, including negatives, become a readable placeholder instead of
     * throwing. For example, 5 gives "unknown(5)".
     */
    private static String dataTypeName(int type) {
        if(type < 0 || type >= DATA_TYPES.length) return "unknown("+type+")";
        return DATA_TYPES[type];
    }


    /**
     * Index is the wire command code: 0 is "OTHER", 7 is "GET", 16 is "TOUCH". Appending at the
     * end keeps existing codes stable.
     */
    private static final String[] MEMCACHE_COMMANDS = new String[] {
        "OTHER", "SET", "ADD", "REPLACE", "APPEND", "PREPEND", "CAS", 
        "GET", "GETS", "INCR", "DECR", "DELETE", "STATS", "FLUSH", "VERSION", "QUIT", "TOUCH" };
    private static String memcacheCommandName(int command) {
        if(command < 0 || command >= MEMCACHE_COMMANDS.length) return "unknown("+command+")";
        return MEMCACHE_COMMANDS[command];
    }

    /**
     * Index is the wire status code, for example 5 is "STORED". Codes of 10 or more fall through
     * to "unknown(n)" in memcacheStatusName.
     */
    private static final String[] STATUS_NAMES = new String[] {
        "UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR", "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED" };
    private static String memcacheStatusName(int status) {
        if(status < 0 || status >= STATUS_NAMES.length) return "unknown("+status+")";
        return STATUS_NAMES[status];
    }


    /**
     * Every field is read before anything is stored, so an oversized key length throws with no
     * memcache keys added to the record. "bytes" and "duration" are stored as Integer here, while
     * parseAppFlow and parseHttpFlow store "bytes" as Long.
     */
    private static void parseMemcacheFlow(ByteBuffer buf, SampleRecord sflow) throws Exception {
        int protocol = buf.getInt();
        int command = buf.getInt();
        int keyLen = buf.getInt();
        // Soft limit 255, hard limit 512. A length of 300 is logged and still read. A length of
        // 600 throws.
        if(keyLen > 255) {
            if(keyLen > 512) throw new Exception("keyLen="+keyLen);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad memcachekey length {0} > 255", keyLen);
        }
        // The key bytes are read even when the key is empty, so the fixed fields after it are
        // found at the right offset.
        byte[] key = readBytes(buf, keyLen);
        int nkeys = buf.getInt();
        int nbytes = buf.getInt();
        int duration_ms = buf.getInt();
        int status = buf.getInt();

        // An empty key leaves "memcachekey" unset rather than storing an empty string.
        if(key.length > 0) {
            try {
                sflow.put("memcachekey",(Object) new String(key,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad memcachekey {0}", uee.toString());
            }
        }
        sflow.put("memcachecommand", (Object) memcacheCommandName(command));
        sflow.put("memcacheprotocol", (Object) dataTypeName(protocol));
        sflow.put("memcachestatus", (Object) memcacheStatusName(status));

        sflow.put("memcachenumkeys", Integer.valueOf(nkeys));
        sflow.put("bytes", Integer.valueOf(nbytes));
        sflow.put("duration", Integer.valueOf(duration_ms));
        // ONE is a shared Integer, so each parsed request adds the same boxed instance.
        sflow.put("requests", ONE);
    }

    /**
     * Index 0 is "SUCCESS", unlike the other tables where 0 is a generic value. Any status from 11
     * upward gives "unknown(n)".
     */
    private static final String[] APP_STATUS_NAMES = new String[] { "SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST", "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED" };
    private static String appStatusName(int status) {
        if(status < 0 || status >= APP_STATUS_NAMES.length) return "unknown("+status+")";
        return APP_STATUS_NAMES[status];
    }
            
    
    /**
     * Four length-prefixed strings are followed by two 8-byte counters and two ints. Soft limits
     * are 32, 32, 255 and 64, and the hard limit is 512. All reads finish before any put, so a
     * throw leaves no app keys on the record. These strings are decoded as UTF-8, whereas the HTTP
     * and memcache strings use US-ASCII.
     */
    private static void parseAppFlow(ByteBuffer buf, SampleRecord sflow) throws Exception {
        int appName_len = buf.getInt();
        if(appName_len > 32) {
            if(appName_len > 512) throw new Exception("appNameLen = "+appName_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad appname length {0} > 32", appName_len);
        }
        byte[] appName = readBytes(buf, appName_len);

        int operation_len = buf.getInt();
        if(operation_len > 32) {
            if(operation_len > 512) throw new Exception("operationLen = "+operation_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad appoperation length {0} > 32", operation_len);
        }
        byte[] operation = readBytes(buf, operation_len);

        int attributes_len = buf.getInt();
        if(attributes_len > 255) {
            if(attributes_len > 512) throw new Exception("attributesLen = "+attributes_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad appattributes length {0} > 255", attributes_len);
        }
        byte[] attributes = readBytes(buf, attributes_len);

        int status_descr_len = buf.getInt();
        if(status_descr_len > 64) {
            if(status_descr_len > 512) throw new Exception("statusLen = "+status_descr_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad appstatus length {0} > 64", status_descr_len);
        }
        byte[] statusDescr = readBytes(buf, status_descr_len);

        // Both byte counters are 64-bit reads. Reading them as ints would shift every later field
        // by eight bytes.
        long reqBytes = buf.getLong();
        long respBytes = buf.getLong();
        int duration_ms = buf.getInt();
        int status = buf.getInt();
        
        if(appName.length > 0) {
            try {
                sflow.put("appname",(Object) new String(appName,"UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad appname{0}", uee.toString());
            }
        }
        if(operation.length > 0) {
            try {
                sflow.put("appoperation",(Object) new String(operation,"UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad appoperation {0}", uee.toString());
            }
        }
        if(attributes.length > 0) {
            try {
                sflow.put("appattributes", (Object) new String(attributes,"UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad appattributes {0}", uee.toString());
            }
        }
        if(statusDescr.length > 0) {
            try {
                sflow.put("appstatusdescr", (Object) new String(statusDescr,"UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad appstatusdescr {0}", uee.toString());
            }
        }
        sflow.put("duration", Integer.valueOf(duration_ms));
        sflow.put("appstatus", (Object) appStatusName(status));
        // The total is the sum of the two counters. For example, 300 request bytes and 1200
        // response bytes store bytes=1500 alongside the separate values.
        sflow.put("bytes", Long.valueOf(reqBytes+respBytes));
        sflow.put("reqbytes", Long.valueOf(reqBytes));
        sflow.put("respbytes", Long.valueOf(respBytes));
        sflow.put("requests", ONE);
    }


    /**
     * Index is the wire method code: 2 is "GET", 4 is "POST", 8 is "CONNECT".
     */
    private static final String[] HTTP_METHODS = new String[] { "OTHER", "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT" };

    private static String httpMethodName(int method) {
        if(method < 0 || method >= HTTP_METHODS.length) return "unknown("+method+")";
        return HTTP_METHODS[method];
    }

    /**
     * Reads the method, the version, seven length-prefixed strings and the trailing counters
     * before storing anything, so a length over 512 throws with no HTTP keys added. The soft
     * limits of 255, 64, 255, 128, 64, 32 and 64 apply to uri, host, referer, user agent,
     * forwarded-for, auth user and MIME type, in that read order.
     */
    private static void parseHttpFlow(ByteBuffer buf, SampleRecord sflow) throws Exception {
        int method = buf.getInt();
        // protocol version encoded as major*1000 + minor
        int protocol = buf.getInt();
        // Integer division splits the code. For example, 1001 gives major 1 and minor 1, which
        // becomes "1.1". 2000 gives "2.0". A negative code such as -1 truncates to major 0 and
        // minor -1.
        int major = protocol / 1000;
        int minor = protocol - (major*1000);
        int uri_len = buf.getInt();
        if(uri_len > 255) {
            if(uri_len > 512) throw new Exception("uriLen = "+uri_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httpurl length {0} > 255", uri_len);
        }
        byte[] uri = readBytes(buf, uri_len);
        int host_len = buf.getInt();
        if(host_len > 64) {
            if(host_len > 512) throw new Exception("hostLen = "+host_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httphost length {0} > 64", host_len);
        }
        byte[] host = readBytes(buf, host_len);
        int referer_len = buf.getInt();
        if(referer_len > 255) {
            if(referer_len > 512) throw new Exception("refererLen = "+referer_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httpreferer length {0} > 255", referer_len);
        }
        byte[] referer = readBytes(buf, referer_len);
        int useragent_len = buf.getInt();
        if(useragent_len > 128) {
            if(useragent_len > 512) throw new Exception("userAgentLen = "+useragent_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httpuseragent length {0} > 128", useragent_len);
        }
        byte[] useragent = readBytes(buf, useragent_len);
        int xff_len = buf.getInt();
        if(xff_len > 64) {
            if(xff_len > 512) throw new Exception("xffLen = "+xff_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httpxff length {0} > 64", xff_len);
        }
        byte[] xff = readBytes(buf, xff_len);
        int authuser_len = buf.getInt();
        if(authuser_len > 32) {
            if(authuser_len > 512) throw new Exception("authUserLen = "+authuser_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httpauthuser length {0} > 32", authuser_len);
        }
        byte[] authuser = readBytes(buf, authuser_len);
        int mimetype_len = buf.getInt();
        if(mimetype_len > 64) {
            if(mimetype_len > 512) throw new Exception("mimeTypeLen = "+mimetype_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad httpmimetype length {0} > 64", mimetype_len);
        }
        byte[] mimetype = readBytes(buf, mimetype_len);
        long reqBytes = buf.getLong();
        long respBytes = buf.getLong();
        int duration = buf.getInt();
        int status = buf.getInt();
        
        // Method and protocol are always stored. Each string key is set only when its byte array
        // is non-empty.
        sflow.put("httpmethod",(Object) httpMethodName(method));
        sflow.put("httpprotocol", (Object) (Integer.toString(major)+"."+Integer.toString(minor)));
        if(host.length > 0) {
            try {
                sflow.put("httphost", (Object) new String(host,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad httphost {0}", uee.toString());
            }
        }
        if(useragent.length > 0) {
            try {
                sflow.put("httpuseragent", (Object) new String(useragent,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad httpuseragent {0}", uee.toString());
            }
        }
        if(xff.length > 0) {
            try {
                sflow.put("httpxff", (Object) new String(xff,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad httpxff {0}", uee.toString());
            }
        }
        if(authuser.length > 0) {
            try {
                sflow.put("httpauthuser", (Object) new String(authuser,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad httpauthuser {0}", uee.toString());
            }
        }
        if(mimetype.length > 0) {
            try {
                sflow.put("httpmimetype", (Object) new String(mimetype,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad httpmimetype {0}", uee.toString());
            }
        }
        if(uri.length > 0) {
            try {
                sflow.put("httpurl", (Object) new String(uri,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad URI encoding, {0}", uee.getMessage());
            }
        }
        if(referer.length > 0) {
            try {
                sflow.put("httpreferer", (Object) new String(referer,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad referer URI encoding, {0}", uee.getMessage());
            }
        }
        // The status is widened via toUnsignedInt and stored as Long. Duration stays an Integer.
        sflow.put("httpstatus", Long.valueOf(toUnsignedInt(status)));
        sflow.put("bytes", Long.valueOf(reqBytes+respBytes));
        sflow.put("reqbytes", Long.valueOf(reqBytes));
        sflow.put("respbytes", Long.valueOf(respBytes));
        sflow.put("duration", Integer.valueOf(duration));
        sflow.put("requests", ONE);
    }

    /**
     * Reads the URI and then the host, each length-prefixed, with soft limits of 255 and 64 and a
     * hard limit of 512. The host is read before anything is stored.
     */
    private static void parseHttpProxy(ByteBuffer buf, SampleRecord sflow) throws Exception {
        int uri_len = buf.getInt();
        if(uri_len > 255) {
            if(uri_len > 512) throw new Exception("uriLen = "+uri_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad uri length {0} > 255", uri_len);
        }
        byte[] uri = readBytes(buf,uri_len);
        int host_len = buf.getInt();
        if(host_len > 64) {
            if(host_len > 512) throw new Exception("hostLen = "+host_len);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad host length {0} > 64", host_len);
        }
        byte[] host = readBytes(buf, host_len);
        // The test uses the declared length rather than the array size, so a zero or negative
        // length stores nothing.
        if(uri_len > 0) {
            try {
                sflow.put("httpproxyurl",(Object) new String(uri,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad proxy URI encoding, {0}", uee.getMessage());
            }
        }
        if(host_len > 0) {
            try {
                sflow.put("httpproxyhost",(Object) new String(host,"US-ASCII"));
            }
            catch(UnsupportedEncodingException uee) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad proxy host encoding, {0}", uee.getMessage());
            }
        }
    }

    
    /**
     * Reads eleven consecutive ints: a direction code followed by ten values, each widened through
     * toUnsignedInt. All are read before any put, so the buffer always advances by the full
     * structure.
     */
    private static void parseTcpInfo(ByteBuffer buf, SampleRecord sflow) throws Exception {
        int direction = buf.getInt();
        long sndMSS = toUnsignedInt(buf.getInt());
        long rcvMSS = toUnsignedInt(buf.getInt());
        long unacked = toUnsignedInt(buf.getInt());
        long lost = toUnsignedInt(buf.getInt());
        long retrans = toUnsignedInt(buf.getInt());
        long pmtu = toUnsignedInt(buf.getInt());
        long rtt = toUnsignedInt(buf.getInt());
        long rttvar = toUnsignedInt(buf.getInt());
        long cwnd = toUnsignedInt(buf.getInt());
        long reordering = toUnsignedInt(buf.getInt());
        long minRtt = toUnsignedInt(buf.getInt());

        // Only codes 1 and 2 set "tcpdirection". Any other code leaves it absent.
        switch(direction) {
        case 1:
            sflow.put("tcpdirection", (Object) "received");
            break;
        case 2:
            sflow.put("tcpdirection", (Object) "sent");
            break;
        default:
            break;
        }

        // Zero is treated as "not reported" for the MSS, path MTU, window and RTT fields, so those
        // keys are omitted rather than stored as 0.
        if(sndMSS > 0L) sflow.put("tcpmsssnd", Long.valueOf(sndMSS));
        if(rcvMSS > 0L) sflow.put("tcpmssrcv", Long.valueOf(rcvMSS));

        // Unacked, lost, retransmitted and reordering counts are stored even when zero, because
        // zero is a meaningful count.
        sflow.put("tcpunacked", Long.valueOf(unacked));
        sflow.put("tcplost", Long.valueOf(lost));
        sflow.put("tcpretrans", Long.valueOf(retrans));

        if(pmtu > 0L) sflow.put("tcppmtu", Long.valueOf(pmtu));

        if(cwnd > 0L) {
            sflow.put("tcpcwndsnd", Long.valueOf(cwnd));
        }

        sflow.put("tcpreordering", Long.valueOf(reordering));

        if(rtt > 0L) {
            sflow.put("tcprtt", Long.valueOf(rtt));
       
            // Worked example: cwnd=10, sndMSS=1460, rtt=20000 gives 10*1460*8000000/20000 =
            // 5840000. Both factors must be positive, and rtt is positive inside this branch, so
            // the division cannot be by zero.
            if(cwnd > 0L && sndMSS > 0L) {
                // compute potential throughput based on rtt and congestion window
                sflow.put("tcpsndbps", Long.valueOf((cwnd*sndMSS*8000000L)/rtt));
            }

            if(rttvar > 0L) {
                sflow.put("tcprttvar",Long.valueOf(rttvar));
                // The square root of the variance is taken, and tcprttserr is that divided by rtt.
                // For example, rttvar=400 and rtt=20000 give sdev 20.0 and serr 0.001.
                double rttsdev = (double)Math.sqrt(rttvar);
                sflow.put("tcprttsdev", Double.valueOf(rttsdev));
                sflow.put("tcprttserr", Double.valueOf(rttsdev/rtt));
            }
        }
        
        // tcprttwait is rtt minus the minimum and is stored only when both are positive. For
        // example, rtt=25000 and minRtt=20000 give 5000.
        if(minRtt > 0L) {
            sflow.put("tcprttmin",Long.valueOf(minRtt));
            if(rtt > 0L) sflow.put("tcprttwait",Long.valueOf(rtt-minRtt));
        }       
    }


    
    /**
     * AtomicLong lets concurrent increments proceed without a lock and without losing counts.
     */
    static final AtomicLong flowCounter = new AtomicLong(0L);

    // tolerated number of out-of-order sequence numbers
    static final int maxOutOfOrder
            = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);
    /**
     * Shared boxed constant stored as "requests" by the memcache, app and HTTP parsers, so each
     * parsed transaction counts as one.
     */
    static final Integer ONE = 1;
    static final String MULTIPLE = "multiple";


    /**
     * Public attribute-key constants let other classes use the same key strings as this one.
     */
    public static final String UUID_KEY = "uuid";

    public static final String OS_RELEASE = "os_release";

    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    public static final int DEFAULT_LIMIT = 100;

    public static final String COUNTER_TYPE = "counter";
    
    /**
     * Index order is the numeric OS code: 0 is "unknown", 2 is "linux", 13 is "java".
     */
    private static final String[] OS_NAMES = new String[] { "unknown", "other", "linux", "windows", "darwin", "hpux", "aix", "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java" };
    
    /**
     * Matches three dot-separated parts: a non-empty name without dots, then two parts of exactly
     * 25 non-dot characters each, captured as groups name, uid1 and uid2. Any extra dot, or a part
     * of 24 or 26 characters, fails the match.
     */
    private static final Pattern UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

    
    /**
     * Index is the numeric state code: 0 is "nostate", 1 is "running", 6 is "crashed", 7 is
     * "pmsuspended".
     */
    private static final String[] vmStates = new String[] {
        "nostate", "running", "blocked", "paused", "shutdown", "shutoff", 
        "crashed", "pmsuspended"};
}
