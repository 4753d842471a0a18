package com.pelnotec.rt;

import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Decodes sFlow record bodies from a ByteBuffer into FlowKeyStore keys. Every decoder reads its
 * fields in wire order, so a reordered, added or dropped read shifts every later field in the
 * record.
 */
public final class SflowCounterDecoder {
    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * Rounds 4/3 up to two decimal places: ceil(133.33...) is 134, so the factor is 1.34 rather
     * than 1.3333.
     */
    public static final double CEIL_FACTOR = Math.ceil(100 * 4.0 / 3.0) / 100.0;
    private static final LongAdder bytes = new LongAdder();
    /**
     * The "stale.age" property is in seconds; the default of 600 gives 600000 ms.
     */
    public static final long STALE_AGE_MS = 1000L * Main.getLongProperty("stale.age", 600, LOG);
    static final Integer ONE = 1;
    public static final char DOT = '.';
    public static final String TOPOLOGY = "TOPOLOGY";
    public static final String EDGE = "EDGE";
    public static final String AVG = "AVG";
    public static final String UNKNOWN = "unknown";
    public static final String MULTIPLE = "multiple";
    static final int HUNDRED_THOUSAND = 100000;
    public static final String MACHINE_TYPE = "machine_type";
    public static final String OS_RELEASE = "os_release";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    /**
     * Only a "prometheus.type" value of "yes", in any letter case, turns this on; the default "no"
     * and any other value leave it off.
     */
    private static final boolean PROMETHEUS_TYPE = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));
    public static final String SFLOW_PREFIX = "sflow_";
    private static final int UNSET = -1;

    private static final String[] OS_NAMES = {"unknown", "other", "linux", "windows", "darwin", "hpux", "aix",
            "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java"};
    /**
     * Matches a dot-free name, one dot, then exactly twelve lowercase hex digits, e.g.
     * "web.0123456789ab". Uppercase hex or a second dot in the name fails the match.
     */
    private static final Pattern NAME_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    private static final String[] VM_STATES = {"nostate", "running", "blocked", "paused", "shutdown", "shutoff",
            "crashed", "pmsuspended"};

    /**
     * Reads every field before storing any, so the buffer ends past the whole record whatever the
     * protocol is. Ports and flags are stored only for TCP (6) and UDP (17); other protocols keep
     * just the addresses and TOS fields.
     */
    private static void decodeSampledIpv4Output(ByteBuffer dst, FlowKeyStore rec) {
        // The first word is read and discarded so that the protocol and addresses line up.
        dst.getInt();
        int protocol = dst.getInt();
        IpV4Address src_ip = new IpV4Address(dst);
        IpV4Address dst_ip = new IpV4Address(dst);
        int src_port = dst.getInt();
        int dst_port = dst.getInt();
        int flags = dst.getInt();
        int tos = dst.getInt();
        // DSCP is the upper six bits of the TOS byte, ECN the lower two
        int dscp = (tos >>> 2) & 0x3f;
        int ecn = tos & 0x3;
        // TOS is shown as 8 binary digits and ECN as 2, e.g. TOS 0xb8 gives "10111000", DSCP 46
        // and ECN "00".
        rec.put("outputiptos", formatBinary(tos, 8));
        rec.put("outputipecn", formatBinary(ecn, 2));
        rec.put("outputipdscp", dscp);
        rec.put("outputipdscpname", dscpName(dscp));
        rec.put("outputipsource", src_ip);
        rec.put("outputipdestination", dst_ip);
        switch(protocol) {
            case 6:// tcp
                rec.put("outputtcpsourceport", src_port);
                rec.put("outputtcpdestinationport", dst_port);
                // Only the low nine flag bits are kept and shown as nine binary digits, so a flags
                // word of 0x12 gives "000010010".
                rec.put("outputtcpflags", formatBinary(flags & 0x1ff, 9));
                break;
            case 17:// udp
                rec.put("outputudpsourceport", src_port);
                rec.put("outputudpdestinationport", dst_port);
                break;
        }
    }

    /**
     * Same layout as the output form but with 16-byte addresses. No TOS keys are stored.
     */
    private static void decodeSampledIpv6Input(ByteBuffer dst, FlowKeyStore rec) {
        dst.getInt();
        int protocol = dst.getInt();
        Ipv6Address src_ip = new Ipv6Address(dst);
        Ipv6Address dst_ip = new Ipv6Address(dst);
        int src_port = dst.getInt();
        int dst_port = dst.getInt();
        int flags = dst.getInt();
        // The trailing word is read and discarded so that the next record starts at the right
        // position.
        dst.getInt();
        rec.put("inputip6source", src_ip);
        rec.put("inputip6destination", dst_ip);
        switch(protocol) {
            case 6:// tcp
                rec.put("inputtcpsourceport", src_port);
                rec.put("inputtcpdestinationport", dst_port);
                rec.put("inputtcpflags", formatBinary(flags & 0x1ff, 9));
                break;
            case 17:// udp
                rec.put("inputudpsourceport", src_port);
                rec.put("inputudpdestinationport", dst_port);
                break;
        }
    }

    private static void decodeSampledIpv6Output(ByteBuffer dst, FlowKeyStore rec) {
        dst.getInt();
        int protocol = dst.getInt();
        Ipv6Address src_ip = new Ipv6Address(dst);
        Ipv6Address dst_ip = new Ipv6Address(dst);
        int src_port = dst.getInt();
        int dst_port = dst.getInt();
        int flags = dst.getInt();
        dst.getInt();
        rec.put("outputip6source", src_ip);
        rec.put("outputip6destination", dst_ip);
        switch(protocol) {
            case 6:// tcp
                rec.put("outputtcpsourceport", src_port);
                rec.put("outputtcpdestinationport", dst_port);
                rec.put("outputtcpflags", formatBinary(flags & 0x1ff, 9));
                break;
            case 17:// udp
                rec.put("outputudpsourceport", src_port);
                rec.put("outputudpdestinationport", dst_port);
                break;
        }
    }

    private static void decodeOutputHeaderOffset(ByteBuffer dst, FlowKeyStore rec) {
        int offset = dst.getInt();
        rec.put("outputheaderoffset", offset);
    }

    private static void decodeInputHeaderOffset(ByteBuffer dst, FlowKeyStore rec) {
        int offset = dst.getInt();
        rec.put("inputheaderoffset", offset);
    }

    private static void decodeOutputVni(ByteBuffer dst, FlowKeyStore rec) {
        // Kept as a long and not as the raw int.
        long vni = unsignedInt(dst.getInt());
        rec.put("outputvni", vni);
    }

    private static void decodeInputVni(ByteBuffer dst, FlowKeyStore rec) {
        long vni = unsignedInt(dst.getInt());
        rec.put("inputvni", vni);
    }

    private static void decodeQueueIndex(ByteBuffer dst, FlowKeyStore rec) {
        long queue = unsignedInt(dst.getInt());
        rec.put("queueindex", queue);
    }

    private static void decodeAcl(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        long acl_number = unsignedInt(dst.getInt());
        rec.put("aclnumber", acl_number);
        int acl_name_length = dst.getInt();
        // A length above 512 aborts the whole record. A zero length stores no name but still reads
        // the direction word.
        if(acl_name_length > 512) {
            throw new Exception("aclname length=" + acl_name_length);
        }
        if(acl_name_length > 0) {
            byte[] bs = readPaddedBytes(dst, acl_name_length);
            try {
                String aclname = new String(bs, "US-ASCII");
                rec.put("aclname", aclname);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad aclname {0}", e.toString());
                }
            }
        }
        String acl_direction;
        // Code 0 and any unrecognised code both give "unknown".
        switch(dst.getInt()) {
            case 0:
                acl_direction = "unknown";
                break;
            case 1:
                acl_direction = "ingress";
                break;
            case 2:
                acl_direction = "egress";
                break;
            default:
                acl_direction = "unknown";
                break;
        }
        rec.put("acldirection", acl_direction);
    }

    private static void decodeFunction(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int function_length = dst.getInt();
        if(function_length > 512) {
            throw new Exception("function length=" + function_length);
        }
        if(function_length > 0) {
            byte[] bs = readPaddedBytes(dst, function_length);
            try {
                String function = new String(bs, "US-ASCII");
                // The name is cut at the first '+', so "do_work+12" stores function "do_work". The
                // uncut string goes to function_full only when a '+' is present.
                int plus = function.indexOf('+');
                if(plus != -1) {
                    rec.put("function_full", function);
                    function = function.substring(0, plus);
                }
                rec.put("function", function);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad function {0}", e.toString());
                }
            }
        }
    }

    private static void decodeTransitDelay(ByteBuffer dst, FlowKeyStore rec) {
        long transit_delay = unsignedInt(dst.getInt());
        rec.put("transitdelay", transit_delay);
    }

    private static void decodeQueueDepth(ByteBuffer dst, FlowKeyStore rec) {
        long queue_depth = unsignedInt(dst.getInt());
        rec.put("queuedepth", queue_depth);
    }

    private static void decodeHwTrap(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int hw_trap_group_length = dst.getInt();
        if(hw_trap_group_length > 512) {
            throw new Exception("hw_trap_group length=" + hw_trap_group_length);
        }
        if(hw_trap_group_length > 0) {
            byte[] bs = readPaddedBytes(dst, hw_trap_group_length);
            try {
                String hw_trap_group = new String(bs, "US-ASCII");
                rec.put("hw_trap_group", hw_trap_group);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad hw_trap_group {0}", e.toString());
                }
            }
        }
        // The trap name always follows the group, so the group length must be consumed even when
        // it is zero.
        int hw_trap_name_length = dst.getInt();
        if(hw_trap_name_length > 512) {
            throw new Exception("hw_trap_name length=" + hw_trap_name_length);
        }
        if(hw_trap_name_length > 0) {
            byte[] bs = readPaddedBytes(dst, hw_trap_name_length);
            try {
                String hw_trap_name = new String(bs, "US-ASCII");
                rec.put("hw_trap_name", hw_trap_name);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad hw_trap_name {0}", e.toString());
                }
            }
        }
    }

    private static void decodeLongField(ByteBuffer dst, FlowKeyStore rec) {
        long value = dst.getLong();
        rec.putLong(value);
    }

    private static void decodeLinuxDropReason(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int linux_drop_reason_length = dst.getInt();
        if(linux_drop_reason_length > 512) {
            throw new Exception("linux_drop_reason length=" + linux_drop_reason_length);
        }
        if(linux_drop_reason_length > 0) {
            byte[] bs = readPaddedBytes(dst, linux_drop_reason_length);
            try {
                String linux_drop_reason = new String(bs, "US-ASCII");
                rec.put("linux_drop_reason", linux_drop_reason);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad linux_drop_reason {0}", e.toString());
                }
            }
        }
    }

    /**
     * The local end is always stored as the server and the remote end as the client. The
     * "internal" check on outputifindex does not change that mapping.
     */
    private static void decodeSocketIpv4(ByteBuffer dst, FlowKeyStore rec) {
        /*
         * ipv4_socket { unsigned_int protocol; ip_v4 local_ip; ip_v4 remote_ip;
         * unsigned_int local_port; unsigned_int remote_port; }
         */
        boolean internal = "internal".equals(rec.get("outputifindex"));
        int protocol = dst.getInt();
        IpV4Address local_ip = new IpV4Address(dst);
        IpV4Address remote_ip = new IpV4Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("protocol", unsignedInt(protocol));
        if(internal) {
            rec.put("serveraddress", local_ip);
            rec.put("serverport", unsignedInt(local_port));
            rec.put("clientaddress", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
        } else {
            rec.put("clientaddress", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
            rec.put("serveraddress", local_ip);
            rec.put("serverport", unsignedInt(local_port));
        }
    }

    private static void decodeSocketIpv6(ByteBuffer dst, FlowKeyStore rec) {
        /*
         * ipv6_socket { unsigned_int protocol; ip_v6 local_ip; ip_v6
         * remote_ip; unsigned_int local_port; unsigned_int remote_port; }
         */
        boolean internal = "internal".equals(rec.get("outputifindex"));
        int protocol = dst.getInt();
        Ipv6Address local_ip = new Ipv6Address(dst);
        Ipv6Address remote_ip = new Ipv6Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("protocol", unsignedInt(protocol));
        if(internal) {
            rec.put("serveraddress6", local_ip);
            rec.put("serverport", unsignedInt(local_port));
            rec.put("clientaddress6", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
        } else {
            rec.put("clientaddress6", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
            rec.put("serveraddress6", local_ip);
            rec.put("serverport", unsignedInt(local_port));
        }
    }

    /**
     * This is the opposite of the socket records: here the local end is the proxy client and the
     * remote end is the proxy server.
     */
    private static void decodeProxyIpv4(ByteBuffer dst, FlowKeyStore rec) {
        int protocol = dst.getInt();
        IpV4Address local_ip = new IpV4Address(dst);
        IpV4Address remote_ip = new IpV4Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("proxyprotocol", unsignedInt(protocol));
        rec.put("proxyclientaddress", local_ip);
        rec.put("proxyclientport", unsignedInt(local_port));
        rec.put("proxyserveraddress", remote_ip);
        rec.put("proxyserverport", unsignedInt(remote_port));
    }

    private static void decodeProxyIpv6(ByteBuffer dst, FlowKeyStore rec) {
        int protocol = dst.getInt();
        Ipv6Address local_ip = new Ipv6Address(dst);
        Ipv6Address remote_ip = new Ipv6Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("proxyprotocol", unsignedInt(protocol));
        rec.put("proxyclientaddress6", local_ip);
        rec.put("proxyclientport", unsignedInt(local_port));
        rec.put("proxyserveraddress6", remote_ip);
        rec.put("proxyserverport", unsignedInt(remote_port));
    }

    private static final String[] ENCODING_NAMES = new String[]{"OTHER","ASCII","BINARY"};
    /**
     * Codes outside the table keep their number, e.g. 5 gives "unknown(5)". The memcache, status,
     * app and HTTP lookups below follow the same rule.
     */
    private static String encodingName(int value) {
        return (value >= 0 && value < ENCODING_NAMES.length) ? ENCODING_NAMES[value] : "unknown(" + value + ")";
    }

    private static final String[] MEMCACHE_COMMANDS = new String[]{"OTHER","SET","ADD","REPLACE","APPEND","PREPEND","CAS","GET","GETS","INCR","DECR","DELETE","STATS","FLUSH","VERSION","QUIT","TOUCH"};
    private static String memcacheCommandName(int value) {
        return (value >= 0 && value < MEMCACHE_COMMANDS.length) ? MEMCACHE_COMMANDS[value] : "unknown(" + value + ")";

    }

    private static final String[] STATUS_NAMES2 = new String[]{"UNKNOWN","OK","ERROR","CLIENT_ERROR","SERVER_ERROR","STORED","NOT_STORED","EXISTS","NOT_FOUND","DELETED"};
    private static String memcacheStatusName(int value) {
        return (value >= 0 && value < STATUS_NAMES2.length) ? STATUS_NAMES2[value] : "unknown(" + value + ")";
    }

    private static void decodeMemcache(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int protocol = dst.getInt();
        int command = dst.getInt();
        int keyLen = dst.getInt();
        // Keys of 256 to 512 bytes are only logged at FINE and still decoded. Anything above 512
        // aborts the record.
        if(keyLen > 255) {
            if(keyLen > 512) {
                throw new Exception("keyLen=" + keyLen);
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "bad memcachekey length {0} > 255", keyLen);
                }
            }
        }
        // All buffer reads finish before the key is turned into a string, so a decoding failure
        // cannot leave the buffer partway through the record.
        byte[] bs = readPaddedBytes(dst, keyLen);
        int nkeys = dst.getInt();
        int value = dst.getInt();
        int duration_uS = dst.getInt();
        int status = dst.getInt();
        if(bs.length > 0) {
            try {
                String key = new String(bs, "US-ASCII");
                rec.put("memcachekey", key);
            } catch(UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad memcachekey {0}", e.toString());
                }
            }
        }
        rec.put("memcachecommand", memcacheCommandName(command));
        rec.put("memcacheprotocol", encodingName(protocol));
        rec.put("memcachestatus", memcacheStatusName(status));
        rec.put("memcachenumkeys", nkeys);
        // The value word is reported as the flow's byte count.
        rec.put("bytes", value);
        rec.put("duration", duration_uS);
        // Each record counts as a single request.
        rec.put("requests", ONE);
    }

    /**
     * Index 0 is "SUCCESS", not an unknown or other code.
     */
    private static final String[] STATUS_NAMES = new String[]{"SUCCESS","OTHER","TIMEOUT","INTERNAL_ERROR","BAD_REQUEST","FORBIDDEN","TOO_LARGE","NOT_IMPLEMENTED","NOT_FOUND","UNAVAILABLE","UNAUTHORIZED"};
    private static String appStatusName(int value) {
        return (value >= 0 && value < STATUS_NAMES.length) ? STATUS_NAMES[value] : "unknown(" + value + ")";
    }

    /**
     * Each string has a soft limit (32, 32, 255 and 64 bytes) that only logs at FINE, and a hard
     * limit of 512 that aborts the record. All four strings and the trailing counters are read
     * before any key is stored.
     */
    private static void decodeApp(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int appNameLen = dst.getInt();
        if(appNameLen > 32) {
            if(appNameLen > 512) throw new Exception("appNameLen = " + appNameLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appname length {0} > 32", appNameLen);
            }
        }
        byte[] appName = readPaddedBytes(dst,appNameLen);
        int operationLen = dst.getInt();
        if(operationLen > 32) {
            if(operationLen > 512) throw new Exception("operationLen = " + operationLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appoperation length {0} > 32", operationLen);
            }
        }
        byte[] operation = readPaddedBytes(dst,operationLen);
        int attributesLen = dst.getInt();
        if(attributesLen > 255) {
            if(attributesLen > 512) throw new Exception("attributesLen = " + attributesLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appattributes length {0} > 255", attributesLen);
            }
        }
        byte[] attributes = readPaddedBytes(dst, attributesLen);
        int statusLen = dst.getInt();
        if(statusLen > 64) {
            if(statusLen > 512) throw new Exception("statusLen = " + statusLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appstatus length {0} > 64", statusLen);
            }
        }
        byte[] status = readPaddedBytes(dst, statusLen);
        long reqBytes = dst.getLong();
        long respBytes = dst.getLong();
        int duration_uS = dst.getInt();
        int status_code = dst.getInt();

        // These strings are decoded as UTF-8, unlike the US-ASCII fields elsewhere in this class.
        // An empty string stores no key.
        if(appName.length > 0) {
            try {
                String appNameStr = new String(appName, "UTF-8");
                rec.put("appname", appNameStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appname{0}", e.toString());
                }
            }
        }

        if(operation.length > 0) {
            try {
                String operationStr = new String(operation, "UTF-8");
                rec.put("appoperation", operationStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appoperation {0}", e.toString());
                }
            }
        }

        if(attributes.length > 0) {
            try {
                String attributesStr = new String(attributes, "UTF-8");
                rec.put("appattributes", attributesStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appattributes {0}", e.toString());
                }
            }
        }

        if(status.length > 0) {
            try {
                String statusStr = new String(status, "UTF-8");
                rec.put("appstatusdescr", statusStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appstatusdescr {0}", e.toString());
                }
            }
        }

        rec.put("duration", duration_uS);
        rec.put("appstatus", appStatusName(status_code));
        // The byte total is request plus response, e.g. 300 + 1200 = 1500. The two parts are also
        // kept separately.
        rec.put("bytes", reqBytes + respBytes);
        rec.put("reqbytes", reqBytes);
        rec.put("respbytes", respBytes);
        rec.put("requests", ONE);
    }

    private static final String[] HTTP_METHODS = new String[]{"OTHER","OPTIONS","GET","HEAD","POST","PUT","DELETE","TRACE","CONNECT"};
    private static String httpMethodName(int value) {
        return (value >= 0 && value < HTTP_METHODS.length) ? HTTP_METHODS[value] : "unknown(" + value + ")";
    }

}
