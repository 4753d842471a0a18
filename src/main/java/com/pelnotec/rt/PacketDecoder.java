/*
 * Walks the protocol headers of one sampled packet held in a ByteBuffer, running one decoder per
 * layer, and writes each field it finds into a FlowKeyStore under a key name plus the per-type
 * occurrence index from countHeader. decodeHeaders dispatches on headerType; each decoder reads
 * its header from the current position, appends a short tag to stack, records its offset relative
 * to startPosition, and sets headerType to the next layer or to UNKNOWN. decodeIpv4 and decodeIpv6
 * set payloadLimit, and later readers stop there instead of at the buffer limit. When the walk
 * ends, optional hex or printable payload text is stored, and the stack tags are joined with dots
 * under the "stack" key. Options such as MPLS payload guessing, SRv6 uSID expansion, ESUN and NTF
 * come from static system properties that are read once when the class loads.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.FcAddress;
import com.pelnotec.rt.Records.GidAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PacketDecoder {

    /**
     * Shared by all instances; decodeHeaders checks FINER and then FINE before it builds any error
     * message.
     */
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.decoder");

    /**
     * Sets what decodeMpls assumes follows the label stack: "ethernet", "pw_ethernet" or "ip".
     * Null or any other value makes it guess from the bytes after the labels.
     */
    static final String defaultMplsProtocol = Main.getSystemProperty("decoder.mpls.protocol");

    /**
     * Enabled only by the value "yes", in any letter case. Printable runs of the payload are then
     * stored under "strings", unless decodePayload is also on, which takes precedence in
     * decodeHeaders.
     */
    static final boolean decodeStrings = "yes".equalsIgnoreCase(Main.getSystemProperty("decode.strings"));

    /**
     * Also enabled by "yes" in any case. The remaining bytes up to payloadLimit are stored as hex
     * under "payload", and the strings output is not produced.
     */
    static final boolean decodePayload = "yes".equalsIgnoreCase(Main.getSystemProperty("decode.payload"));

    /**
     * When on, decodeIpv6 parses destination options headers option by option to find the SciTag
     * option. When off, those headers are skipped whole, like other extension headers.
     */
    static final boolean decodeIp6SciTag = "yes".equalsIgnoreCase(Main.getSystemProperty("decode.ip6scitag"));

    /**
     * When on, decodeTcp builds the "tcpntf" key for SYN segments through ntfKey.
     */
    static final boolean decodeNtf = "yes".equalsIgnoreCase(Main.getSystemProperty("decode.ntf"));

    // SRv6 uSID scheme and locator prefix
    static final UsidScheme srv6Scheme = parseScheme(Main.getSystemProperty("decode.srv6usid.scheme", "f3216"));
    /**
     * parsePrefix yields null when the property is unset or is not a valid IPv6 address. A null
     * here, or a bad scheme, leaves srv6Enabled false.
     */
    static final Ipv6Address srv6Prefix = parsePrefix(Main.getSystemProperty("decode.srv6usid.prefix"));

    // Ethertype decoded as ESUN, defaults to disabled (-1)
    static final int esunEthType = Main.getIntProperty("decode.esun.ethtype", -1, LOG);

    // protocol following the ESUN header
    static final String esunProtocol = Main.getSystemProperty("decoder.esun.protocol");

    // largest 802.3 length field value, larger values are Ethertypes
    static final int maxLlcLength = 1500;

    /**
     * Names every layer the walk can be asked to decode next; headerType always holds one of these
     * values. Values with a case in decodeHeaders run a decoder, while others, such as FDDI or
     * X25, end the walk like UNKNOWN. VLAN, IEEE8022LLC and PW have no decoder of their own; they
     * serve only as headerCounts keys for tags and control words found inside other headers.
     */
    public static enum HeaderType {
        UNKNOWN,
        ETHERNET,
        TOKENBUS,
        TOKENRING,
        FDDI,
        FRAMERELAY,
        X25,
        PPP,
        SMDS,
        AAL5,
        AAL5_IP,
        MPLS,
        PW,
        ACH,
        POS,
        IEEE80211MAC,
        IEEE80211_AMPDU,
        IEEE80211_AMSU_SUBFRAME,
        IEEE8022LLC,
        LLDP,
        IEEESLOW,
        VLAN,
        TRILL,
        PBB,
        PPOE,
        AOE,
        FCOE,
        FCIP,
        FCP,
        AVTP,
        IEC61883,
        VNTAG,
        ESUN,
        IBLR,
        IBGR,
        IBBT,
        IBMAD,
        UET,
        ARP,
        IPv4,
        IPv6,
        ICMP,
        ICMP6,
        GRE,
        NSH,
        ESP,
        TCP,
        UDP,
        DHCP,
        DNS,
        QUIC,
        RTP,
        RTCP,
        SNMP,
        NTP,
        CHARGEN,
        SSDP,
        VXLAN,
        VXLANGPE,
        GTP,
        GENEVE,
        CAPWAP,
        SIP,
        HTTP,
        HTTPS
    }

    // log decoder settings
    public static void logSettings() {
        if(defaultMplsProtocol != null) LOG.log(Level.INFO, "Decoder default MPLS protcol {0}", defaultMplsProtocol);
        if(decodeStrings) LOG.log(Level.INFO, "Decoder payload strings enabled");
        if(decodePayload) LOG.log(Level.INFO, "Decoder payload hexdump enabled");
        if(decodeIp6SciTag) LOG.log(Level.INFO, "Decoder IPv6 SciTag enabled");
        if(decodeNtf) LOG.log(Level.INFO, "Decoder NTF enabled");
        // srv6Enabled is true only when both the uSID scheme and the locator prefix parsed
        // successfully.
        if(srv6Enabled) LOG.log(Level.INFO, "Decoder SRv6 uSID enabled");
        // The -1 default counts as disabled and is not logged.
        if(esunEthType > 0) LOG.log(Level.INFO, "Decoder ESUN ethtype {0,number,#0}", esunEthType);
        if(esunProtocol != null) LOG.log(Level.INFO, "Decoder ESUN protocol {0}", esunProtocol);
    }

    /**
     * These widening helpers delegate to SflowCounterDecoder. Decoders use them to turn signed
     * Java byte, short and int reads into the unsigned wire values before comparing them with
     * constants such as 0x8100.
     */
    private static int unsignedByte(byte b) {
        return SflowCounterDecoder.unsignedByte(b);
    }

    private static int unsignedShort(short s) {
        return SflowCounterDecoder.unsignedShort(s);
    }

    private static long unsignedInt(int i) {
        return SflowCounterDecoder.unsignedInt(i);
    }

    /**
     * Delegates to SflowCounterDecoder.formatBinary with the width in bits that each caller
     * passes, such as 8 for TOS, 3 for IPv4 flags or 9 for TCP flags.
     */
    private static String bitString(int value, int bits) {
        return SflowCounterDecoder.formatBinary(value, bits);
    }
    
    /**
     * Shared cursor for every decoder. Each decoder reads from the current position, so the walk
     * depends on each one leaving the position at the start of the next header.
     */
    final ByteBuffer buffer;
    /**
     * Receives all decoded values. Header fields go through set with a per-type index; keys
     * without an index, such as "stack", "payload", "strings" and "requests", go through put.
     */
    final FlowKeyStore sink;
    /**
     * The next decoder to run. Each decoder overwrites it, and UNKNOWN stops the loop in
     * decodeHeaders.
     */
    HeaderType headerType;
    /**
     * Short tags in wire order, one per decoded layer and one per VLAN tag, LLC header or
     * pseudowire control word. They are joined with dots into the "stack" key when decodeHeaders
     * finishes.
     */
    final ArrayList<String> stack;
    /**
     * The highest index handed out so far for each header type, kept by countHeader. ntfKey and
     * decodeQuic read it to find the keys of the enclosing IP or UDP header.
     */
    final Map<HeaderType,Integer> headerCounts;
 
    // decodes the headers in buffer starting at its current position
    PacketDecoder(ByteBuffer buffer, FlowKeyStore sink, HeaderType firstHeader) {
        this.buffer = buffer;
        this.sink = sink;
        this.headerType = firstHeader;
        stack = new ArrayList<String>();
        headerCounts = new HashMap<HeaderType,Integer>();
        // Keys named <tag>_offset are relative to this position, so when decoding starts
        // mid-buffer the first header still reports offset 0.
        startPosition = buffer.position();
        // -1 means no IP length is known yet; readPrintable and hexPayload then read up to the
        // buffer limit.
        payloadLimit = -1;
    }

    /**
     * Returns the zero-based occurrence number for this header type and records it. The first
     * Ethernet header gets 0, and an inner Ethernet header inside VXLAN gets 1. The index is taken
     * before the decoder runs because all of that decoder's keys use it.
     */
    private int countHeader(HeaderType hdr) {
        return headerCounts.compute(hdr, (key, val) -> val == null ? 0 : val + 1);
    }

	/**
	 * Collects bytes 33 to 126 as characters and turns each run of other bytes between printable
	 * runs into a single space. It reads up to payloadLimit when that is set, otherwise up to the
	 * buffer limit. The bytes G E T CR LF / a give "GET /a"; leading and trailing non-printable
	 * bytes add nothing. The bytes read are consumed, so later strings or payload output sees only
	 * what is left.
	 */
	private String readPrintable() {
        StringBuilder sb = new StringBuilder();
        boolean inToken = false;
        boolean newToken = false;
		// The read stops at whichever comes first, the IP packet end or the buffer limit, so
		// link-layer padding after the IP packet is not included.
		int limit = buffer.limit();
		if(payloadLimit != -1) {
			if(payloadLimit < limit) limit = payloadLimit;
		}
        while(buffer.position() < limit) {
			// Bytes 0x80 and above are negative as Java bytes and so fail the printable test
			// below.
			byte b = buffer.get();
			// only look for printable ascii (numerical encoding 33-126),
			// anything else and we start a new token
			if(b > 32 && b <= 126) {
				if(newToken) {
					// start new token
					sb.append(' ');
					newToken = false;
				}
				sb.append((char)b);
				inToken = true;
			} else { // not printable (or control)
				if(inToken) {
					inToken = false;
					newToken = true;
				}
			}
        }
        return sb.toString();        
    }

    /**
     * Encodes every remaining byte up to payloadLimit (or up to the buffer limit when it is -1) as
     * two digits from MacAddress.HEX_DIGITS, high nibble first, so 0x3C becomes 3 then C. An
     * exhausted buffer yields an empty string, and decodeHeaders does not store that.
     */
    private String hexPayload() {
        StringBuilder sb = new StringBuilder();
		int limit = buffer.limit();
		if(payloadLimit != -1) {
			if(payloadLimit < limit) limit = payloadLimit;
		}
        while(buffer.position() < limit) {
        	byte b = buffer.get();
            sb.append(MacAddress.HEX_DIGITS[(b & 0xF0) >> 4]);
            sb.append(MacAddress.HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
    
	/**
	 * Buffer position when the decoder was constructed; the base for all offset keys.
	 */
	int startPosition;
	/**
	 * End of the current IP packet as a buffer position. decodeIpv4 sets it to offset + total
	 * length, and decodeIpv6 to offset + 40 + payload length. decodeTcp, decodeRtcp and the
	 * payload readers use it, and an inner IP header overwrites the outer one's value.
	 */
	int payloadLimit;

    /**
     * Drives the walk: dispatches on headerType repeatedly, then stores the optional payload
     * output. The stack tags are always stored, even when a decoder throws. A
     * BufferUnderflowException from reading past the limit is treated as the normal end of a
     * truncated sample and skips the payload output; any other exception is only logged, at FINER
     * or FINE.
     */
    void decodeHeaders() {
    	try {
            int prevPosition;
	        do {
	            // Remembered so the loop condition can tell whether this pass consumed any bytes.
	            prevPosition = buffer.position();
	            switch(headerType) {
	                case ETHERNET:
	                    // countHeader runs before the decoder, so the index passed in is already
	                    // reserved for this header.
	                    decodeEthernet(countHeader(HeaderType.ETHERNET));
	                    break;
	                case IEEE80211MAC:
	                    decodeWifi(countHeader(HeaderType.ETHERNET));
	                    break;
	                case PPP:
	                    decodePpp(countHeader(HeaderType.PPP));
	                    break;
	                case LLDP:
	                    decodeLldp(countHeader(HeaderType.LLDP));
	                    break;
	                case IEEESLOW:
	                    decodeSlow(countHeader(HeaderType.IEEESLOW));
	                    break;
	                case TRILL:
	                    decodeTrill(countHeader(HeaderType.TRILL));
	                    break;
	                case PBB:
	                    decodePbb(countHeader(HeaderType.PBB));
	                    break;
	                case MPLS:
	                    decodeMpls(countHeader(HeaderType.MPLS));
	                    break;
	                case PPOE:
	                    decodePppoe(countHeader(HeaderType.PPOE));
	                    break;
	                case AOE:
	                    decodeAoe(countHeader(HeaderType.AOE));
	                    break;
	    			case FCOE:
	    				decodeFcoe(countHeader(HeaderType.FCOE));
	                    break;
	    			case FCIP:
	                    decodeFcip(countHeader(HeaderType.FCIP));
	                    break;
					case FCP:
	                    decodeScsi(countHeader(HeaderType.FCP));
	                    break;
				case AVTP:
	                    decodeAvtp(countHeader(HeaderType.AVTP));
	                    break;
	    			case IEC61883:
	    				decodeIec61883(countHeader(HeaderType.IEC61883));
	                    break;
	                case ARP:
	                    decodeArp(countHeader(HeaderType.ARP));
	                    break;
	                case VNTAG:
	                    decodeVntag(countHeader(HeaderType.VNTAG));
	                    break;
	                case ESUN:
	                    decodeEsun(countHeader(HeaderType.ESUN));
	                    break;
	                case IBLR:
	                    decodeIblr(countHeader(HeaderType.IBLR));
	                    break;
	                case IBGR:
	                    decodeIbgr(countHeader(HeaderType.IBGR));
	                    break;
	                case IBBT:
	                    decodeIbbt(countHeader(HeaderType.IBBT));
	                    break;
	                case IBMAD:
						decodeMad(countHeader(HeaderType.IBMAD));
						break;
	                case UET:
	                    decodeUet(countHeader(HeaderType.UET));
	                    break;
	                case IPv4:
	                    decodeIpv4(countHeader(HeaderType.IPv4));
	                    break;
	                case IPv6:
	                    decodeIpv6(countHeader(HeaderType.IPv6));
	                    break;
	                case ICMP:
	                    decodeIcmp(countHeader(HeaderType.ICMP));
	                    break;
	                case ICMP6:
	                    decodeIcmp6(countHeader(HeaderType.ICMP6));
	                    break;
					case NSH:
	                    decodeNsh(countHeader(HeaderType.NSH));
	                    break;
	                case GRE:
	                    decodeGre(countHeader(HeaderType.GRE));
	                    break;
	                case ESP:
	                    decodeEsp(countHeader(HeaderType.ESP));
	                    break;
	                case TCP:
	                    decodeTcp(countHeader(HeaderType.TCP));
	                    break;
	                case UDP:
	                    decodeUdp(countHeader(HeaderType.UDP));
	                    break;
	                case DHCP:
	                	decodeDhcp(countHeader(HeaderType.DHCP));
	                	break;
	                case QUIC:
	                	decodeQuic(countHeader(HeaderType.QUIC));
	                	break;
	                case DNS:
	                	decodeDns(countHeader(HeaderType.DNS));
	                	break;
	                case VXLAN:
	                    decodeVxlan(countHeader(HeaderType.VXLAN));
	                    break;
	                case VXLANGPE:
	                    decodeVxlanGpe(countHeader(HeaderType.VXLANGPE));
	                    break;
	                case GTP:
	                    decodeGtp(countHeader(HeaderType.GTP));
	                    break;
	                case GENEVE:
	                    decodeGeneve(countHeader(HeaderType.GENEVE));
	                    break;
	                case CAPWAP:
	                    decodeCapwap(countHeader(HeaderType.CAPWAP));
	                    break;
	                case SNMP:
	                	decodeSnmp(countHeader(HeaderType.SNMP));
	                	break;
	                case NTP:
	                	decodeNtp(countHeader(HeaderType.NTP));
	                	break;
	                case RTP:
	                	decodeRtp(countHeader(HeaderType.RTP));
	                	break;
	                case RTCP:
	                	decodeRtcp(countHeader(HeaderType.RTCP));
	                	break;
	                case CHARGEN:
	                	decodeChargen(countHeader(HeaderType.CHARGEN));
	                	break;
	                case SSDP:
	                	decodeSsdp(countHeader(HeaderType.SSDP));
	                	break;
	                case HTTP:
	                	decodeHttp(countHeader(HeaderType.HTTP));
	                	break;
	                case HTTPS:
	                	decodeTls(countHeader(HeaderType.HTTPS));
	                	break;
	                case SIP:
	                	decodeSip(countHeader(HeaderType.SIP));
	                	break;
	                default:
	                    // Covers UNKNOWN and every type without a decoder, so the do-while ends
	                    // after this pass.
	                    headerType = HeaderType.UNKNOWN;
	                    break;
	            }
	        } while(headerType != HeaderType.UNKNOWN && buffer.position() > prevPosition);
            // Reached only when the walk ended without an exception. The payload readers start
            // wherever the last decoder left the position.
            if(decodePayload) {
                String hex = hexPayload();
                if(hex.length() > 0) sink.put("payload", hex);
            } else if(decodeStrings) {
                String str = readPrintable();
                if(str.length() > 0) sink.put("strings", str);
            }
        } catch (BufferUnderflowException ex) {
            // underflow signals end of the frame - do nothing
		} catch (Exception ex) {
            // don't cause problems (throw exceptions) from packet parsing code - simply note that error has occurred
            if(LOG.isLoggable(Level.FINER)) {
                // At FINER the message is logged, or, when there is none, the first stack frame
                // from a com.pelnotec.rt class, which points at the decoder that failed. At FINE only
                // the exception text is logged.
                String msg = ex.getMessage();
                if(msg != null) {
                    LOG.log(Level.FINER, "decode header error, {0}", msg);
                } else {
                    StackTraceElement[] stk = ex.getStackTrace();
                    for(StackTraceElement ste : stk) {
						String className = ste.getClassName();
                        if(className.startsWith("com.pelnotec.rt.")) {
                            LOG.log(Level.FINER, "decode header error, {0}", ste.toString());
                            break;
                        }
                    }
                }
            } else if(LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "decode header error: {0}", ex.toString());
			}
		} finally {
            // Runs on success and on every exception, so a partly decoded packet still reports the
            // layers seen so far, for example eth.q.ip.tcp for a VLAN-tagged TCP frame.
            int maxDepth = stack.size();
            if(maxDepth > 0) {
                StringBuilder sb = new StringBuilder();
                for(int i=0;i < maxDepth;i++) {
                    if(i > 0) sb.append('.');
                    sb.append(stack.get(i));
                }
                sink.put("stack", sb.toString());
            }
        }
    }
    
    /**
     * Reads the type/length field after a MAC header and resolves it to the next headerType,
     * consuming any 802.1Q-style tags and an LLC/SNAP header along the way. It is shared by
     * Ethernet, 802.11 data frames and VNTAG, which pass their own index so that
     * "ethernetprotocol" lands on that header. Values up to maxLlcLength are 802.3 lengths; larger
     * values are Ethertypes.
     */
    private void decodeEthertype(int idx) {
        int frameOffset = buffer.position();
        int ethertype = unsignedShort(buffer.getShort());
    
        while(ethertype == 0x8100 || // VLAN
        		ethertype == 0x88a8 || // Nested VLAN
        		ethertype == 0x9100 || // Nested VLANs
        		ethertype == 0x9200 || // Nested VLANs
        		ethertype == 0x9300 ) { // Nested VLANs
            // Each tag adds a "q" stack entry and gets its own VLAN index. For vlanInfo 0xA00A the
            // priority is 5 (the top 3 bits) and the VLAN is 10 (the low 12 bits); bit 12 is not
            // recorded.
            int vlanInfo = unsignedShort(buffer.getShort());
            int vlan = vlanInfo & 0x0FFF;
            int priority = (vlanInfo >>> 13) & 0x07;
            int vidx = countHeader(HeaderType.VLAN);
            stack.add("q");
            sink.set("vlan", vlan, vidx);
            sink.set("priority", priority, vidx);
            // The next type field may be another tag, so the loop handles stacked tags such as
            // 0x88a8 followed by 0x8100.
            ethertype = unsignedShort(buffer.getShort());
        }
          
        // A value of 1500 or less is a payload length, not a protocol, so an LLC header follows;
        // the length is stored as llcbytes.
        if(ethertype <= maxLlcLength) {
            // IEEE802.2 LLC
            int dsap_ssap = unsignedShort(buffer.getShort());
            int ctl = unsignedByte(buffer.get());
            // LLC keys use their own index from countHeader, not the Ethernet idx passed in.
            int llcidx = countHeader(HeaderType.IEEE8022LLC);
            stack.add("llc");
            sink.set("llcbytes", ethertype, llcidx);
            sink.set("llcssap", dsap_ssap & 0x00FF, llcidx);
            // The high byte of the 16-bit read is the DSAP and the low byte is the SSAP; 0x0606
            // gives 6 for both.
            sink.set("llcdsap", (dsap_ssap >>> 8) & 0x00FF, llcidx);
            sink.set("llcctl", ctl, llcidx);
           
            // DSAP/SSAP 0x0606 carries IP directly. The version nibble of the next byte is peeked,
            // without moving the position, to choose IPv4 or IPv6.
            if(dsap_ssap == 0x0606) {
                // IP over IEEE 802
            	int nibble = (buffer.get(buffer.position()) >>> 4) & 0x0F;
            	switch(nibble) {
            		case 4: headerType = HeaderType.IPv4; break;
            		case 6: headerType = HeaderType.IPv6; break;
            		default:
            			headerType = HeaderType.UNKNOWN;
            	}
                return;
            } else if(dsap_ssap == 0x9898) {
                // ARP over IEEE802
                headerType = HeaderType.ARP;
                return;
            } else if(dsap_ssap == 0xAAAA) {
            	// SNAP: a 3-byte OUI and a 2-byte protocol follow. Both are recorded before
            	// deciding whether the walk continues.
            	StringBuilder builder = new StringBuilder(6);
            	byte[] snapOui = new byte[3];
            	buffer.get(snapOui);
            	for(int i = 0; i < 3; i++) {
                    builder.append(MacAddress.HEX_DIGITS[(snapOui[i] & 0xF0) >> 4]);
                    builder.append(MacAddress.HEX_DIGITS[snapOui[i] & 0x0F]);
            	}
            	sink.set("llcsnapoui", builder.toString(), llcidx);
                int snapProtocol = unsignedShort(buffer.getShort());
                sink.set("llcsnapprotocol", snapProtocol, llcidx);
            	// Only control byte 0x03 together with an all-zero OUI makes the SNAP protocol an
            	// Ethertype, which then goes through the same switch as a plain Ethernet type. Any
            	// other OUI or control value ends the walk.
            	if(ctl == 0x03
                 && snapOui[0] == 0
                 && snapOui[1] == 0
                 && snapOui[2] == 0) {  
                    ethertype = snapProtocol;
                } else {
                    headerType = HeaderType.UNKNOWN;
                    return;           	
                }
            } else { 
                // unknown protocol
                headerType = HeaderType.UNKNOWN;
                return;
            }
        }

    	// decode Ethertype
        sink.set("ethernetprotocol", ethertype, idx);
    
        // Ethertypes without a case end the walk. The exception is the value configured as
        // esunEthType, whose default of -1 can never equal an unsigned 16-bit value.
        switch(ethertype) {
            case 0x0800: headerType = HeaderType.IPv4; break;
            case 0x0806: headerType = HeaderType.ARP; break;
            case 0x22f0: headerType = HeaderType.AVTP; break;
            case 0x22f3: headerType = HeaderType.TRILL; break;
            case 0x86dd: headerType = HeaderType.IPv6; break;
			case 0x8809: headerType = HeaderType.IEEESLOW; break;
            case 0x8847: headerType = HeaderType.MPLS; break;
            case 0x8863: case 0x8864: headerType = HeaderType.PPOE; break;
            case 0x88a2: headerType = HeaderType.AOE; break;
            case 0x88cc: headerType = HeaderType.LLDP; break;
            case 0x88e7: headerType = HeaderType.PBB; break;
            case 0x8906: headerType = HeaderType.FCOE; break;
            case 0x894F: headerType = HeaderType.NSH; break;
            case 0x8915: headerType = HeaderType.IBGR; break;
		    case 0x8926: headerType = HeaderType.VNTAG; break;
		    default:
                headerType = (esunEthType == ethertype) ? HeaderType.ESUN : HeaderType.UNKNOWN;
                break;
        }
    }

    /**
     * Reads the destination and then the source MacAddress and records the broadcast, multicast
     * and unicast flags taken from the destination. It then passes the type field to
     * decodeEthertype, which sets the next headerType.
     */
    private void decodeEthernet(int idx) throws Exception {
        int frameOffset = buffer.position();
        MacAddress macDst = new MacAddress(buffer);
        MacAddress macSrc = new MacAddress(buffer);
        stack.add("eth");
        sink.set("eth_offset", frameOffset - startPosition, idx);
        sink.set("macdestination", macDst, idx);
        sink.set("macsource", macSrc, idx);
        sink.set("isbroadcast", macDst.isBroadcast(), idx);
        sink.set("ismulticast", macDst.isMulticast(), idx);
        sink.set("isunicast", macDst.isUnicast(), idx);
        decodeEthertype(idx);
    }

	/**
	 * Parses an 802.11 MAC header: frame control, flags, a 16-bit field, three addresses and
	 * sequence control, plus a fourth address when toDS and fromDS are both set. The toDS/fromDS
	 * bits decide which address is the source, the destination and the BSSID. Only unprotected
	 * data frames continue into decodeEthertype.
	 */
	private void decodeWifi(int idx) {
        int frameOffset = buffer.position();
        int fc0 = buffer.get();
        int protocol = fc0 & 0x03;
        // For frame control byte 0x88, protocol is 0, type is 2 (data) and subtype is 8.
        int type = (fc0 >>> 2) & 0x03;
        int subtype = (fc0 >>> 4) & 0x0F;
        int flags = buffer.get();
        int volid = buffer.getShort();
        MacAddress mac1 = new MacAddress(buffer);
        MacAddress mac2 = new MacAddress(buffer);
        MacAddress mac3 = new MacAddress(buffer);
        int seqNo = buffer.getShort();
        boolean toDS = (flags & 0x01) != 0;
        boolean fromDS = (flags & 0x02) != 0;
        boolean protectedFrame = (flags & 0x40) != 0;
        MacAddress bssid = null;
        MacAddress destinationMac;
        MacAddress sourceMac;
        // With toDS only, the destination is address 3, the source is address 2 and the BSSID is
        // address 1. The four-address case reads an extra address and records no BSSID.
        if(toDS) {
            destinationMac = mac3;
            if(fromDS) {
                // > Intra-Distribution System Wireless
                sourceMac = new MacAddress(buffer);
            } else {
                // > To Distribution System Wireless
                sourceMac = mac2;
                bssid = mac1;
            }
        } else { // toDS == false
            destinationMac = mac1;
            if(fromDS) { 
                // > From Distribution System Wireless
                sourceMac = mac3;
                bssid = mac2;
            } else { 
                // > No Ds (to or from)
                // Non-Infrastructure Wireless
                sourceMac = mac2;
                bssid = mac3;
            }
        }
        stack.add("wifi");
        sink.set("wifi_offset", frameOffset - startPosition, idx);
        sink.set("wifitype", type, idx);
        sink.set("wifisubtype", subtype, idx);
        // flags is a signed byte widened to int, so it is masked to 8 bits before formatting.
        sink.set("wififlags", bitString(flags & 0xFF, 8), idx);
        if(bssid != null) sink.set("bssid", bssid, idx);
        sink.set("macreciever", mac1, idx);
        sink.set("mactransmitter", mac2, idx);
        sink.set("macsource", sourceMac, idx);
        sink.set("macdestination", destinationMac, idx);
        sink.set("isbroadcast", destinationMac.isBroadcast(), idx);
        sink.set("ismulticast", destinationMac.isMulticast(), idx);
        sink.set("isunicast", destinationMac.isUnicast(), idx);
        // type:2 indicates data payload
        // protectedFrame:true indicates encrypted payload (don't try to decode)
        if(type == 2 && protectedFrame == false) {
            // Only unprotected data frames (type 2) go on; management, control and encrypted
            // frames end the walk here. An LLC/SNAP header (AA AA 03 and a 3-byte OUI) is
            // skipped so the Ethertype that follows it is read.
            if(unsignedShort(buffer.getShort(buffer.position())) == 0xAAAA) buffer.position(buffer.position() + 6);
            decodeEthertype(idx);
        } else {
            // don't decode anything else
            headerType = HeaderType.UNKNOWN;
        }
	}
    
	/**
	 * Records only the subtype byte of a slow-protocols frame, then ends the walk.
	 */
	private void decodeSlow(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        int subtype = unsignedByte(buffer.get());
        stack.add("slow");
        sink.set("slow_offset", offset - startPosition, idx);
        sink.set("slowsubtype", subtype, idx);
	}

	/**
	 * Reads a 1- or 2-byte protocol field. A first byte with its low bit clear means a second byte
	 * follows, and the combined value must then end in an odd byte. For 0x00 0x21 the first byte
	 * is even, so protocol becomes 0x0021 and IPv4 follows; a compressed single byte 0x21 gives
	 * the same result. Other protocols end the walk after pppprotocol is recorded.
	 */
	private void decodePpp(int idx) {
        int offset = buffer.position();
        int protocol = unsignedByte(buffer.get());
        if((protocol & 0x01) == 0) protocol = (protocol << 8) + unsignedByte(buffer.get());
		if((protocol & 0x01) == 0) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
        stack.add("ppp");
        sink.set("ppp_offset", offset - startPosition, idx);
        sink.set("pppprotocol", protocol, idx);
        switch(protocol) {
            case 0x21: headerType = HeaderType.IPv4; break;
            case 0x57: headerType = HeaderType.IPv6; break;
            default:	headerType = HeaderType.UNKNOWN; break;
        }
    }
    
    /**
     * Names PPPoE code byte values. Unknown codes fall back to their decimal text, so the stored
     * value is never null.
     */
    private static String pppoeCodeName(int id) {
		String name;
    	switch(id) {
    		case 0x00: name = "PPP"; break;
    		case 0x09: name = "PADI"; break;
    		case 0x07: name = "PADO"; break;
    		case 0x19: name = "PADR"; break;
    		case 0x65: name = "PADS"; break;
    		case 0xa7: name = "PADT"; break;
    		case 0x0a: name = "PADG"; break;
    		case 0x0b: name = "PADC"; break;
    		case 0x0c: name = "PADQ"; break;
    		case 0xd3: name = "PADM"; break;
    		case 0xd4: name = "PADN"; break;
    		default: name = Integer.toString(id);
    	}
		return name;
    }
    
    /**
     * Reads the 6-byte PPPoE header. Only version/type byte 0x11 is accepted, and only a
     * session-stage packet (code 0 with a non-zero session id) continues into decodePpp. Discovery
     * packets are recorded by code name and end the walk.
     */
    private void decodePppoe(int idx) {
        int offset = buffer.position();
        int version = unsignedByte(buffer.get());
        int id = unsignedByte(buffer.get());
        int session = unsignedShort(buffer.getShort());
        int bytes = unsignedShort(buffer.getShort());
        if(version != 0x11) {
            headerType = HeaderType.UNKNOWN;
            return;        	
        }
        stack.add("pppoe");
        sink.set("pppoe_offset", offset - startPosition, idx);
        sink.set("pppoecode", pppoeCodeName(id), idx);
        sink.set("pppoebytes", bytes, idx);
        headerType = HeaderType.UNKNOWN;
        if(id == 0 && session != 0) headerType = HeaderType.PPP;
    }

    /**
     * Reads the 6-byte TRILL header and any option words, then continues with the inner Ethernet
     * frame. frameLabels is a sign-extended short, so each field is masked after shifting. For
     * 0x0145 the version and reserved bits are 0, the option count is 5 and the hop count is 5.
     */
    private void decodeTrill(int idx) {
        int offset = buffer.position();
        int frameLabels = buffer.getShort();
        int trillV = (frameLabels >>> 14) & 0x03;
        int trillR = (frameLabels >>> 12) & 0x03;
        if(trillV != 0 || trillR != 0) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        stack.add("trill");
        sink.set("trill_offset", offset - startPosition, idx);
        int trillOptions = (frameLabels >>> 6) & 0x1F;
        sink.set("trilloptions", trillOptions, idx);
        int trillHops = (frameLabels) & 0x3F;
        sink.set("trillhops", trillHops, idx);
        int trillOutBridge = unsignedShort(buffer.getShort());
        sink.set("trillbridgeout", trillOutBridge, idx);
        int trillInBridge = unsignedShort(buffer.getShort());
        sink.set("trillbridgein", trillInBridge, idx);
        // trillOptions counts 4-byte words, so a count of 5 skips 20 bytes before the inner
        // Ethernet header.
        for(int i = 0; i < trillOptions; i++) {
            buffer.getInt(); // skip options
        }
        headerType = HeaderType.ETHERNET;
    }

    /**
     * Reads the 4-byte backbone service tag: the top byte as flags and the low 24 bits as the
     * service instance id. For example, 0x00000064 gives flags 00000000 and id 100. The customer
     * Ethernet frame that follows is decoded next.
     */
    private void decodePbb(int idx) {
        int offset = buffer.position();
        int field = buffer.getInt();
        int flags = (field >>> 24) & 0xFF;
        int isid = (field & 0x00FFFFFF);
        stack.add("pbb");
        sink.set("pbb_offset", offset - startPosition, idx);
        sink.set("pbbflags", bitString(flags, 8), idx);
        sink.set("pbbisid", isid, idx);
        headerType = HeaderType.ETHERNET;
    }

    /**
     * Guesses whether an Ethernet frame starts at the current position. It peeks, without moving,
     * at the 2 bytes 12 bytes ahead, where the type field would sit after two 6-byte MAC
     * addresses, and returns true for IPv4, IPv6, ARP or a VLAN tag type.
     */
    private boolean ethertypeFollows() {
    	int position = buffer.position();
    	int etherType = unsignedShort(buffer.getShort(position + 12));
        return etherType == 0x0800
        		|| etherType == 0x86dd
        		|| etherType == 0x0806
        		|| etherType == 0x8100
        		|| etherType == 0x88a8 // provider tag
        		|| etherType == 0x9100
        		|| etherType == 0x9200
        		|| etherType == 0x9300;
    }

    /**
     * Reads 4-byte label stack entries until one has the bottom-of-stack bit 0x100 and records the
     * labels joined by '-'. The payload type is then chosen from defaultMplsProtocol or, when that
     * is unset, from the bytes that follow. The entry 0x00064140 gives label 100 with
     * bottom-of-stack set, and a stack of labels 16 and 100 is stored as "16-100".
     */
    private void decodeMpls(int idx) {
        int offset = buffer.position();
        boolean bos = false;
        ArrayList<Integer> labels = new ArrayList<Integer>();
        while(!bos) {
            int field = buffer.getInt();
            int label = (field >>> 12) & 0x000fffff;
            labels.add(label);
            int exp = (field >>> 9) & 0x07;
            bos = (field & 0x0100) == 0x0100;
            int ttl = field & 0x00ff;
        }
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<labels.size();i++) {
            if(i > 0) sb.append('-');
            sb.append(Integer.toString(labels.get(i)));
        }
        stack.add("mpls");
        sink.set("mpls_offset", offset - startPosition, idx);
        sink.set("mplslabels", sb.toString(), idx);

        if("ethernet".equals(defaultMplsProtocol)) {
           headerType = HeaderType.ETHERNET; 
        } else if("pw_ethernet".equals(defaultMplsProtocol)) {
            int pos = buffer.position();
            // A first nibble of 0 marks a pseudowire control word: its first 2 bytes are skipped
            // and the next 2 give the sequence number, stored under a separate PW index.
            if(((buffer.get(pos) >>> 4) & 0x0F) == 0) {
                stack.add("pw");
                int pidx = countHeader(HeaderType.PW);
                buffer.getShort(); // if ethernet then fixed value
                int seqNo = unsignedShort(buffer.getShort());
                sink.set("pwseqno", seqNo, pidx);
            }
            headerType = HeaderType.ETHERNET; 
        } else if("ip".equals(defaultMplsProtocol)) {
        	// The version nibble is peeked without being consumed. 4 and 6 select IP; 0 means a
        	// control word comes before the IP packet, and the nibble after it is checked the same
        	// way.
        	switch((buffer.get(buffer.position()) >>> 4) & 0x0F) { // look forward to IP header version field
	            case 4: 
	                headerType = HeaderType.IPv4; 
	                break;
	            case 6: 
	                headerType = HeaderType.IPv6; 
	                break;
	            case 0: {
	                stack.add("pw");
	                int pidx = countHeader(HeaderType.PW);
	                buffer.getShort(); // skip
	                int seqNo = unsignedShort(buffer.getShort());
	                sink.set("pwseqno", seqNo, pidx);
		        	switch((buffer.get(buffer.position()) >>> 4) & 0x0F) { // look forward to IP header version field
			            case 4: 
			                headerType = HeaderType.IPv4; 
			                break;
			            case 6: 
			                headerType = HeaderType.IPv6; 
			                break;
                        default: headerType = HeaderType.UNKNOWN;
		        	}
	                break;
	            }
            	default: headerType = HeaderType.UNKNOWN;
        	}
        } else if(ethertypeFollows()) {
            headerType = HeaderType.ETHERNET;
        } else {
        	switch((buffer.get(buffer.position()) >>> 4) & 0x0F) { // look forward to IP header version field
	            case 4: 
	                headerType = HeaderType.IPv4; 
	                break;
	            case 6: 
	                headerType = HeaderType.IPv6; 
	                break;
	            case 0: {
	                stack.add("pw");
	                int pidx = countHeader(HeaderType.PW);
	                buffer.getShort(); // skip
	                int seqNo = unsignedShort(buffer.getShort());
	                sink.set("pwseqno", seqNo, pidx);
	                // After a control word, the same Ethernet-then-IP guess is repeated on the
	                // bytes beyond it.
	                if(ethertypeFollows()) {
	                    headerType = HeaderType.ETHERNET;
	                } else {
		        	switch((buffer.get(buffer.position()) >>> 4) & 0x0F) { // look forward to IP header version field
			            case 4: 
			                headerType = HeaderType.IPv4; 
			                break;
			            case 6: 
			                headerType = HeaderType.IPv6; 
			                break;
			            default: 
			                headerType = HeaderType.UNKNOWN;
		        	}
	                }
	                break;
	            }
            	default: headerType = HeaderType.UNKNOWN;
        	}
        }
    }
   
    /**
     * Walks the LLDP TLVs up to the buffer limit, recording chassis id, port id, TTL,
     * descriptions, system name and capabilities; the walk ends after LLDP. Each TLV header packs
     * a 7-bit type and a 9-bit length, so 0x0207 is type 1 with 7 value bytes. After each TLV the
     * position is reset to the value start plus the length, so subtypes that read less, or are not
     * handled, still land on the next TLV.
     */
    private void decodeLldp(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        stack.add("lldp");
        sink.set("lldp_offset", offset - startPosition, idx);
        while(buffer.position() < buffer.limit()) {
            int type_field = buffer.getShort();
            if(type_field == 0) break; // end of TLV list
            int tlv_type = (type_field >>> 9) & 0x7F;
            int tlv_len = type_field & 0x01FF;
            int valOffset = buffer.position();
            switch(tlv_type) {
                case 1: {
                    // chassis id
                    int id_subtype = buffer.get();
                    switch(id_subtype) {
                        case 1: {
                            // chassis comp alias
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpchassisphysalias", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 2: { 
                            // chassis if alias
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpchassisifalias", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 3: {
                            // chassis comp portid
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpchassisport", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 4: {
                            // chassis mac
                            MacAddress mac = new MacAddress(buffer);
                            sink.set("lldpchassismac", mac, idx);
                            break;
                        }
                        case 6: {
                             if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpchassisifname", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 7: {
                            // chassis local
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpchassislocal", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    int id_subtype = buffer.get();
                    switch(id_subtype) {
                        case 1: {
                            // port ifalias
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpportifalias", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 2: {
                            // port physalias
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpportphysalias", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 3: {
                            // port mac
                            MacAddress mac = new MacAddress(buffer);
                            sink.set("lldpportmac", mac, idx);
                            break;
                        }
                        case 5: {
                            // port if name
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpportifname", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 6: {
                            // port circuit id
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpportcircuitid", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                        case 7: {
                            // port port local
                            if(tlv_len > 1) {
                                byte[] data = new byte[tlv_len - 1];
                                buffer.get(data);
                                try {
                                    String str = new String(data, "US-ASCII");
                                    sink.set("lldpportlocal", str, idx);
                                } catch (UnsupportedEncodingException ex) {}
                            }
                            break;
                        }
                    }
                    
                    break;
                }
                case 3: {
                    // TTL
                    int ttl = buffer.getShort();
                    sink.set("lldpttl", ttl & 0x0000FFFF, idx);
                    break;
                }
                case 4: {
                    // port descr
                    byte[] data = new byte[tlv_len];
                    buffer.get(data);
                    try {
                        String str = new String(data, "US-ASCII");
                        sink.set("lldpportdescr", str, idx);
                    } catch (UnsupportedEncodingException ex) {}
                    break;
                }
                case 5: {
                    // system name
                    byte[] data = new byte[tlv_len];
                    buffer.get(data);
                    try {
                        String str = new String(data, "US-ASCII");
                        sink.set("lldpsysname", str, idx);
                    } catch (UnsupportedEncodingException ex) {}
                    break;
                }
                case 6: {
                    // system descr
                    byte[] data = new byte[tlv_len];
                    buffer.get(data);
                    try {
                        String str = new String(data, "US-ASCII");
                        sink.set("lldpsysdescr", str, idx);
                    } catch (UnsupportedEncodingException ex) {}
                   break;
                }
                case 7: {
                    // Capabilities are read only when the value is exactly two 16-bit fields;
                    // other lengths are passed over by the position reset.
                    if(tlv_len == 4) {
                        // system capabilities
                        int caps = buffer.getShort();
                        int enabledCaps = buffer.getShort();
                        sink.set("lldpcapabilities", bitString(caps, 16), idx);
                        sink.set("lldpcapabilitiesenabled", bitString(enabledCaps, 16), idx);
                    }
                    break;
                }
            }
            // Skips any unread value bytes. A length that reaches past the limit makes position()
            // throw IllegalArgumentException, which decodeHeaders catches and logs.
            buffer.position(valOffset + tlv_len);
        }
    }

  	/**
  	 * Records an ATA over Ethernet request. The version comes from the flags byte, and only
  	 * version 1 continues. The target is stored as "e<major>.<minor>", so major 3 and minor 1 give
  	 * "e3.1". The operation name comes from the command byte, with "_response" appended when flag
  	 * 0x08 is set. Each packet also puts "requests" as one, and the walk ends here.
  	 */
  	private void decodeAoe(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        stack.add("aoe");
        sink.put("requests", SflowCounterDecoder.ONE);
        sink.set("aoe_offset", offset - startPosition, idx);
        // AoE flow
        int flags = unsignedByte(buffer.get());
        int version = (flags >>> 4) & 0x0F;
        sink.set("aoeversion", version, idx);
        if(version != 1) return;
        boolean isResponse = (flags & 0x08) != 0;

        int error = unsignedByte(buffer.get()); // not currently used
        int major = unsignedShort(buffer.getShort());
        int minor = unsignedByte(buffer.get());
        String target = "e" + Integer.toString(major) + '.' + Integer.toString(minor);
        sink.set("aoetarget", target, idx);
        String operation = null;
        int aoeCommand = unsignedByte(buffer.get());
        switch(aoeCommand) {
        case 0:
            // ATA
            buffer.getInt(); // tag
            // For ATA commands the low bit of the ATA flags decides write versus read. The command
            // byte follows a 4-byte tag, the flags byte and 2 more bytes.
            int ataFlags = unsignedByte(buffer.get());
            boolean isWriteCmd = (ataFlags & 0x01) != 0;
            operation = isWriteCmd ? "write" : "read";
            buffer.getShort(); // error/feature and sector count
            int ataCommand = unsignedByte(buffer.get());
            sink.set("aoeatacmd", ataCommand, idx);
            break;
        case 1:
            operation = "query";
            break;
        case 2:
            operation = "macmask";
            break;
        case 3:
            operation = "resrel";
            break;
        }
        if(null != operation) {
            if(isResponse) operation += "_response";
            sink.set("aoeoperation", operation, idx);
        }
    }

	/**
	 * Skips a fixed 12 bytes, then 2 more, then reads rctl as the high nibble and fctype as the
	 * low nibble of one byte. Next come the destination and source FcAddress values, with one
	 * skipped byte between them. When rctl is 0, the next byte is stored as fcddtype; with fctype
	 * 6 a further 15 bytes are skipped, and ddtype 8 leads to the SCSI decoder while ddtype 5
	 * leads to decodeFcip.
	 */
	private void decodeFcoe(int idx) {
		int offset = buffer.position();
        stack.add("fc");
        sink.set("fc_offset", offset - startPosition, idx);
        // Use fixed offsets
		buffer.position(buffer.position() + 12);
		buffer.getShort();
		int typeField = buffer.get();
		int rctl = (typeField >>> 4) & 0x0F;
		int fctype = typeField & 0x0F;
		FcAddress destinationId = new FcAddress(buffer);
		buffer.get();
		FcAddress sourceId = new FcAddress(buffer);
		sink.set("fcsource", sourceId, idx);
		sink.set("fcdestination", destinationId, idx);
		if(rctl == 0) {
			int ddtype = unsignedByte(buffer.get());
			sink.set("fcddtype", ddtype, idx);
			if(fctype == 0x06) {
	            buffer.position(buffer.position() + 15);
	            switch(ddtype) {
	                case 0x08: headerType = HeaderType.FCP; break;
					case 0x05: headerType = HeaderType.FCIP; break;
	                default: headerType = HeaderType.UNKNOWN;
	            }
			} else {
	            headerType = HeaderType.UNKNOWN;
	        }
		} else {
            headerType = HeaderType.UNKNOWN;
        }
	}
	
	/**
	 * Maps a SCSI CDB opcode to a short name. Unlisted opcodes give null, and decodeScsi then
	 * stores only the numeric opcode.
	 */
	private static String scsiOpName(int opCode) {
		String name;
		
		switch(opCode) {
			case 0x00: name = "TESTUNITRDY"; break;
			case 0x03: name = "REQSENSE"; break;
			case 0x04: name = "FORMATUNIT"; break;
			case 0x07: name = "REASSIGNBLKS"; break;
			case 0x08: name = "READ6"; break;
			case 0x0a: name = "WRITE6"; break;
			case 0x12: name = "INQUIRY"; break;
			case 0x15: name = "MODESELECT6"; break;
			case 0x16: name = "RESERVE6"; break;
			case 0x17: name = "RELEASE6"; break;
			case 0x18: name = "COPY";  break;
			case 0x1a: name = "MODESENSE6"; break;
			case 0x1b: name = "STARTSTOPUNIT"; break;
			case 0x1c: name = "RCVDIAGRESULTS";  break;
			case 0x1d: name = "SENDDIAG"; break;
			case 0x1e: name = "PREVMEDREMOVAL"; break;
			case 0x25: name = "READCAPACITY10"; break;
			case 0x28: name = "READ10"; break;
			case 0x2a: name = "WRITE10"; break;
			case 0x2b: name = "SEEK10";  break;
			case 0x2e: name = "WRITENVERIFY10"; break;
			case 0x2f: name = "VERIFY10"; break;
			case 0x33: name = "SETLIMITS10";  break;
			case 0x34: name = "PREFETCH10";  break;
			case 0x35: name = "SYNCCACHE10"; break;
			case 0x36: name = "LOCKUNLKCACHE10"; break;
			case 0x37: name = "READDEFDATA10";  break;
			case 0x39: name = "COMPARE"; break;
			case 0x3a: name = "COPY_AND_VERIFY"; break;
			case 0x3b: name = "WRITEBUFFER";  break;
			case 0x3c: name = "READBUFFER";  break;
			case 0x3e: name = "READLONG"; break;
			case 0x3f: name = "WRITELONG"; break;
			case 0x40: name = "CHANGE_DEF";  break;
			case 0x41: name = "WRITESAME10";  break;
			case 0x4c: name = "LOGSELECT"; break;
			case 0x4d: name = "LOGSENSE"; break;
			case 0x50: name = "XDWRITE10";  break;
			case 0x51: name = "XPWRITE10";  break;
			case 0x52: name = "XDREAD10";  break;
			case 0x53: name = "XDWRITEREAD10"; break;
			case 0x55: name = "MODESELECT10"; break;
			case 0x56: name = "RESERVE10"; break;
			case 0x57: name = "RELEASE10"; break;
			case 0x5a: name = "MODESENSE10"; break;
			case 0x5e: name = "PERSRESVIN"; break;
			case 0x5f: name = "PERSRESVOUT"; break;
			case 0x7f: name = "VARLENCDB"; break;
			case 0x80: name = "XDWRITEEXTD16"; break;
			case 0x81: name = "REBUILD16"; break;
			case 0x83: name = "EXTCOPY"; break;
			case 0x84: name = "RCVCOPYRESULTS"; break;
			case 0x86: name = "ACCESS_CNTRL_IN"; break;
			case 0x87: name = "ACCESS_CNTRL_OUT"; break;
			case 0x88: name = "READ16"; break;
			case 0x8a: name = "WRITE16"; break;
			case 0x8e: name = "WRITENVERIFY16"; break;
			case 0x8f: name = "VERIFY16"; break;
			case 0x90: name = "PREFETCH16"; break;
			case 0x91: name = "SYNCCACHE16"; break;
			case 0x92: name = "LOCKUNLKCACHE16";  break;
			case 0x93: name = "WRITESAME16"; break;
			case 0x9e: name = "SERVICEACTIONIN16"; break;
			case 0xa0: name = "REPORTLUNS"; break;
			case 0xa3: name = "REPORTDEVICEID"; break;
			case 0xa4: name = "SETDEVICEID"; break;
			case 0xa8: name = "READ12"; break;
			case 0xaa: name = "WRITE12"; break;
			case 0xae: name = "WRITENVERIFY12"; break;
			case 0xaf: name = "VERIFY12"; break;
			case 0xb3: name = "SETLIMITS12";  break;
			case 0xb7: name = "READDEFDATA12";  break;
			default: name = null;
		}
		return name;
	}
	
	/**
	 * Skips a 2-byte field and 10 more bytes to reach the opcode byte. It records the opcode, and
	 * its name when known, counts one request and ends the walk.
	 */
	private void decodeScsi(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        int pcivalue = buffer.getShort();
        // skip to CDB
        buffer.position(buffer.position() + 10);
        int opcode = unsignedByte(buffer.get());
        String opname = scsiOpName(opcode);

        sink.set("scsiop", opcode, idx);
        if(opname != null) sink.set("scsiopname", opname, idx);
        sink.put("requests", SflowCounterDecoder.ONE);
	}
	
	/**
	 * Reads two 16-bit tag words. The first gives a direction bit, a pointer bit and a 14-bit
	 * destination interface. The second gives a looped bit, a reserved bit, a 2-bit version and a
	 * 12-bit source interface. For tag1 0x8005, vntagdir is true and the destination is 5. The
	 * type field after the tag is handled by decodeEthertype, as for plain Ethernet.
	 */
	private void decodeVntag(int idx) {
        int offset = buffer.position();
        int tag1 = buffer.getShort();
        int p_dst = ((tag1 >>> 15) & 0x01);
        int p_src = ((tag1 >>> 14) & 0x01);
        int vif_dst = tag1 & 0x3FFF;
        int tag2 = buffer.getShort();
        int looped = ((tag2 >>> 15) & 0x01);
        int r = ((tag2 >>> 14) & 0x01);
        int version = ((tag2 >>> 12) & 0x03);
        int vif_src = tag2 & 0x0FFF;
	    
        stack.add("vntag");
        sink.set("vntag_offset", offset - startPosition, idx);
        sink.set("vntagdir", p_dst != 0, idx);
        sink.set("vntagptr", p_src != 0, idx);
        sink.set("vntagvifdst", vif_dst, idx);
        sink.set("vntaglooped", looped != 0, idx);
        sink.set("vntagreserved", r != 0, idx);
        sink.set("vntagversion", version, idx);
        sink.set("vntagvifsrc", vif_src, idx);
        decodeEthertype(idx);
      }

	/**
	 * Ends the walk without reading anything; the FCIP branch from decodeFcoe stops here.
	 */
	private void decodeFcip(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
    }

	/**
	 * Reads a 4-byte header. The first byte holds the version (top 2 bits; only 0 is decoded), a
	 * flag that makes the 16-bit flow label valid, a 3-bit class of service and a 2-bit ECN. A
	 * later byte holds a 3-bit TTL and a 2-bit ud field. For a first byte of 0x2D the flag is set,
	 * cos is 3 and ecn is 1. The next layer comes from esunProtocol: "ibbt" or "uet"; any other
	 * value ends the walk.
	 */
	private void decodeEsun(int idx) {
		int offset = buffer.position();
		int vlt = buffer.get();
		int esunver = (vlt >>> 6) & 0x03;
		if(esunver != 0) return; // unknown ESUN header version
		int f = (vlt & 0x20) != 0 ? 1 : 0;
		int cos = (vlt >>> 2) & 0x07;
		int ecn = vlt & 0x03;
		int flowLabel = unsignedShort(buffer.getShort());
		int rut = buffer.get();
		int ttl = (rut >>> 4) & 0x07;
		int ud = (rut >>> 2) & 0x03;
		
		stack.add("esun");
		sink.set("esun_offset", offset - startPosition, idx);
		sink.set("esuncos", bitString(cos, 3), idx);
		if(f != 0) sink.set("esunflowlabel", flowLabel, idx);
		sink.set("esunecn", bitString(ecn, 2), idx);
		sink.set("esunttl", ttl, idx);
		sink.set("esunud", ud, idx);

        if("ibbt".equals(esunProtocol)) headerType = HeaderType.IBBT;
        else if("uet".equals(esunProtocol)) headerType = HeaderType.UET;
		else headerType = HeaderType.UNKNOWN;
	}

	/**
	 * Reads an 8-byte local route header. Byte 0 gives the virtual lane and a version that must be
	 * 0. Byte 1 gives the service level and a 2-bit next-header code. Then come the destination,
	 * an 11-bit length in 4-byte words, and the source. A length field of 0x0010 is stored as 64
	 * bytes. Next-header 0 means 4 more bytes follow: a zero reserved value and an Ethertype.
	 * Codes 1, 2 and 3 select IPv6, the base transport decoder and the global route decoder.
	 */
	private void decodeIblr(int idx) {
		int offset = buffer.position();
		int vlLver = buffer.get();
		int lver = vlLver & 0x0F;
		if(lver != 0) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
		int slLnh = buffer.get();
		int protocolDestination = unsignedShort(buffer.getShort());
		int protocolLength = buffer.getShort();
		int protocolSource = unsignedShort(buffer.getShort());

		int vl = (vlLver >>> 4) & 0x0F;
		int sl = (slLnh >>> 4) & 0x0F;
		int nextHeader = slLnh & 0x03;
		int iblrLength = protocolLength & 0x07FF; // length in 4 byte words
		
		stack.add("iblr");
		sink.set("iblr_offset", offset - startPosition, idx);
		sink.set("iblrvl", vl, idx);
		sink.set("iblrsl", sl, idx);
		sink.set("iblrsource", protocolSource, idx);
		sink.set("iblrdestination", protocolDestination, idx);
		sink.set("iblrlnh", nextHeader, idx);
		sink.set("iblrbytes", iblrLength * 4, idx);
		
		switch(nextHeader) {
			case 0: {
				int reserved = unsignedShort(buffer.getShort());
				int etherType = unsignedShort(buffer.getShort());

				if(reserved == 0) {
					sink.set("iblrethertype", etherType, idx);
					switch(etherType) {
						case 0x0800: headerType = HeaderType.IPv4; break;
						case 0x0806: headerType = HeaderType.ARP; break;
						case 0x86dd: headerType = HeaderType.IPv6; break;
						default: headerType = HeaderType.UNKNOWN; break;
					}
				} else {
					headerType = HeaderType.UNKNOWN;
				}
				break;
			}
			case 1: headerType = HeaderType.IPv6; break;
			case 2: headerType = HeaderType.IBBT; break;
			case 3: headerType = HeaderType.IBGR; break;
			default: headerType = HeaderType.UNKNOWN; break;
		}
	}

	/**
	 * Reads a global route header: version, traffic class and 20-bit flow label from the first
	 * word, then payload length, next header, hop limit and two GidAddress values. Signed reads
	 * are widened only when they are stored. Next header 27 continues into the base transport
	 * header; anything else ends the walk.
	 */
	private void decodeIbgr(int idx) {
		int offset = buffer.position();
		int flow1 = buffer.getInt();
		int paylen = buffer.getShort();
		int nxthdr = buffer.get();
		int hopLimit = buffer.get();
		GidAddress sgid = new GidAddress(buffer);
		GidAddress dgid = new GidAddress(buffer);

		int ipver = (flow1 >>> 28) & 0x0F;
		int tclass = (flow1 >>> 20) & 0xFF;
		int label = flow1 & 0xFFFFF;

		stack.add("ibgr");
		sink.set("ibgr_offset", offset - startPosition, idx);
		sink.set("ibgripver", ipver, idx);
		sink.set("ibgrtclass", tclass, idx);
		sink.set("ibgrlabel", label, idx);
		sink.set("ibgrpaylen", unsignedShort((short)paylen), idx);
		sink.set("ibgrnxthdr", unsignedByte((byte)nxthdr), idx);
		sink.set("ibgrhoplimit", unsignedByte((byte)hopLimit), idx);
		sink.set("ibgrsgid", sgid, idx);
		sink.set("ibgrdgid", dgid, idx);		

		switch(nxthdr) {
			case 27: headerType = HeaderType.IBBT; break;
			default: headerType = HeaderType.UNKNOWN; break;
		}
	}

	/**
	 * Names the operation from the low 5 bits of the opcode, grouping the variants of SEND,
	 * RDMA_WRITE and RDMA_READ. For opcode 0x64 the low bits are 4, giving "SEND". Unlisted
	 * values, such as 0x16, come back as decimal text ("22").
	 */
	private static String rdmaOpName(int op) {
		String name;
		int opCode = op & 0x1F;

		switch(opCode) {
			case 0x00: case 0x01: case 0x02: case 0x03:
			case 0x04: case 0x05:
				name = "SEND";
				break;

			case 0x06: case 0x07: case 0x08: case 0x09:
			case 0x0A: case 0x0B:
				name = "RDMA_WRITE";
				break;

			case 0x0C: case 0x0D: case 0x0E: case 0x0F:
			case 0x10:
				name = "RDMA_READ";
				break;

			case 0x11: case 0x12:
				name = "ACK";
				break;

			case 0x13: name = "SWAP";      break;
			case 0x14: name = "FETCHADD";  break;
			case 0x15: name = "RESYNC";    break;
			case 0x18: name = "ENDPOINT_REQUEST"; break;
			case 0x19: name = "ENDPOINT_RESPONSE"; break;
			case 0x1C: name = "RELIABILITY_SAC"; break;
			case 0x1D: name = "RELIABILITY_NAC"; break;
			case 0x1E: name = "RELIABILITY_PROBE_REQ"; break;

			default:
				name = Integer.toString(opCode);
				break;
		}
		return name;
	}

	/**
	 * Names the transport class from the top 3 bits of the opcode: 0x64 gives 3, which is "UD",
	 * and the value 7 comes back as "7".
	 */
	private static String transportName(int op) {
		String name;

		int transport = (op >>> 5) & 0x07;
		switch(transport) {
			case 0: name = "RC"; break;
			case 1: name = "UC"; break;
			case 2: name = "RD"; break;
			case 3: name = "UD"; break;
			case 4: name = "CNP"; break;
			case 5: name = "XRC"; break;
			case 6: name = "MRC"; break;
			default:
				name = Integer.toString(transport);
				break;
		}
		return name;
	}
	
	/**
	 * Decodes the 12-byte base transport header: opcode; a flags byte whose 0x80 and 0x40 bits are
	 * stored as ibbtse and ibbtm and whose 4-bit version must be 0; the partition key; a word with
	 * FECN, BECN and a 24-bit destination QP; and a word whose top bit is the ack flag. It then
	 * steps over the extension headers the opcode implies, recording the RDMA length, source QP,
	 * AETH and DCID values found there. Destination QP 0 or 1 continues into the management
	 * datagram decoder; otherwise only opcode 0x64 continues, into an IP or ARP header chosen by
	 * Ethertype.
	 */
	private void decodeIbbt(int idx) {
		int offset = buffer.position();

		int op = unsignedByte(buffer.get());
		int fc = buffer.get();
		int tver = fc & 0x0F;
		if(tver != 0) return;

		int pkey = unsignedShort(buffer.getShort());
		int destQpWord = buffer.getInt();
		int destQp = destQpWord & 0x00FFFFFF;

		int psnWord = buffer.getInt();

		// Operator precedence makes these 'destQpWord & (1 << 31)' and so on, leaving each bit in
		// place; the results are only tested against zero.
		int fecn = destQpWord  & 1 << 31;
		int becn = destQpWord  & 1 << 30;
		int ack = psnWord  & 1 << 31;

		// opcodes 0xC0-0xDF carry the rtx and ts flags
		boolean hasRDMAE = (op & 0xE0) == 0xC0;
		// rtx and ts are bits 29 and 28 of the PSN word. They are recorded only for opcodes
		// 0xC0–0xDF, where ts also decides below whether an extra 4 bytes come before the RDMA
		// header.
		int rtx = (psnWord >>> 29) & 1;
		int ts  = (psnWord >>> 28) & 1;

		stack.add("ibbt");
		sink.set("ibbt_offset", offset - startPosition, idx);
		sink.set("ibbtopcode", op, idx);
		sink.set("ibbtse", (fc & 0x80) != 0, idx);
		sink.set("ibbtm", (fc & 0x40) != 0, idx);
		sink.set("ibbttver", tver, idx);
		sink.set("ibbtfecn", fecn != 0, idx);
		sink.set("ibbtbecn", becn != 0, idx);
		sink.set("ibbtdestinationqp", destQp, idx);
		sink.set("ibbtack", ack != 0, idx);

		sink.set("ibbtoptransport", transportName(op), idx);
		sink.set("ibbtopname", rdmaOpName(op), idx);

		if(hasRDMAE) {
			sink.set("ibbtrtx", rtx != 0, idx);
			sink.set("ibbtts", ts != 0, idx);
		}

		// extended transport headers that follow the base transport header
		switch(op) {
			// Each group consumes exactly the bytes its opcode's extension headers occupy, leaving
			// the position right for the payload checks that follow. For example, 0x0B reads a
			// 16-byte RDMA header and then a 4-byte word.
			case 0x03: case 0x05: case 0x09:
			case 0x23: case 0x25: case 0x29:
				skipInt(idx);
				break;

			case 0x06: case 0x0A: case 0x0C:
			case 0x26: case 0x2A:
				readIbbtRdmaLen(idx);
				break;

			case 0x0B: case 0x2B:
				readIbbtRdmaLen(idx);
				skipInt(idx);
				break;

			case 0x0D: case 0x0F: case 0x10: case 0x11:
			case 0xAD: case 0xAF: case 0xB0: case 0xB1:
				decodeAeth(idx);
				break;

			case 0x12: case 0xB2:
				decodeAeth(idx);
				skipLong(idx);
				break;

			case 0x13: case 0x14:
				skipExtHeader(idx);
				break;

			case 0x16: case 0x17:
				skipIntB(idx);
				break;

			// These cases skip 4 bytes, then read 8 bytes whose second word holds the 24-bit
			// source QP.
			case 0x40: case 0x41: case 0x42:
			case 0x47: case 0x48: case 0x55:
				skipWord(idx);
				readIbbtSourceQp(idx);
				break;

			case 0x43: case 0x49:
				skipWord(idx);
				readIbbtSourceQp(idx);
				skipInt(idx);
				break;

			case 0x46: case 0x4A: case 0x4C:
				skipWord(idx);
				readIbbtSourceQp(idx);
				readIbbtRdmaLen(idx);
				break;

			case 0x4B:
				skipWord(idx);
				readIbbtSourceQp(idx);
				readIbbtRdmaLen(idx);
				skipInt(idx);
				break;

			case 0x4D: case 0x4F: case 0x50: case 0x51:
				skipWord(idx);
				decodeAeth(idx);
				break;

			case 0x4E:
				skipWord(idx);
				break;

			case 0x52:
				skipWord(idx);
				decodeAeth(idx);
				skipLong(idx);
				break;

			case 0x53: case 0x54:
				skipWord(idx);
				readIbbtSourceQp(idx);
				skipExtHeader(idx);
				break;

			case 0x64:
				readIbbtSourceQp(idx);
				break;

			case 0x65:
				readIbbtSourceQp(idx);
				skipInt(idx);
				break;

			case 0xA0: case 0xA1: case 0xA2:
			case 0xA4: case 0xA7: case 0xA8:
				skipIntC(idx);
				break;

			case 0xA3: case 0xA5: case 0xA9:
				skipIntC(idx);
				skipInt(idx);
				break;

			case 0xA6: case 0xAA: case 0xAC:
				skipIntC(idx);
				readIbbtRdmaLen(idx);
				break;

			case 0xAB:
				skipIntC(idx);
				readIbbtRdmaLen(idx);
				skipInt(idx);
				break;

			case 0xB3: case 0xB4:
				skipIntC(idx);
				skipExtHeader(idx);
				break;

			case 0xB6: case 0xB7:
				skipIntC(idx);
				skipIntB(idx);
				break;

			// When ts is set, a further 4 bytes are skipped before the 16-byte RDMA header.
			case 0xC6: case 0xC7: case 0xC8: case 0xCA:
				skipShorts(idx);
				if(ts != 0) skipShortsB(idx);
				readIbbtRdmaLen(idx);
				break;

			case 0xC9: case 0xCB:
				skipShorts(idx);
				if(ts != 0) skipShortsB(idx);
				readIbbtRdmaLen(idx);
				skipInt(idx);
				break;

			case 0xD1:
				decodeAeth(idx);
				break;

			case 0xD8:
				skipQuad(idx);
				break;

			case 0xD9:
				skipNineWords(idx);
				break;

			case 0xDC:
				decodeDcidPair(idx);
				skipTwoWords(idx);
				break;

			case 0xDD:
				decodeNackReason(idx);
				break;

			case 0xDE:
				decodeDcidNoReason(idx);
				break;
		}

		// destination QP 0 or 1 is decoded as a management datagram
		if (destQp == 1 || destQp == 0) {
			// The extension headers have already been consumed, so the management datagram starts
			// at the current position.
			headerType = HeaderType.IBMAD;
			return;
		}

		switch (op)
		{
			   // ETHERNET-tunnelled frame
			case 0x64: {
					// For opcode 0x64, after the 8-byte block read by readIbbtSourceQp, a 2-byte
					// Ethertype and a 2-byte reserved value that must be zero come before the
					// tunnelled packet.
					int etherType     =unsignedShort(buffer.getShort());
					int r1            =unsignedShort(buffer.getShort());
					if(r1 != 0) {
						headerType = HeaderType.UNKNOWN;
						return;
					}

					switch(etherType) {
						case 0x0800: headerType = HeaderType.IPv4; break;
						case 0x0806: headerType = HeaderType.ARP; break;
						case 0x86dd: headerType = HeaderType.IPv6; break;
						default: headerType = HeaderType.UNKNOWN; break;
					}
					return;
				}

			// Unsupported OpCode
			default:
				headerType = HeaderType.UNKNOWN;
				return;
		}
	}

	/**
	 * Consumes 4 bytes without recording them. skipInt, skipIntB and skipIntC do the same.
	 */
	private void skipWord(int idx) {
		int tmp = buffer.getInt();
	}

	/**
	 * Consumes 8 bytes and records the low 24 bits of the second word as ibbtsourceqp; 0x01000010
	 * gives 16.
	 */
	private void readIbbtSourceQp(int idx) {
		int tmp       = buffer.getInt();
		int sourceQp  = buffer.getInt();
		int srcQP     = (sourceQp & 0xFFFFFF);
		sink.set("ibbtsourceqp", srcQP, idx);
	}

	/**
	 * Consumes a 16-byte RDMA header: an 8-byte virtual address, a 4-byte key and a 4-byte length.
	 * The length is stored unsigned, so 0xFFFFFFFF becomes 4294967295.
	 */
	private void readIbbtRdmaLen(int idx) {
		// RDMA extended header
		long virtualAddr = buffer.getLong();
		int  key         = buffer.getInt();
		int  length      = buffer.getInt();
		sink.set("ibbtrdmalen", unsignedInt(length), idx);
	}

	/**
	 * Consumes 28 bytes, read as 8, 4, 8 and 8.
	 */
	private void skipExtHeader(int idx) {
		long virtualAddr = buffer.getLong();
		int  key         = buffer.getInt();
		long ver         = buffer.getLong();
		long ret         = buffer.getLong();
	}


	/**
	 * Names the NAK code carried in an AETH. Codes above 4 come back as decimal text.
	 */
	private static String ibAckName(int code) {
		String name;
		switch(code) {
			case 0: name = "PSN_SEQ_ERR"; break;
			case 1: name = "INVALID_REQ"; break;
			case 2: name = "REMOTE_ACCESS_ERR"; break;
			case 3: name = "REMOTE_OPER_ERR"; break;
			case 4: name = "INVALID_RD_REQ"; break;
			default: name = Integer.toString(code); break;
		}
		return name;
	}
	
	// Timer (ms) values for RNR nak codes when decoding AETH (extended header) observed data.
    private static final float[] ackTimerMs = new float[] {
        655.36f, 0.01f, 0.02f, 0.03f, 0.04f, 0.06f, 0.08f, 0.12f,
        0.16f,   0.24f, 0.32f, 0.48f, 0.64f, 0.96f, 1.28f, 1.92f,
        2.56f,   3.84f, 5.12f, 7.68f, 10.24f,15.36f,20.48f,30.72f,
        40.96f, 61.44f, 81.92f,122.88f,163.84f,245.76f,327.68f,491.52f
    };
    /**
     * Returns the RNR timer in milliseconds. The caller passes a 5-bit code, which always falls
     * within the 32 entries: code 14 gives 1.28 and code 0 gives 655.36.
     */
    private float ackDelay(int timer) {
        return ackTimerMs[timer];
    }


	/**
	 * Consumes a 4-byte AETH and classifies its top byte: bits 5–6 give the kind and the low 5
	 * bits its value. Syndrome 0x0E is kind 0 with value 14, stored as ibbtaethack; the value 0x1F
	 * is left out. Kind 1 stores the timer from ackDelay, so 0x2E gives 1.28. Kind 3 stores the
	 * NAK name, and kind 2 stores nothing.
	 */
	private void decodeAeth(int idx) {
		int aeth         = buffer.getInt();
		int syndrome         = (aeth >>> 24) & 0x000000FF;
		int code       = syndrome & 0x0000001f;
		int code1      = syndrome & 0x0000001f;
		int type       = (syndrome >>> 5) & 0x00000003;

		switch(type) {
			case 0: 
				if (code1 != 0x1f) {
					sink.set("ibbtaethack", code1, idx);
				}
				break;
			case 1: 
				sink.set("ibbtaethrnrnak", ackDelay(code), idx);
				break;
			case 3: 
				sink.set("ibbtaethnak", ibAckName(code), idx);
				break;
		}
	}

	/**
	 * Consumes 8 bytes.
	 */
	private void skipLong(int idx) {
		long tmp = buffer.getLong();
	}

	private void skipInt(int idx) {
		int tmp = buffer.getInt();
	}

	private void skipIntB(int idx) {
		int dcID = buffer.getInt();
	}

	private void skipIntC(int idx) {
		int qID = buffer.getInt();
	}

	/**
	 * Names management classes. 0x01 and 0x81 both map to "Subn", and other values fall back to
	 * decimal.
	 */
	private static String mgmtClassName(int classVal) {
		String className;
		switch(classVal) {
			case 0x01: case 0x81: className = "Subn"; break;
			case 0x03: className = "SubnAdm"; break;
			case 0x04: className = "Perf"; break;
			case 0x05: className = "BW"; break;
			case 0x06: className = "DevMgt"; break;
			case 0x07: className = "ComMgt"; break;
			case 0x08: className = "SNMP"; break;
			default: className = Integer.toString(classVal); break;
		}
		return className;
	}

	/**
	 * Names MAD methods. The listed response values 0x81 and 0x86 are the request values 0x01 and
	 * 0x06 with 0x80 added; unlisted values come back as decimal.
	 */
	private static String mgmtMethodName(int method) {
		String className;
		switch(method) {
			case 0x01: className = "Get"; break;
			case 0x02: className = "Set"; break;
			case 0x03: className = "Send"; break;
			case 0x05: className = "Trap"; break;
			case 0x06: className = "Report"; break;
			case 0x07: className = "TrapResp"; break;
			case 0x81: className = "GetResp"; break;
			case 0x86: className = "ReportResp"; break;
			default: className = Integer.toString(method); break;
		}
		return className;
	}

	/**
	 * Accepts only base version 1, then records the management class, class version and method
	 * with their names, and ends the walk. The 2 transaction id bytes read here are not stored.
	 */
	private void decodeMad(int idx) {
		int baseVersion    = unsignedByte(buffer.get());
		if (baseVersion != 0x01) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
		int classVal       = unsignedByte(buffer.get());
		int classVersion   = unsignedByte(buffer.get());
		int method         = unsignedByte(buffer.get());
		int tid            = unsignedShort(buffer.getShort());

		stack.add("ibmad");
		sink.set("ibmadmgmtclass", classVal, idx);
		sink.set("ibmadmgmtclassname", mgmtClassName(classVal), idx);
		sink.set("ibmadclassversion", classVersion, idx);
		sink.set("ibmadmethod", method, idx);
		sink.set("ibmadmethodname", mgmtMethodName(method), idx);

		headerType = HeaderType.UNKNOWN;
	}

	/**
	 * skipShorts and skipShortsB each consume 4 bytes as two 16-bit reads.
	 */
	private void skipShorts(int idx) {
		int reserved       =unsignedShort(buffer.getShort());
		int reserved2      =unsignedShort(buffer.getShort());
	}
	private void skipShortsB(int idx) {
		int reserved3      =unsignedShort(buffer.getShort());
		int reserved4      =unsignedShort(buffer.getShort());

	}
	/**
	 * Consumes 16 bytes as four 4-byte words.
	 */
	private void skipQuad(int idx) {
		int tmp1      =buffer.getInt();
		int tmp2      =buffer.getInt();
		int tmp3      =buffer.getInt();
		int tmp4      =buffer.getInt();
	}

	/**
	 * Consumes 36 bytes as nine 4-byte words.
	 */
	private void skipNineWords(int idx) {
		int tmp2        =buffer.getInt();  
		int tmp3        =buffer.getInt();  
		int tmp4        =buffer.getInt();  
		int tmp5        =buffer.getInt();  
		int tmp6        =buffer.getInt();  
		int tmp7        =buffer.getInt();  
		int tmp8        =buffer.getInt();  
		int tmp9        =buffer.getInt();  
		int tmp10       =buffer.getInt();  
	}

	/**
	 * Consumes 36 bytes: two spare words, the 16-bit source and destination DCIDs, then six more
	 * words. Only the two DCIDs are stored.
	 */
	private void decodeDcidPair(int idx) {
		int spare1       =buffer.getInt();
		int spare2       =buffer.getInt();
		int sourceDcid   =unsignedShort(buffer.getShort());
		int destDcid     =unsignedShort(buffer.getShort());
		int spare3       =buffer.getInt();
		int spare4       =buffer.getInt();
		int spare5       =buffer.getInt();
		int spare6       =buffer.getInt();
		int spare7       =buffer.getInt();
		int spare8       =buffer.getInt();

		sink.set("ibbtspdcid", sourceDcid, idx);
		sink.set("ibbtdpdcid", destDcid, idx);
	}


	/**
	 * Consumes 8 bytes.
	 */
	private void skipTwoWords(int idx) {
		int tmp0       = buffer.getInt();
		int tmp1       = buffer.getInt();
	}


	/**
	 * Consumes 20 bytes and stores the two DCIDs plus a reason taken from bits 8–15 of the first
	 * word. w1 0x00000B00 gives 11, "PSN_OOR_WINDOW"; unlisted codes are stored as decimal text.
	 */
	private void decodeNackReason(int idx) {
		int w1           =buffer.getInt();
		int spare0       =buffer.getInt();
		int sourceDcid   =unsignedShort(buffer.getShort());
		int destDcid     =unsignedShort(buffer.getShort());
		int spare2       =buffer.getInt();
		int spare3       =buffer.getInt();
		
		sink.set("ibbtspdcid", sourceDcid, idx);
		sink.set("ibbtdpdcid", destDcid, idx);
		
		int r = ((w1 >>> 8) & 0x00FF);
		String reason;
		switch(r) {
			case 1: reason = "TRIMMED"; break;
			case 2: reason = "TRIMMED_LASTHOP"; break;
			case 6: reason = "NO_BITMAP"; break;
			case 7: reason = "NO_PKT_BUFFER"; break;
			case 10: reason = "NO_RESOURCE"; break;
			case 11: reason = "PSN_OOR_WINDOW"; break;
			case 25: reason = "UNEXP_EVENT"; break;
			default: reason = Integer.toString(r); break;
		}
		sink.set("ibbtnackreason", reason, idx);
	}

	/**
	 * Consumes 16 bytes and stores the source and destination DCIDs from the third word.
	 */
	private void decodeDcidNoReason(int idx) {
		int spare1       =buffer.getInt();
		int spare2       =buffer.getInt();
		int sourceDcid   =unsignedShort(buffer.getShort());
		int destDcid     =unsignedShort(buffer.getShort());
		int spare3       =buffer.getInt();

		sink.set("ibbtspdcid", sourceDcid, idx);
		sink.set("ibbtdpdcid", destDcid, idx);
	}


	/**
	 * Names the 6-bit UET request opcode stored as uetopcodename. Values outside the list, other
	 * than 0x3F, come back as decimal.
	 */
	private static String atomicOpName(int code) {
		String name;
		switch(code)
		{
			case 0x00: name = "NO_OP"; break;
			case 0x01: name = "WRITE"; break;
			case 0x02: name = "READ"; break;
			case 0x03: name = "ATOMIC"; break;
			case 0x04: name = "FETCHING_ATOMIC"; break;
			case 0x05: name = "SEND"; break;
			case 0x06: name = "RENDEZVOUS_SEND"; break;
			case 0x07: name = "DATAGRAM_SEND"; break;
			case 0x08: name = "DEFERRABLE_SEND"; break;
			case 0x09: name = "TAGGED_SEND"; break;
			case 0x0A: name = "RENDEZVOUS_TSEND"; break;
			case 0x0B: name = "DEFERRABLE_TSEND"; break;
			case 0x0C: name = "DEFERRABLE_RTR"; break;
			case 0x0D: name = "TSEND_ATOMIC"; break;
			case 0x0E: name = "TSEND_FETCH_ATOMIC"; break;
			case 0x0F: name = "MSG_ERROR"; break;
			case 0x3F: name = "OP_EXTENDED"; break;
			default: name = Integer.toString(code); break;
		}
		return name;
	}

	/**
	 * Names the 6-bit value used as uetopcodename for responses, that is, for next-header codes 4,
	 * 5 and 6.
	 */
	private static String responseModeName(int code) {
		String name;
		switch(code) {
			case 0: name = "DEFAULT_RESPONSE"; break;
			case 1: name = "RESPONSE"; break;
			case 2: name = "RESONSE_W_DATA"; break;
			case 3: name = "NO_RESPONSE"; break;
			default: name = Integer.toString(code); break;
		}
		return name;
	}

	/**
	 * Names the 6-bit return code stored for responses; 0x01 is "OK".
	 */
	private static String completionStatusName(int code) {
		String name;
		switch(code) {

			case 0x00: name = "NULL"; break;
			case 0x01: name = "OK"; break;
			case 0x02: name = "BAD_GENERATION"; break;
			case 0x03: name = "DISABLED"; break;
			case 0x04: name = "DISABLED_GEN"; break;
			case 0x05: name = "NO_MATCH"; break;
			case 0x06: name = "UNSUPPORTED_OP"; break;
			case 0x07: name = "UNSUPPORTED_SIZE"; break;

			case 0x08: name = "AT_INVALID"; break;
			case 0x09: name = "AT_PERM"; break;
			case 0x0a: name = "AT_ATS_ERROR"; break;
			case 0x0b: name = "AT_NO_TRANS"; break;
			case 0x0c: name = "AT_OUT_OF_RANGE"; break;
			case 0x0d: name = "HOST_POISONED"; break;
			case 0x0e: name = "HOST_UNSUCCESS_CMPL"; break;

			case 0x0f: name = "AMO_UNSUPPORTED_OP"; break;
			case 0x10: name = "AMO_UNSUPPORTED_DT"; break;
			case 0x11: name = "AMO_UNSUPPORTED_SIZE"; break;

			case 0x12: name = "AMO_FP_UNALIGNED"; break;
			case 0x13: name = "AMO_FP_NAN"; break;
			case 0x14: name = "AMO_FP_UNDERFLOW"; break;
			case 0x15: name = "AMO_FP_OVERFLOW"; break;
			case 0x16: name = "AMO_FP_INEXACT"; break;

			case 0x17: name = "PERM_VIOLATION"; break;
			case 0x18: name = "OP_VIOLATION"; break;
			case 0x19: name = "BAD_INDEX"; break;
			case 0x1a: name = "BAD_PID"; break;
			case 0x1b: name = "BAD_JOB_ID"; break;
			case 0x1c: name = "BAD_MKEY"; break;
			case 0x1d: name = "BAD_ADDR"; break;

			case 0x1e: name = "CANCELLED"; break;
			case 0x1f: name = "UNDELIVERABLE"; break;

			case 0x20: name = "UNCOR"; break;
			case 0x21: name = "UNCOR_TRNSNT"; break;
			case 0x22: name = "TOO_LONG"; break;
			case 0x23: name = "INITIATOR_ERROR"; break;
			case 0x24: name = "DROPPED"; break;
			case 0x3e: name = "EXTENDED"; break;

			default: name = Integer.toString(code); break;
		}
		return name;
	}

	/**
	 * Names the 5-bit type from the first 16 bits of a UET packet, stored as uetprologtypename. 0,
	 * and any value above 14, come back as decimal.
	 */
	private static String uetCtlTypeName(int code) {
		String name;
		switch(code) {
			case 1: name = "TSS"; break;
			case 2: name = "RUD_REQ"; break;
			case 3: name = "ROD_REQ"; break;
			case 4: name = "RUDI_REQ"; break;
			case 5: name = "RUDI_RESP"; break;
			case 6: name = "UUD_REQ"; break;
			case 7: name = "ACK"; break;
			case 8: name = "ACK_CC"; break;
			case 9: name = "ACK_CCX"; break;
			case 10: name = "NACK"; break;
			case 11: name = "CP"; break;
			case 12: name = "NACK_CCX"; break;
			case 13: name = "RUD_CC_REQ"; break;
			case 14: name = "ROD_CC_REQ"; break;
			default: name = Integer.toString(code); break;
		}
		return name;
	}

	/**
	 * Names the 4-bit next-header code. Codes 4, 5 and 6 are the response forms that make
	 * decodeUet treat the packet as a response.
	 */
	private static String uetHeaderName(int code) {
			String name;
			switch(code) {
				case 0: name = "HDR_NONE"; break;
				case 1: name = "HDR_REQUEST_SMALL"; break;
				case 2: name = "HDR_REQUEST_MEDIUM"; break;
				case 3: name = "HDR_REQUEST_STD"; break;
				case 4: name = "HDR_RESPONSE"; break;
				case 5: name = "HDR_RESPONSE_DATA"; break;
				case 6: name = "HDR_RESPONSE_DATA_SMALL"; break;

				default: name = Integer.toString(code); break;
			}
		return name;
	}

	/**
	 * Names NAK codes; 0x0C is not listed and is stored as "12".
	 */
	private static String uetNakReasonName(int code) {
		String name;
		switch(code) {
			case 0x01: name = "TRIMMED"; break;
			case 0x02: name = "TRIMMED_LASTHOP"; break;
			case 0x03: name = "TRIMMED_ACK"; break;
			case 0x04: name = "NO_PDC_AVAIL"; break;
			case 0x05: name = "NO_CCC_AVAIL"; break;
			case 0x06: name = "NO_BITMAP"; break;
			case 0x07: name = "NO_PKT_BUFFER"; break;
			case 0x08: name = "NO_GTD_DEL_AVAIL"; break;
			case 0x09: name = "NO_SES_MSG_AVAIL"; break;
			case 0x0A: name = "NO_RESOURCE"; break;
			case 0x0B: name = "PSN_OOR_WINDOW"; break;
			case 0x0D: name = "ROD_OOO"; break;
			case 0x0E: name = "INV_DPDCID"; break;
			case 0x0F: name = "PDC_HDR_MISMATCH"; break;
			case 0x10: name = "CLOSING"; break;
			case 0x11: name = "CLOSING_IN_ERR"; break;
			case 0x12: name = "PKT_NOT_RCVD"; break;
			case 0x13: name = "GTD_RESP_UNAVAIL"; break;
			case 0x14: name = "ACK_WITH_DATA"; break;
			case 0x15: name = "INVALID_SYN"; break;
			case 0x16: name = "PDC_MODE_MISMATCH"; break;
			case 0x17: name = "NEW_START_PSN"; break;
			case 0x18: name = "RCVD_SES_PROCG"; break;
			case 0x19: name = "UNEXP_EVENT"; break;
			case 0x1A: name = "RCVR_INFER_LOSS"; break;
			case 0xFD: name = "EXP_NACK_NORMAL"; break;
			case 0xFE: name = "EXP_NACK_ERR"; break;
			case 0xFF: name = "EXP_NACK_FATAL"; break;
			default: name = Integer.toString(code); break;
		}
	return name;
	}

	/**
	 * Consumes 10 bytes, read as 2, 4, 2 and 2; the length argument is not used.
	 */
	private void skipBth(int idx, int length) {
		int bothBlock    = buffer.getShort();
		int dest         = buffer.getInt();
		int PadResv      = buffer.getShort();
		int PSN          = buffer.getShort();
	}
	
	/**
	 * Consumes 14 bytes: the 10 of skipBth plus 4 more.
	 */
	private void skipBthWord(int idx, int length) {
		this.skipBth(idx, length);
		int rethOrDeth = buffer.getInt();
	}

	/**
	 * Consumes the same 10 bytes as skipBth.
	 */
	private void skipBthShort(int idx, int length) {
		int bothBlock    = buffer.getShort();
		int dest         = buffer.getInt();
		int PadResv      = buffer.getShort();
		int PSN          = buffer.getShort();
	}

	/**
	 * Consumes 30 bytes: 10 through skipBthShort, then 2, 2, 8 and 8.
	 */
	private void skipDeth(int idx, int length) {
		this.skipBthShort(idx, length);
		int qkey       = buffer.getShort();
		int spare      = buffer.getShort();
		long QPids       = buffer.getLong();
		long spare2      = buffer.getLong();
	}
	
	/**
	 * Consumes 46 bytes: the 30 of skipDeth plus two 8-byte values.
	 */
	private void skipReth(int idx, int length) {
		skipDeth(idx, length);
		long vrtAddr     = buffer.getLong();
		long DMAlength   = buffer.getLong();
	}

	/**
	 * Consumes 14 bytes and names the control type, which is the 4-bit next-header field passed
	 * in. Types 7 and 8 also store a 24-bit credit value, taken from the top or the bottom of the
	 * last word. For rsv 0x00010000, type 7 stores 256 and type 8 stores 65536.
	 */
	private void decodeUetCtl(int idx, int ctlType, int ackReq) {
		int bothBlock    = buffer.getShort();
		int dest         = buffer.getInt();
		int PadResv      = buffer.getShort();
		int PSN          = buffer.getShort();
		int rsv          = buffer.getInt();
		switch(ctlType) {
			case 0x0:
			sink.set("uetctltype", "CREDIT", idx);
			break;

			case 0x1:
			sink.set("uetctltype", "ACK_REQUEST", idx);
			break;

			case 0x2:
			sink.set("uetctltype", "CLEAR_CMD", idx);
			break;

			case 0x3:
			sink.set("uetctltype", "CLEAR_REQ", idx);
			break;

			case 0x4:
			sink.set("uetctltype", "CLOSE_CMD", idx);
			break;

			case 0x5:
			sink.set("uetctltype", "CLOSE_REQ", idx);
			break;

			case 0x6:
			sink.set("uetctltype", "PROBE", idx);
			break;

			case 0x7:
			sink.set("uetctltype", "CREDIT", idx);
			sink.set("uetcredit", ((rsv >>> 8) & 0x00FFFFFF), idx);
			break;

			case 0x8:
			sink.set("uetctltype", "CREDIT_REQUEST", idx);
			sink.set("uetcredittarget", (rsv & 0x00FFFFFF), idx);
			break;

			case 0x9:
			sink.set("uetctltype", "NEGOTIATION", idx);
			break;
		}
	}

	/**
	 * Consumes 6 bytes.
	 */
	private void skipUetWord(int idx, int length) {
		int spare   = buffer.getShort();
		int rsv     = buffer.getInt();
	}

	/**
	 * Consumes 10 bytes and stores the first byte as the NAK code, with its name; the other fields
	 * are read past.
	 */
	private void decodeUetNak(int idx, int length) {
		int nakCode       = unsignedByte(buffer.get());
		int codeA         = buffer.get();
		int sessionID     = buffer.getInt();
		int packetSN      = buffer.getShort();
		int rsv           = buffer.getShort();

		sink.set("uetnakcode", nakCode, idx);
		sink.set("uetnakcodename", uetNakReasonName(nakCode), idx);
	}

	private void decodeUetNakAlt(int idx, int length) {
		this.decodeUetNak(idx, length);
	}
		
	/**
	 * Consumes 2 bytes.
	 */
	private void skipUetShort(int idx, int length) {
		int act = buffer.getShort();
	}

	/**
	 * Consumes 2 bytes and stores them as the request length.
	 */
	private void decodeUetRequestShort(int idx) {
		int pktLen     = unsignedShort(buffer.getShort());

		sink.set("uetreqbytes", pktLen, idx);	
	}

	/**
	 * Reads nothing, so for next-header 2 the position stays just after the two semantic-header
	 * bytes.
	 */
	private void skipUetPayload(int idx) {
	}

	/**
	 * Consumes 30 bytes, then 8 more: one 8-byte value when SOM is set, or two 4-byte values when
	 * it is not. A 4-byte length follows, stored unsigned as uetreqbytes. Both branches read 8
	 * bytes, so the length always sits 38 bytes in.
	 */
	private void decodeUetRequest(int idx, boolean isSOM) {
		int beDEI           = buffer.getShort();
		int controlSession  = buffer.getInt();
		int packetSN        = buffer.getShort();
		int rsv             = buffer.getShort();
		long RKEY           = buffer.getLong();
		int messageOffset   = buffer.getInt();
		long messageID      = buffer.getLong();
		if (isSOM) {
			long messageLength2 = buffer.getLong();
		} else {
			int minMessageLength = buffer.getInt();
			int maxMessageLength = buffer.getInt();
		}
		long messageLength = unsignedInt(buffer.getInt());

		sink.set("uetreqbytes", messageLength, idx);	
	}

	/**
	 * Consumes 10 bytes, read as 2, 4 and 4.
	 */
	private void skipUetHeader(int idx) {	
		int rsv             = buffer.getShort();
		int rcvbufferID     = buffer.getInt();
		int rcvbufferOffset = buffer.getInt();
	}

	/**
	 * Consumes 18 bytes. The length is the low 14 bits of the 16-bit value at offset 8, so 0x4200
	 * gives 512.
	 */
	private void decodeUetResponse(int idx) {
		int first16         = buffer.getShort();
		int rsv             = buffer.getInt();
		rsv                 = buffer.getShort();
		int pktLen          = buffer.getShort();
		int rsv2            = buffer.getInt();
		int rsv3            = buffer.getInt();

		int pktLen0         = (pktLen & 0x00003FFF);

		sink.set("uetrespbytes", pktLen0, idx);

	}

	/**
	 * Consumes 10 bytes. The length is the low 10 bits of the first 16, so 0x0C40 gives 64.
	 */
	private void decodeUetResponseShort(int idx) {
		int first16         = buffer.getShort();
		int rsv2            = buffer.getInt();
		int rsv3            = buffer.getInt();
		int pktLen          = (first16 & 0x000003FF);

		sink.set("uetrespbytes", pktLen, idx);
	}

	/**
	 * Decodes a UET packet in two stages and always ends the walk. The first 16 bits split into a
	 * 5-bit type (bits 11–15), a 4-bit next-header code (bits 7–10) and 7 low bits; for 0x1180
	 * these are 2, 3 and 0. Types 0 and 1 stop there, and NAK and control types are decoded whole.
	 * The other listed types skip a fixed-size header, then read the semantic header chosen by the
	 * next-header code.
	 */
	private void decodeUet(int idx) {
		int offset = buffer.position();

		headerType = HeaderType.UNKNOWN;

		int first16       = unsignedShort(buffer.getShort());
		int requestType   = ((first16 >>> 11) & 0x001F);
		int  extraHdr     = ((first16 >>> 7) & 0x000F);
		int  extra        = (first16 & 0x007F);


		stack.add("uet");
		sink.set("uet_offset", offset - startPosition, idx);
		sink.set("uetprologtype", requestType, idx);
		sink.set("uetprologtypename", uetCtlTypeName(requestType), idx);

		boolean isResponse = false;

		switch(requestType) { 

			case 0x0: 
			return;

			case 0x1: 
			return;

			case 0xA:
			decodeUetNak(idx, extra);
			return;

			case 0xC:
			decodeUetNakAlt(idx, extra);
			return;

			case 0xB:
			decodeUetCtl(idx, extraHdr, extra);
			return;

			case 0x2:
			case 0x3:
			skipBth(idx, extra);
			break;

			case 0x4:
			case 0x5:
			skipUetWord(idx, extra);
			break;

			case 0x6:
			skipUetShort(idx, extra);
			break;

			case 0x7:
			skipBthShort(idx, extra);
			break;

			case 0x8:
			skipDeth(idx, extra);
			break;

			case 0x9:
			skipReth(idx, extra);
			break;

			case 0xD: 
			case 0xE:
			skipBthWord(idx, extra);
			break;

			default:
			return;
		}

		// Recorded only for types that reach this point; NAK, control, 0, 1 and unlisted types
		// return before it.
		sink.set("uetprolognxthdr", extraHdr, idx);
		sink.set("uetprolognxthdrname", uetHeaderName(extraHdr), idx);

		isResponse = (extraHdr == 4 || extraHdr == 5 || extraHdr == 6);


		if (extraHdr == 0) { // nothing more to decode
			return;
		}

		// The semantic header starts with a byte holding a 2-bit list field and a 6-bit opcode.
		// The next byte holds a 2-bit version, which must be 0, and six flag bits. For 0x05
		// followed by 0x03, the opcode is 5, the version 0, and both EOM and SOM are set.
		int spare              = unsignedByte(buffer.get());
		int list               = (spare >>> 6) & 0x0003;
		int packetType         = (spare & 0x003F);

		int spare2             = unsignedByte(buffer.get());
		int ver                = (spare2 >>> 6) & 0x0003;
		if (ver != 0) {
			return;
		}

		int config         = spare2 & 0x003F;

		boolean dc  = (config & 0x20) != 0;
		boolean ie  = (config & 0x10) != 0;
		boolean rel = (config & 0x08) != 0;
		boolean hd  = (config & 0x04) != 0;
		boolean eom = (config & 0x02) != 0;
		boolean som = (config & 0x01) != 0;

		sink.set("uetlist", list, idx);
		sink.set("uetver", ver, idx);
		sink.set("uetopcode", packetType, idx);
		sink.set("uetopcodename", isResponse ? responseModeName(packetType) : atomicOpName(packetType), idx);
		sink.set("uetdc", dc, idx);
		sink.set("uetie", ie, idx);
		sink.set("uetrel", rel, idx);
		sink.set("uethd", hd, idx);
		sink.set("ueteom", eom, idx);
		sink.set("uetsom", som, idx);
		sink.set("uetresp", isResponse, idx);
		// For responses, the six flag bits double as the completion code, so config 0x01 is stored
		// as 1 and "OK".
		if (isResponse) {
			sink.set("uetreturncode", config, idx);
			sink.set("uetreturncodename", completionStatusName(config), idx);
		}

		// Picks the body reader by next-header code. The SOM flag decoded above changes the layout
		// decodeUetRequest expects.
		switch(extraHdr) {
			case 0x1:
			decodeUetRequestShort(idx);
			break;

			case 0x2:
			skipUetPayload(idx);
			break;

			case 0x3:
			decodeUetRequest(idx, som);
			break;

			case 0x4:
			skipUetHeader(idx);
			break;

			case 0x5:
			decodeUetResponse(idx);
			break;

			case 0x6:
			decodeUetResponseShort(idx);
			break;
		}
	}

	/**
	 * Reads the 8-byte ARP header and records the hardware type, protocol type and operation.
	 * Addresses are then read for the two mappings it knows: IPv4 over hardware type 1 with 6-byte
	 * addresses, and IPv4 over hardware type 0x20 with 20-byte addresses, each a word whose low 24
	 * bits are a QP followed by a GidAddress. Other combinations stop after the header. Each ARP
	 * packet puts "requests" as one, and the walk ends here.
	 */
	private void decodeArp(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;
		
		stack.add("arp");
		sink.put("requests", SflowCounterDecoder.ONE);
		sink.set("arp_offset", offset - startPosition, idx);

		// boilerplate:
		short hardwareType = buffer.getShort();
		short protocolType = buffer.getShort();
		byte  hardwareSize = buffer.get();
		byte  protocolSize = buffer.get();
		short requestType  = buffer.getShort();

		sink.set("arphardwaretype", unsignedShort(hardwareType), idx);
		sink.set("arpprotocoltype", unsignedShort(protocolType), idx);
		sink.set("arpoperation", unsignedShort(requestType), idx);

		// IPv4 mappings:
		if (protocolType == 0x0800 && protocolSize == 4) {
			// hardwareType and protocolType are signed shorts, but every value compared here is
			// below 0x8000, so the comparisons match the wire values.
			switch (hardwareType) {
				case 0x0001: 
				if (hardwareSize == 6) {
					MacAddress macSrc = new MacAddress(buffer); 
					IpV4Address protoSrc = new IpV4Address(buffer);
					MacAddress macDst = new MacAddress(buffer);
					IpV4Address protoDst = new IpV4Address(buffer);

					sink.set("arpmacsender", macSrc, idx);
					sink.set("arpipsender", protoSrc, idx);
					sink.set("arpmactarget", macDst, idx);
					sink.set("arpiptarget", protoDst, idx);
				}
				break;

				case 0x0020: 
				if (hardwareSize == 20) {
					int qpSenderField  =buffer.getInt();
					int qpSender       = (qpSenderField & 0x00FFFFFF);
					GidAddress gidSender = new GidAddress(buffer);
					IpV4Address protoSrc = new IpV4Address(buffer);
					int qpTargetField  =buffer.getInt();
					int qpTarget       = (qpTargetField & 0x00FFFFFF);
					GidAddress gidTarget = new GidAddress(buffer);
					IpV4Address protoDst = new IpV4Address(buffer);

					sink.set("arpibsenderqp", qpSender, idx);
					sink.set("arpibsendergid", gidSender, idx);
					sink.set("arpipsender", protoSrc, idx);
					sink.set("arpibtargetqp", qpTarget, idx);
					sink.set("arpibtargetgid", gidTarget, idx);
					sink.set("arpiptarget", protoDst, idx);
				}
				break;
			}
		}
	}
    
    /**
     * Checks and records an IPv4 header, then picks the next layer from the protocol number. The
     * header is accepted only with version 4, an IHL of at least 5 words and a valid checksum; a
     * failed check ends the walk with nothing recorded. Non-first fragments are recorded but not
     * followed, because their payload does not start with a transport header.
     */
    private void decodeIpv4(int idx) throws Exception {
        int offset = buffer.position();
        int ipv_len = unsignedByte(buffer.get());
        int v = (ipv_len >>> 4) & 0x0F;
        if(v != 4) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        int len = ipv_len & 0x0F;
        if(len < 5) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        int field = unsignedByte(buffer.get());
        int dscp = (field >>> 2) & 0x3F;
        int ecn = field & 0x03;
        
        int bytes = unsignedShort(buffer.getShort());
        int id = unsignedShort(buffer.getShort());
        int frag = buffer.getShort();
        // frag holds the 13-bit fragment offset in its low bits, with the 3 flag bits above them.
        int fragoffset = frag & 0x1FFF;
        int flags = frag >>> 13;
        
        int ttl = unsignedByte(buffer.get());
        int protocol = unsignedByte(buffer.get());
        int csum = buffer.getShort();
        IpV4Address ipsrc = new IpV4Address(buffer);
        IpV4Address ipdst = new IpV4Address(buffer);
        // Options are skipped in 4-byte words, so an IHL of 6 skips one word.
        if(len > 5) {
            // skip options
            for(int l = 5; l < len; l++) buffer.getInt();
        }
        // verify that checksum == 0xffff
        int headerSum = 0;
        // Sums the header, options included, as 16-bit big-endian words starting at offset. The
        // stored checksum lies inside that range, so a correct header sums to 0xFFFF after
        // folding.
        int headerEnd = offset+len*4;
        int pos = buffer.position();
        buffer.position(offset);
        while(buffer.position() < headerEnd) {
            headerSum += ((buffer.get() & 0xFF) << 8);
            if(buffer.position() == headerEnd) break;
            headerSum += (buffer.get() & 0xFF);
        }
        // Restores the position after the options so the payload decoder starts in the right
        // place.
        buffer.position(pos);

        // One fold of the carry: a raw sum of 0x2FFFD becomes 0xFFFD + 0x2 = 0xFFFF, and its
        // complement, 0, marks a valid header.
        headerSum = (headerSum & 0xFFFF) + (headerSum >> 16);
        headerSum = ~(headerSum) & 0xFFFF;
        if(headerSum != 0) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        stack.add("ip");
        sink.set("ip_offset", offset - startPosition, idx);
        sink.set("iptos", bitString(field,8), idx);
        sink.set("ipecn", bitString(ecn,2), idx);
        sink.set("ipdscp", dscp, idx);
        sink.set("ipdscpname", SflowCounterDecoder.dscpName(dscp), idx);
        sink.set("ipttl", ttl, idx);
        sink.set("ipprotocol", protocol, idx);
        sink.set("ipbytes", bytes, idx);
        sink.set("ipid", id, idx);
        sink.set("ipflags", bitString(flags,3), idx);
        sink.set("ipfragoffset", fragoffset, idx);
        sink.set("ipsource", ipsrc, idx);
        sink.set("ipdestination", ipdst, idx);
        sink.set("ipoptionslength", (len-5)*4, idx);
        
        // A fragment offset above 0 means the transport header was in an earlier fragment.
        if(fragoffset > 0) {
            headerType = HeaderType.UNKNOWN;
            return;            
        }
        
        // The total length counts from the start of the IP header, so adding it to offset gives
        // the end of the packet and excludes any link-layer padding.
        payloadLimit = offset + bytes;
        
        // Protocols 4 and 41 lead into a tunnelled IPv4 or IPv6 header.
        switch(protocol) {
        case 1:
            headerType = HeaderType.ICMP;
            break;
        case 4:
            headerType = HeaderType.IPv4;
            break;
        case 6:
            headerType = HeaderType.TCP;
            break;
        case 17:
            headerType = HeaderType.UDP;
            break;
        case 41:
            headerType = HeaderType.IPv6;
            break;
        case 47:
            headerType = HeaderType.GRE;
            break;
        case 50:
            headerType = HeaderType.ESP;
            break;
        default:
            headerType = HeaderType.UNKNOWN;
            break;
        }
    }

    // ---- SRv6 uSID support ----
    // A uSID carrier packs several compressed SIDs into one 128-bit address. This
    // expands a carrier into the ordered full 128-bit SIDs, each made of the
    // configured block bytes followed by one uSID.

    public static enum UsidScheme {
        /**
         * Each constant holds byte widths matching its name in bits: F3216 is a 4-byte (32-bit)
         * block with 2-byte (16-bit) uSIDs, giving six uSID slots in the remaining 12 bytes.
         */
        F1616(2, 2), F3216(4, 2), F3232(4, 4), F4816(6, 2), F4832(6, 4);
        final int blockBytes; // fixed bytes in every SID (locator block)
        final int unitBytes;  // bytes per uSID

        UsidScheme(int blockBytes, int unitBytes) {
            this.blockBytes = blockBytes;
            this.unitBytes = unitBytes;
        }
    }
    
    /**
     * Matches the property value case-insensitively. An unknown name is logged and gives null,
     * which turns SRv6 expansion off through srv6Enabled.
     */
    private static UsidScheme parseScheme(String value) {
        UsidScheme scheme;
        switch(value.toLowerCase()) {
            case "f1616": scheme = UsidScheme.F1616; break;
            case "f3216": scheme = UsidScheme.F3216; break;
            case "f3232": scheme = UsidScheme.F3232; break;
            case "f4816": scheme = UsidScheme.F4816; break;
            case "f4832": scheme = UsidScheme.F4832; break;
            default:
                LOG.log(Level.WARNING, "Decoder bad SRv6 uSID scheme {0}", value);
                scheme = null;
                break;
        }
        return scheme;
    }

    /**
     * Returns null for an unset property or for an address that Ipv6Address rejects with
     * UnknownHostException; only the second case is logged.
     */
    private static Ipv6Address parsePrefix(String value) {
        if(value == null) return null;
        try {
            return new Ipv6Address(value);
        } catch(UnknownHostException ex) {
            LOG.log(Level.WARNING, "Decoder bad SRv6 uSID prefix {0}", value);
            return null;
        }
    }

    /**
     * True when all len bytes from start are zero.
     */
    private static boolean isZeroRange(byte[] b, int start, int len) {
        for(int i = 0; i < len; i++) {
            if(b[start+i] != 0) return false;
        }
        return true;
    }

    // Returns the ordered full 128-bit SIDs in a uSID carrier, or null if the address
    // is to be treated as a full SID (no matching block, a non-zero byte after the
    // last complete uSID, a non-zero uSID after an end marker, or no uSIDs at all).
    private static List<Ipv6Address> expandUsid(Ipv6Address destination) {
        // Example with scheme F3216 and a prefix starting 20 01 0d b8: the destination
        // 2001:db8:100:200:: has block 2001:db8 and slots 0100 and 0200, followed by zero slots
        // that mark the end. This gives the SIDs 2001:db8:100:: and 2001:db8:200::. Only the first
        // blockBytes of the prefix are compared.
        byte[] d = destination.getAddress();
        byte[] p = srv6Prefix.getAddress();
        int blockBytes = srv6Scheme.blockBytes;
        int unitBytes = srv6Scheme.unitBytes;

        // require destination to start with the configured block
        for(int i = 0; i < blockBytes; i++) {
            if(d[i] != p[i]) return null;
        }
        // uSID region is everything from after the fixed block up to the last
        // complete micro-SID
        int regionSize = 16 - blockBytes;
        // regionEnd rounds the space after the block down to whole uSIDs. F4832 has 6 block bytes
        // and 4-byte uSIDs, so the remaining 10 bytes hold two uSIDs, regionEnd is 14, and bytes
        // 14–15 must be zero.
        int regionEnd = blockBytes + (regionSize / unitBytes) * unitBytes;
        // bytes beyond the last complete micro-SID must be zero
        for(int i = regionEnd; i < 16; i++) {
            if(d[i] != 0) return null;
        }

        // scan the micro-SID slots, reconstructing a SID for each non-zero slot
        List<Ipv6Address> sids = new ArrayList<>();
        boolean sawEnd = false;
        for(int pos = blockBytes; pos < regionEnd; pos += unitBytes) {
            // An all-zero slot marks the end. Later zero slots are accepted, but a non-zero slot
            // after the end marker rejects the address.
            if(isZeroRange(d, pos, unitBytes)) {
                // End-of-Container marker
                sawEnd = true;
            } else {
                // a non-zero uSID after the end marker means the carrier layout is
                // inconsistent with the configured scheme, don't decompress
                if(sawEnd) return null;
                byte[] sid = new byte[16];
                System.arraycopy(d, 0, sid, 0, blockBytes);
                System.arraycopy(d, pos, sid, blockBytes, unitBytes);
                sids.add(new Ipv6Address(sid));
            }
        }
        // An address with no non-zero slot, including one that is exactly the block, is not a
        // carrier; it yields null so callers keep it as a full SID.
        return sids.isEmpty() ? null : sids;
    }

    /**
     * Static fields initialise in textual order, and this one comes after srv6Prefix and
     * srv6Scheme, so both are already parsed. Moving it above them would see both as null and
     * always give false.
     */
    private static final boolean srv6Enabled = (srv6Prefix != null) && (srv6Scheme != null);
    private static final int noOffset = -1;

	/**
	 * ASN.1 BER tag bytes that decodeSnmp expects in turn: a SEQUENCE wrapping the message, an
	 * INTEGER version and an OCTET STRING community.
	 */
	static final byte asnSequenceTag = 0x30;
	static final byte asnIntegerTag = 0x02;
	static final byte asnOctetStringTag = 0x04;

    /**
     * Records the fixed 40-byte IPv6 header, walks the extension headers listed in the loop
     * condition, and picks the next layer from the final next-header value. Routing headers of
     * types 2 and 4 are partly decoded, fragment headers mark non-first fragments, and destination
     * options are searched for the SciTag option when that is enabled. Every other extension
     * header is skipped by its length field. With SRv6 enabled, the destination and each SRH
     * segment are expanded from uSID carriers into the ordered path stored as ip6routesrpath.
     */
    private void decodeIpv6(int idx) {
        int offset = buffer.position();
        // The version is peeked rather than read, so a value other than 6 leaves the position
        // unchanged, and UNKNOWN then stops the walk.
        int ver = (buffer.get(buffer.position()) >>> 4) & 0x0F;
        if(ver != 6) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        int flow1 = buffer.getInt();
        // The traffic class is bits 20–27 of the first word and the flow label is the low 20 bits.
        // 0x6B812345 gives traffic class 0xB8 (DSCP 46, ECN 0) and flow label 0x12345.
        int tclass = (flow1 >>> 20) & 0xFF;
        int flowlabel = flow1 & 0x000FFFFF;
        int dscp = (tclass >>> 2) & 0x3F;
        int ecn = tclass & 0x03;
        
        int payloadlength = unsignedShort(buffer.getShort());
        int nexthdr = unsignedByte(buffer.get());
        int hoplimit = unsignedByte(buffer.get());
        Ipv6Address ipsrc = new Ipv6Address(buffer);
        Ipv6Address ipdst = new Ipv6Address(buffer);

        stack.add("ip6");
        sink.set("ip6_offset", offset - startPosition, idx);
        sink.set("ip6tos", bitString(tclass,8), idx);
        sink.set("ip6ecn", bitString(ecn,2), idx);
        sink.set("ip6dscp", dscp, idx);
        sink.set("ip6dscpname", SflowCounterDecoder.dscpName(dscp), idx);
        sink.set("ip6flowlabel", flowlabel, idx);
        sink.set("ip6ttl", hoplimit, idx);
        sink.set("ip6source", ipsrc, idx);
        sink.set("ip6destination", ipdst, idx);
        sink.set("ip6bytes", payloadlength, idx);

        boolean fragment = false;
        List<Integer> ip6exts = null;
        // segment routing path: starts with the expanded uSIDs of the destination
        // (when it is a uSID carrier), then each SRH segment list is appended
        List<Ipv6Address> srhSegments = (srv6Enabled ? expandUsid(ipdst) : null);
 
        // Each pass consumes one extension header and replaces nexthdr with the value that header
        // carried, so chains such as hop-by-hop, then routing, then fragment are followed in
        // order. The values walked are kept in ip6exts.
        while( nexthdr == 0 || // Hop-by-Hop Options
               nexthdr == 43 || // Routing Header
               nexthdr == 44 || // Fragment Header
               nexthdr == 51 || // Authentication Header (AH)
               nexthdr == 60 || // Destination Options
               nexthdr == 135 || // Mobility Header
               nexthdr == 139 || // HIP Header
               nexthdr == 140 || // Shim6 Header
               nexthdr == 253 || // EXPERIMENTAL
               nexthdr == 254) { // EXPERIMENTAL        
            
            if(ip6exts == null) ip6exts = new ArrayList<Integer>();
            ip6exts.add(nexthdr);
            if(nexthdr == 43) {
                int nh = unsignedByte(buffer.get());
                int len = unsignedByte(buffer.get());
                int rt = unsignedByte(buffer.get());
                int ls = unsignedByte(buffer.get());
                sink.set("ip6routetype", rt, idx);
                sink.set("ip6routesegsleft", ls, idx);
                    
                // Type 2 with length 2 and one segment left is read as a 4-byte reserved word and
                // one address: 24 bytes in all, counting the 4 already read.
                if(rt == 2 && len == 2 && ls == 1) {
                    int reserved = buffer.getInt();
                    Ipv6Address homeAddress = new Ipv6Address(buffer);
                    sink.set("ip6routehome", homeAddress, idx);
                } else if(rt == 4) {
                    int lastEntry = unsignedByte(buffer.get());
                    int flags = unsignedByte(buffer.get());
                    int tag = unsignedShort(buffer.getShort());
                    // Type 4: after the 8-byte fixed part, len*8 bytes hold lastEntry + 1 segments
                    // of 16 bytes each, then TLVs. So len 6 with lastEntry 2 leaves optlen 0.
                    int optlen = (len*8) - ((lastEntry+1)*16);
                    Ipv6Address[] segments = (ls > 0 ? new Ipv6Address[ls] : null);
                    StringBuilder sb = new StringBuilder();
                    for(int i=0; i <= lastEntry;i++) {
                        if(i > 0) sb.append('-');
                        Ipv6Address sg = new Ipv6Address(buffer);
                        sb.append(sg.toString());
                        // All entries go into ip6routesrsegments, but only entries with an index
                        // below ls are kept for the path.
                        if(segments != null && i < ls) segments[i] = sg;
                    }
                    buffer.position(buffer.position() + optlen); // skip TLV options
                    sink.set("ip6routesrflags", bitString(flags,8), idx);
                    sink.set("ip6routesrtag", tag, idx);
                    sink.set("ip6routesrlastentry", lastEntry, idx);
                    sink.set("ip6routesrsegments", sb.toString(), idx);
                    sink.set("ip6routesroptlen", optlen, idx);
                    if(segments != null) {
                        if(srhSegments == null) srhSegments = new ArrayList<Ipv6Address>();
                        // segment list is recorded final -> previous -> ... -> first
                        for(int i = segments.length-1; i >= 0; i--) {
                            // With SRv6 on, a segment that is a uSID carrier contributes its
                            // expanded SIDs; any other segment is appended as it is.
                            if(srv6Enabled) {
                                List<Ipv6Address> sids = expandUsid(segments[i]);
                                if(sids != null) srhSegments.addAll(sids);
                                else srhSegments.add(segments[i]);
                            } else {
                                srhSegments.add(segments[i]);
                            }
                        }
                    }
                } else {
                    // Other routing types: 4 header bytes have been read, so len*8 + 4 more
                    // complete the 8 + len*8 byte header.
                    buffer.position(buffer.position() + len * 8 + 4); // skip
                }
                nexthdr = nh;
            } else if(nexthdr == 44) { // fragment header
                // The fragment header is 8 bytes. The offset is the top 13 bits of the 16-bit
                // field and M is its low bit. Only a non-zero offset stops the walk, so a first
                // fragment with M set is still followed.
                int nh = unsignedByte(buffer.get());
                int reserved = unsignedByte(buffer.get());
                int tmp = unsignedShort(buffer.getShort());
                int id = buffer.getInt();
                int fragoffset = (tmp >>> 3) & 0x1fff;
                int fragM = (tmp & 0x1);
                sink.set("ip6fragoffset", fragoffset, idx);
                sink.set("ip6fragm", (fragM == 1), idx);
                fragment = (fragoffset > 0);
                nexthdr = nh;
            } else if(nexthdr == 60 && decodeIp6SciTag) { // destination options header
                int nh = unsignedByte(buffer.get());
                int destOptionLength = unsignedByte(buffer.get());
                // The header is 8 + len*8 bytes and 2 are already read, hence the +6. Option type
                // 0 is a single pad byte with no length byte, and every other option is skipped by
                // its length.
                int skipLength = (destOptionLength * 8) + 6;
                int endHeaders = buffer.position() + skipLength;
                while(buffer.position() < endHeaders) {
                    int optionType = unsignedByte(buffer.get());
                    if(optionType == 0) continue; // padding
                    int optionLength = unsignedByte(buffer.get());
                    // SciTag is option type 30 with 3 data bytes, stored as "<16-bit id>.<byte>";
                    // 0x0102 followed by 0x00 gives "258.0".
                    if(optionType == 30 && optionLength == 3) {
                        // SciTag option
                        int redBlueID = unsignedShort(buffer.getShort());
                        int reservedMonitorState = unsignedByte(buffer.get());
                        sink.set("ip6scitag", Integer.toString(redBlueID) + '.' + Integer.toString(reservedMonitorState), idx);
                    } else {
                        buffer.position(buffer.position() + optionLength);
                    }
                }
                nexthdr = nh;
            } else {
                int nh = unsignedByte(buffer.get());
                int len = unsignedByte(buffer.get());
                // Same rule: 8 + len*8 bytes in all, with 2 already read; AH (51) is instead
                // (len + 2) * 4 bytes in all.
                int skipLength = (nexthdr == 51) ? ((len + 2) * 4) - 2 : (len * 8) + 6;
                // A destination options header with len 1 skips 14 more bytes; an AH with len 4
                // skips 22.
                buffer.position(buffer.position() + skipLength);
                nexthdr = nh;
            }
        }
            
        // The path is stored joined with '-' in travel order: the expanded destination SIDs first,
        // then each SRH's segments in the order they were added.
        if(srhSegments != null) {
            StringBuilder path = new StringBuilder();
            for(Ipv6Address seg : srhSegments) {
                if(path.length() > 0) path.append('-');
                path.append(seg.toString());
            }
            sink.set("ip6routesrpath", path.toString(), idx);
        }
        sink.set("ip6nexthdr", nexthdr, idx);
        if(ip6exts != null) {
            StringBuilder sb = new StringBuilder();
            for(int i=0;i < ip6exts.size();i++) {
                if(i > 0) sb.append('-');
                sb.append(Integer.toString(ip6exts.get(i)));
            }
            sink.set("ip6extensions", sb.toString(), idx);
        }

        if(fragment) {
            headerType = HeaderType.UNKNOWN;
            return;            
        }

        // The IPv6 payload length excludes the 40-byte fixed header but includes extension
        // headers, so the packet ends at offset + 40 + payload length.
        payloadLimit = offset + payloadlength + 40;

        switch(nexthdr) {
        case 1:
            headerType = HeaderType.ICMP;
            break;
        case 4:
            headerType = HeaderType.IPv4;
            break;
        case 6:
            headerType = HeaderType.TCP;
            break;
        case 17:
            headerType = HeaderType.UDP;
            break;
        case 41:
            headerType = HeaderType.IPv6;
            break;
        case 47:
            headerType = HeaderType.GRE;
            break;
        case 50:
            headerType = HeaderType.ESP;
            break;
        case 58:
            headerType = HeaderType.ICMP6;
            break;
        default:
            headerType = HeaderType.UNKNOWN;
            break;
        }
    }
    
    /**
     * Records the ICMP type and code, and the sequence number of echo messages. For destination
     * unreachable it also records the part of the quoted IPv4 header that names what could not be
     * reached. One request is counted and the walk ends here.
     */
    private void decodeIcmp(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        
        stack.add("icmp");
        sink.put("requests", SflowCounterDecoder.ONE);
        sink.set("icmp_offset", offset - startPosition, idx);

        int type = unsignedByte(buffer.get());
        int code = unsignedByte(buffer.get());
        int checksum = buffer.getShort();
        sink.set("icmptype", type, idx);
        sink.set("icmpcode", code, idx);

        if(type == 8 || type == 0) {
            // echo reply or request
            int echoId = buffer.getShort();
            int echoSeqNo = buffer.getShort();
            sink.set("icmpseqno", unsignedShort((short)echoSeqNo), idx);
        }

        // The quoted packet follows a 4-byte unused word. Its IPv4 header is read in full, options
        // included, so that the port numbers after it line up for code 3.
        if(type == 3) {
            // unreachable
            // skip past enough information to get sourcePort & destinationPort in TCP/UDP
            int invalid = buffer.getInt();
            int ipVerLen = buffer.get();
            int ipVersion = (ipVerLen >>> 4) & 0x000F;
            if(ipVersion != 4) return; // no IPv4 header, so no useful information
            int ihl = ipVerLen & 0x000F;
            int tos = buffer.get();
            int len = buffer.getShort();
            int id = buffer.getShort();
            int fragoff = buffer.getShort();
            int ttl = buffer.get();
            int protocol = buffer.get();
            int ipchk = buffer.getShort();
            IpV4Address ipsrc = new IpV4Address(buffer);
            IpV4Address ipdst = new IpV4Address(buffer);
            if(ihl > 5) {
                // skip options
                for(int l = 5; l < ihl; l++) buffer.getInt();
            }
            switch(code) {
                case 0: // Net Unreachable
                    sink.set("icmpunreachablenet", ipdst, idx);
                    break;
                case 1: // Host Unreachable
                    sink.set("icmpunreachablehost", ipdst, idx);
                    break;
                case 2: // Protocol Unreachable
                    // protocol was read as a signed byte, so it is cast back and widened to give
                    // 0..255.
                    sink.set("icmpunreachableprotocol", unsignedByte((byte)protocol), idx); // ipv4 protocol #
                    break;
                case 3: // Port Unreachable
                    int destinationPort;
                    // Only TCP and UDP ports are stored, as "tcp_<port>" or "udp_<port>"; other
                    // protocols store nothing for code 3.
                    int sourcePort = buffer.getShort() & 0xFFFF;
                    destinationPort = (buffer.getShort() & 0xFFFF);
                    switch(protocol) {
                    case 6: // TCP
                        sink.set("icmpunreachableport", "tcp_" + Integer.toString(destinationPort), idx);
                        break;
                    case 17: // UDP
                        sink.set("icmpunreachableport", "udp_" + Integer.toString(destinationPort), idx);
                        break;
                    }
                    break;
                default:
                    break;            
            }
        }
    }

    /**
     * Records the ICMPv6 type and code, plus type-specific fields for echo, listener
     * query/report/done, router advertisement, neighbour solicitation and advertisement, and
     * redirect messages. For type 1 it then reads the quoted IPv6 header, skips that packet's
     * extension headers, and records the address or port involved. One request is counted and the
     * walk ends here.
     */
    private void decodeIcmp6(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;

        stack.add("icmp6");
        sink.put("requests", SflowCounterDecoder.ONE);
        
        sink.set("icmp6_offset", offset - startPosition, idx);

        int type = unsignedByte(buffer.get());
        int code = unsignedByte(buffer.get());
        int checksum = buffer.getShort();
        sink.set("icmp6type", type, idx);
        sink.set("icmp6code", code, idx);
		
        if(type == 128 || type == 129) {
            int echoId = buffer.getShort();
            int echoSeqNo = buffer.getShort();
            sink.set("icmp6seqno", unsignedShort((short)echoSeqNo), idx);
        } else if(type == 130 || type == 131 || type == 132) {
			int maxResp = buffer.getShort();
			int reserved = buffer.getShort();
			Ipv6Address mip6 = new Ipv6Address(buffer);
            sink.set("icmp6mldmaxrespdelay", unsignedShort((short)maxResp), idx);
            sink.set("icmp6mldaddress", mip6, idx);
		} else if(type == 134) {
            int hopLimit = buffer.get();
            int flags = buffer.get();
            // Flag bits 0x80 and 0x40 are stored as managed and other configuration; the lifetime
            // and timers are widened to unsigned before storing.
            boolean m = (flags & 0x80) != 0;
            boolean o = (flags & 0x40) != 0;
            int routerLifetime = buffer.getShort();
			int reachableTime = buffer.getInt();
            int retransTime = buffer.getInt();            
            sink.set("icmp6racurhoplim", unsignedByte((byte)hopLimit), idx);
            sink.set("icmp6ramanagedconfig", m, idx);
            sink.set("icmp6raotherconfig", o, idx);
            sink.set("icmp6ralifetime", unsignedShort((short)routerLifetime), idx);
            sink.set("icmp6rareachabletime", unsignedInt(reachableTime), idx);
            sink.set("icmp6raretranstimer", unsignedInt(retransTime), idx);
		} else if(type == 135) {
			int reserved = buffer.getInt();
			Ipv6Address target = new Ipv6Address(buffer);
			sink.set("icmp6nstarget", target, idx);
		} else if(type == 136) {
			int flags = buffer.getInt();
            // The neighbour advertisement flags are the top three bits of the first word.
            boolean r = (flags & 0x80000000) != 0;
            boolean s = (flags & 0x40000000) != 0;
            boolean o = (flags & 0x20000000) != 0;
			Ipv6Address target = new Ipv6Address(buffer);
            sink.set("icmp6narouter", r, idx);
            sink.set("icmp6nasolicit", s, idx);
            sink.set("icmp6naoverride", o, idx);
			sink.set("icmp6natarget", target, idx);
		} else if(type == 137) {
			int reserved = buffer.getInt();
			Ipv6Address target = new Ipv6Address(buffer);
			Ipv6Address destn = new Ipv6Address(buffer);
			sink.set("icmp6redirecttarget", target, idx);
			sink.set("icmp6redirectdestination", destn, idx);
		}

        // Only type 1 goes on to the quoted packet; all other types end here.
        if(type != 1) return;

        // skip past enough information to get sourcePort & destinationPort in TCP/UDP
        int invalid = buffer.getInt();
        // peek at the version, it is part of the first word of the IPv6 header
        int ipv = buffer.get(buffer.position());
        int ipv6 = ((ipv & 0x000000F0) >>> 4);
        if(ipv6 != 6) {
            return; // no IPv6 header, so no useful information
        }

        int flow1 = buffer.getInt();
        int payloadLength = unsignedShort(buffer.getShort());
        int nextHeader = unsignedByte(buffer.get());
        int hopLimit = unsignedByte(buffer.get());
        Ipv6Address src128 = new Ipv6Address(buffer);
        Ipv6Address dest128 = new Ipv6Address(buffer);

        int destinationPort;
        int sourcePort;
        
        // Extension headers of the quoted packet are skipped with the 8 + len*8 rule, or
        // (len + 2) * 4 for AH, so the ports can be read after them.
        while(true) {
            if(    nextHeader ==  0 || // Hop-by-Hop Options
                nextHeader == 43 || // Routing Header
                nextHeader == 44 || // Fragment Header
                nextHeader == 51 || // Authentication Header (AH)
                nextHeader == 60 || // Destination Options
                nextHeader == 135 || // Mobility Header
                nextHeader == 139 || // HIP Header
                nextHeader == 140 || // Shim6 Header
                nextHeader == 253 || // EXPERIMENTAL
                nextHeader == 254) { // EXPERIMENTAL        
                        
                    // AH gives its length in 4-byte units minus 2; the others give theirs in
                    // 8-byte units after the first 8. In both cases 2 bytes are already read.
                    boolean ah = nextHeader == 51;
                    nextHeader = unsignedByte(buffer.get());
                    int destOptionLength = unsignedByte(buffer.get());
                    int skipLength = ah ? ((destOptionLength + 2) * 4) - 2 : (destOptionLength * 8) + 6;
                    buffer.position(buffer.position() + skipLength);
            } else {
                break;
            }
        }        
        switch(type) {
        case 1:
            switch(code) {
            // Destination Unreachable
            case 0: // No Route To Destination
                sink.set("icmp6unreachablenoroute", dest128, idx);
                break;
            case 1: // commmunication with destination administratively prohibited
                sink.set("icmp6unreachableprohibited", dest128, idx);
                break;
            case 2: // beyond scope of source address
                sink.set("icmp6unreachablebeyondscope", dest128, idx);
                break;
            case 3: // address Unreachable.
                sink.set("icmp6unreachableaddress", dest128, idx);
                break;
            case 4: // port Unreachable
                // The ports follow the last skipped extension header; only TCP and UDP results are
                // stored.
                sourcePort = buffer.getShort() & 0xFFFF;
                destinationPort = (buffer.getShort() & 0xFFFF);
                switch(nextHeader) {
                case 6: // TCP
                    sink.set("icmp6unreachableport", "tcp_" + Integer.toString(destinationPort), idx);
                    break;
                case 17: // UDP
                    sink.set("icmp6unreachableport", "udp_" + Integer.toString(destinationPort), idx);
                    break;
                }
                break;
            case 5: // source address failed ingress/egress policy
                sink.set("icmp6unreachablesourcepolicy", src128, idx);
                break;
            case 6: // reject route to destination
                sink.set("icmp6unreachablerejectroute", dest128, idx);
                break;
            default:
                break;
            }            
        }
    }

    /**
     * True for 80, 8080 and 8008. decodeTcp uses it to choose the HTTP decoder, and decodeHttp
     * uses it to tell requests from responses.
     */
    private boolean isHttpPort(int port) {
        switch(port) {
        case 80:
        case 8080:
        case 8008:
            return true;
        }
        return false;
    }

	// Normalise the received TTL to its likely initial value, so paths that differ
	// by only a few hops still share a key - used for NTF (below).
	private static int ttlBucket(int ttl) {
		// Rounds up to the next of 32, 64, 128, 192 or 255: a TTL of 57 gives 64, and 200 gives
		// 255.
		if(ttl <= 32)  return 32;
		if(ttl <= 64)  return 64;
		if(ttl <= 128) return 128;
		if(ttl <= 192) return 192;
		return 255;
	}

	// Number of data bytes of a TCP option to include in the options string, given
	// the option kind. 0 includes no data, -1 drops the option (along with the no-ops
	// immediately before it), 255 includes all of its data.
	private static int tcpOptionLength(int type, byte[] opts, int pos) {
		// Kind 30 looks at the high nibble of its third byte: 0 selects 2 data bytes and anything
		// else selects 1, so a third byte of 0x81 gives 1. Kinds 253 and 254 are dropped when
		// bytes 2–3 read 0xF989, and otherwise contribute 2 bytes. Both return 0 when the option
		// is cut short by the end of the array.
		int len = opts.length;
		switch(type) {
			case 2:
			case 8:
			case 19:
			case 29:
				return 0;
			case 34:
				return -1;
			case 30:
				return (pos + 2 < len) ? ((opts[pos + 2] & 0xFF) >> 4) == 0 ? 2 : 1 : 0;
			case 253:
			case 254:
				return (pos + 3 < len) ? (((opts[pos + 2] & 0xFF) << 8) | (opts[pos + 3] & 0xFF)) == 0xF989 ? -1 : 2 : 0;
			default:
				return 255;
		}
	}

	// The TCP options as lower case hex: each option kind followed by the selected
	// data bytes, stopping at the end of option list or a zero length.
	private static String tcpOptionsString(byte[] opts) {
		// Example: 02 04 05 b4 01 01 04 02 gives "02" for kind 2 with no data, "01" twice for the
		// no-ops, then "04" for a 2-byte option, so the result is "02010104". skipMarker remembers
		// where a run of no-ops began, so a dropped option that follows can erase them. truncate
		// hides any no-ops directly after a dropped option.
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int len = opts.length;
		Integer skipMarker = null;
		boolean truncate = false;
		while(pos < len) {
			int type = opts[pos] & 0xFF;
			if(type == 1) {
				// no-op, omitted directly after a dropped option
				if(truncate) {
					pos++;
					continue;
				}
				if(null == skipMarker) skipMarker = sb.length();
				sb.append("01");
				pos++;
				continue;
			}
			// Kinds 0 and 1 never reach tcpOptionLength; kind 0 is handled below with olen 0.
			int olen = (type > 1) ? tcpOptionLength(type, opts, pos) : 0;
			if(olen == -1) {
				// a dropped option also removes the no-ops immediately before it
				if(null != skipMarker) sb.setLength(skipMarker);
				truncate = true;
			} else {
				truncate = false;
			}
			skipMarker = null;
			if(type == 0) {
				// end of option list
				sb.append("00");
				break;
			}
			if(olen != -1) {
				sb.append(String.format("%02x", type));
				if(pos + 1 < len) {
					int optlen = opts[pos + 1] & 0xFF;
					if(optlen != 0) {
						if(optlen > 2 && olen > 0) {
							// include up to olen data bytes
							int data = Math.min(Math.min(pos + optlen, len) - (pos + 2), olen);
							for(int d = 0; d < data; d++) {
								sb.append(String.format("%02x", opts[pos + 2 + d] & 0xFF));
							}
						}
						// A length of 0 falls through to the final break, because stepping by 0
						// would never advance.
						pos += optlen;
						continue;
					}
				}
			} else if(pos + 1 < len) {
				int optlen = opts[pos + 1] & 0xFF;
				if(optlen != 0) {
					pos += optlen;
					continue;
				}
			}
			break;
		}
		return sb.toString();
	}

	// The leading 12 hex characters of the SHA-256 hash of a string - a
	// stable 48bit identifier.
	private static String hashId(String s) {
		// Hashes the US-ASCII bytes of the string and prints the first 6 digest bytes as 12 hex
		// digits, so equal option strings always give equal ids.
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < 6; i++) sb.append(String.format("%02x", digest[i]));
			return sb.toString();
		} catch(NoSuchAlgorithmException ex) {
			// Returns null only when SHA-256 is unavailable; ntfKey then builds no key.
			return null;
		}
	}

	// Build an NTF value of the form flags_ttl_window_optionsDigest, or null if it
	// can not (e.g. no TTL was decoded). Called only for SYN (non-SYN-ACK) segments.
	private String ntfKey(int tcpOffset, short offsetFlags, short window, int dataOffset) {
		// TTL of the packet that carried the TCP layer
		Object ttlval = null;
		// The layer just before "tcp" on the stack decides whose TTL is used. headerCounts gives
		// the index of the most recent IPv4 or IPv6 header, which is the one carrying this
		// segment. Any other layer leaves ttlval null, and no key is built.
		switch(stack.get(stack.size() - 2)) {
		case "ip":
			ttlval = sink.get(FlowKeyStore.keyName("ipttl", headerCounts.get(HeaderType.IPv4)));
			break;
		case "ip6":
			ttlval = sink.get(FlowKeyStore.keyName("ip6ttl", headerCounts.get(HeaderType.IPv6)));
			break;
		}
		int ttl = 0;
		if(ttlval instanceof Number) ttl = ttlBucket(((Number) ttlval).intValue());
		// ttlBucket never returns 0, so this rejects only a missing or non-numeric TTL.
		if(ttl == 0) return null;
		String options = "";
		if(dataOffset > 5) {
			byte[] opts = new byte[(dataOffset - 5) * 4];
			// decodeTcp has already walked past the options, so they are read again from tcpOffset
			// + 20 and the position is restored afterwards.
			int mark = buffer.position();
			// options begin after the 20 byte fixed TCP header
			try {
				buffer.position(tcpOffset + 20);
				buffer.get(opts);
				options = tcpOptionsString(opts);
			} finally {
				buffer.position(mark);
			}
		}
		String digest = hashId(options);
		if(null == digest) return null;
		// Example: offset/flags 0xA002 keeps 0x002 as "2", TTL 57 becomes 64 and the window is
		// 64240, giving "2_64_64240_" followed by the 12-digit digest.
		return Integer.toString(offsetFlags & 0x0FFF) + "_"
				+ Integer.toString(ttl) + "_"
				+ unsignedShort(window) + "_"
				+ digest;
	}

    /**
     * Records the TCP header fields, lists the option kinds, and computes payload bytes from
     * payloadLimit. It optionally builds the NTF key for SYN segments, then picks HTTP or DNS by
     * port. The data offset is in 4-byte words, so 8 means 12 bytes of options.
     */
    private void decodeTcp(int idx) {
        int offset = buffer.position();
        stack.add("tcp");
        sink.set("tcp_offset", offset - startPosition, idx);

        int sourcePort = buffer.getShort() & 0xFFFF;
        sink.set("tcpsourceport", sourcePort, idx);
        int destinationPort = buffer.getShort() & 0xFFFF;
        sink.set("tcpdestinationport", destinationPort, idx);
        int seqno = buffer.getInt();
        sink.set("tcpseqno", unsignedInt(seqno), idx);
        int ackno = buffer.getInt();
        sink.set("tcpackno", unsignedInt(ackno), idx);
        int tcpoffsetflags = buffer.getShort();
        // The low 9 bits are the flag bits, so 0x012 is SYN+ACK and 0x002 is a bare SYN.
        int flags = (tcpoffsetflags & 0x1FF);
        sink.set("tcpflags", bitString(flags,9), idx);
        int dataOffset = ((tcpoffsetflags >>> 12) & 0x0F);
        sink.set("tcpoffset", dataOffset, idx);
        int window = buffer.getShort();
        sink.set("tcpwindow", unsignedShort((short)window), idx);
        int checksum = buffer.getShort();
        int urgent = buffer.getShort();
        if(dataOffset > 5) {
            // there are options
            int endoffset = buffer.position() + ((dataOffset-5)*4);
			StringBuilder sb = null;
            while(buffer.position() < endoffset) {
                // Each option kind is listed in tcpopts as decimal, joined by '-', for example
                // "2-1-1-4". An unlisted kind jumps to the end of the options.
                int tag = unsignedByte(buffer.get());
                if(null == sb) sb = new StringBuilder();
				else sb.append('-');
				sb.append(Integer.toString(tag));
                switch(tag) {
                case 0: // end of options
                    buffer.position(endoffset);
                    break;
                case 1: break; // no-op
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
				case 8:
				case 9:
				case 10:
				case 14:
				case 15:
				case 18:
				case 19:
				case 27:
				case 28:
				case 30:
				case 34:
					int optlen = unsignedByte(buffer.get());
					// A length below 2 cannot cover the option's own kind and length bytes, so the
					// rest of the options is skipped. Longer options never move past endoffset.
					if(optlen >= 2) buffer.position(Math.min(buffer.position() + optlen - 2, endoffset));
					else  buffer.position(endoffset);
                    break;
                default: // don't understand option, so skip the rest
                    buffer.position(endoffset);
                }
            }
			if(null != sb) sink.set("tcpopts", sb.toString(), idx);
			sink.set("tcpoptbytes",(dataOffset-5)*4, idx);
			// Makes sure the payload starts at the data offset, whatever the option scan did.
			if(buffer.position() != endoffset) buffer.position(endoffset);
        }

        // payloadLimit comes from the enclosing IP header. For example, IPv4 at offset 14 with
        // total length 60 sets 74, and a TCP header ending at 54 then gives 20 payload bytes.
        int payloadBytes = payloadLimit - buffer.position();
        sink.set("tcppayloadbytes", payloadBytes, idx);

        // NTF - record only SYN (not SYN-ACK) segments
        if(decodeNtf && (flags & 0x12) == 0x02) {
            // (flags & 0x12) == 0x02 keeps SYN without ACK, so only the opening segment of a
            // connection gets a key.
            String ntf = ntfKey(offset, (short) tcpoffsetflags, (short) window, dataOffset);
            if(null != ntf) sink.set("tcpntf", ntf, idx);
        }

        // HTTP ports are checked before 53, so a segment between ports 80 and 53 goes to
        // decodeHttp.
        if(isHttpPort(sourcePort) || isHttpPort(destinationPort)) {
            headerType = HeaderType.HTTP;
        } else if (sourcePort == 53 || destinationPort == 53) {
            headerType = HeaderType.DNS;
        } else {
            headerType = HeaderType.UNKNOWN;
        }
    }

    /**
     * True for ports 80 and 443. decodeUdp tests this after its other port rules, so only UDP on
     * these ports that no earlier rule matched reaches the QUIC decoder.
     */
    private boolean isQuicPort(int port) {
		return port == 80 || port == 443;
    }

    /**
     * Records the UDP header and picks the next decoder from the ports in a fixed priority order,
     * where the first matching rule wins. Source 53 with destination 4789 goes to DNS, because the
     * DNS rule comes before VXLAN. Some rules accept either port, while GTP, VXLAN, VXLAN-GPE,
     * GENEVE, AVTP, IBBT and UET check only the destination.
     */
    private void decodeUdp(int idx) {
        int offset = buffer.position();
        stack.add("udp");
        sink.set("udp_offset", offset - startPosition, idx);

        int sourcePort = buffer.getShort() & 0xFFFF;
        sink.set("udpsourceport", sourcePort, idx);
        int destinationPort = buffer.getShort() & 0xFFFF;
        sink.set("udpdestinationport", destinationPort, idx);
        int size = buffer.getShort();
        sink.set("udpbytes", unsignedShort((short)size), idx);
        int checksum = buffer.getShort();

        if(sourcePort == 19 || destinationPort == 19) {
            // CHARGEN
            headerType = HeaderType.CHARGEN;
        } else if(sourcePort == 53 || destinationPort == 53) {
            headerType = HeaderType.DNS;
        } else if(sourcePort == 123 || destinationPort == 123) {
            // NTP protocol
            headerType = HeaderType.NTP;
        } else if(sourcePort == 161 || destinationPort == 161) {
            // SNMP protocol
            headerType = HeaderType.SNMP;
        } else if (sourcePort == 1900 || destinationPort == 1900) {
            // SSDP protocol
            headerType = HeaderType.SSDP;
        } else if(destinationPort == 2152) {
            // GTP-U encapsulation
            headerType = HeaderType.GTP;
        } else if(destinationPort == 8472 || destinationPort == 4789) {
            // VXLAN protocol
            headerType = HeaderType.VXLAN;
        } else if(destinationPort == 4790) {
            // VXLAN-GPE protocol
            headerType = HeaderType.VXLANGPE;
        } else if(destinationPort == 6081) {
            // GENEVE protocol
            headerType = HeaderType.GENEVE;
        } else if(destinationPort == 3544 || sourcePort == 3544) {
            // Teredo tunneling
            headerType = HeaderType.IPv6;
        } else if(destinationPort == 5060 || sourcePort == 5060) {
            // Session Initiation Protocol 
            headerType = HeaderType.SIP;
        } else if(destinationPort == 67 && sourcePort == 68) {
            // DHCP client to server
            headerType = HeaderType.DHCP;
        } else if(destinationPort == 68 && sourcePort == 67) {
            // DHCP server to client
            headerType = HeaderType.DHCP;
        } else if(destinationPort == 17220 || destinationPort == 17221) {
            // AVTP
            headerType = HeaderType.AVTP;          
		} else if(destinationPort == 4791) {
			// IBBT
			headerType = HeaderType.IBBT;
		} else if(destinationPort == 4793) {
			// UET
			headerType = HeaderType.UET;
		} else if (isQuicPort(sourcePort) || isQuicPort(destinationPort)) {
			headerType = HeaderType.QUIC;
        } else if(destinationPort > 1024 && sourcePort > 1024) {
            // use port alignment to determine whether RTP or RTCP
            if((destinationPort & 1) == 0 && (sourcePort & 1) == 0) {
                // RTP
                headerType = HeaderType.RTP;
            } else if((destinationPort & 1) == 1 && (sourcePort & 1) == 1) {
                // RTCP
                headerType = HeaderType.RTCP;
            } else {
                // Mixed parity, for example 5004 and 5005, fits neither RTP nor RTCP and ends the
                // walk.
                headerType = HeaderType.UNKNOWN;
            }
        } else {
            headerType = HeaderType.UNKNOWN;
        }
    }

    /**
     * Reads a BER length. A first byte below 0x80 is the length itself; otherwise its low 7 bits
     * count the length bytes that follow, so 0x82 0x01 0x2C gives 300. A count of 4 or more reads
     * none of those bytes and returns 0, as does 0x80.
     */
    int readBerLength() {
        int len = 0;
        int bitmask = 0x7F;
        byte b = buffer.get();
        if((b & 0x80) != 0) {
            // long-form
            int numBytes = b & bitmask;
            if(numBytes < 4) {
                for(int i=0;i < numBytes;i++) {
                    len = (len << 8) | (buffer.get() & 0xFF);
                }
            }
        } else {
            // short-form
            len = b & bitmask;
        }
        return len;
    }

	/**
	 * Reads the 12-byte common AVTP header. The top bit of the first byte selects control versus
	 * stream data, and the second byte holds the stream-id-valid bit and a 3-bit version that must
	 * be 0. Control packets store an 11-bit data length; stream data packets read 10 more bytes
	 * for the timestamps and the stream data length. Only stream data with subtype 0 continues
	 * into decodeIec61883.
	 */
	private void decodeAvtp(int idx) {
        int offset = buffer.position();
		int subtype = unsignedByte(buffer.get());
		int b2 = unsignedByte(buffer.get());
		int bottombits = unsignedShort(buffer.getShort());
		long streamId = buffer.getLong();

		boolean cd = (subtype & 0x80) != 0;
		subtype = subtype & 0x7f;
		boolean streamIdValid = (b2 & 0x80) != 0;
		int avtpversion = ((b2 >>> 4) & 0x07);
		if(avtpversion != 0) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
        stack.add("avtp");
		sink.set("avtp_offset", offset - startPosition, idx);
		sink.set("avtpsubtype", subtype, idx);
		sink.set("avtpversion", avtpversion, idx);
		if(streamIdValid) sink.set("avtpstreamid", Long.toHexString(streamId), idx);
		if(cd) {
			// For control packets the length is the low 11 bits, so 0x0814 gives 20.
			int lo11 = bottombits & 0x07ff;
			sink.set("avtpcontroldatalen", lo11, idx);
		} else {
			b2 = b2 & 0x0f;
			boolean gv = (b2 & 0x02) != 0;
			boolean tv = (b2 & 0x01) != 0;
			// In stream data the sequence number is the high byte of the last 16 bits. The low
			// nibble of byte 2 supplies tv (0x01) and gv (0x02), which decide whether the
			// timestamp and gateway values are stored.
			int sequencenumber = (bottombits >>> 8) & 0xff;
			boolean isochronous = (bottombits & 0x0f) != 0;
			int ts = buffer.getInt();
			int gw = buffer.getInt();
			int streamdatalen = buffer.getShort();
			sink.set("avtpseqno", sequencenumber, idx);
			sink.set("avtpstreamdatalen", unsignedShort((short)streamdatalen), idx);
			if(tv) sink.set("avtptimestamp",unsignedInt(ts), idx);
			if(gv) sink.set("avtpgateway", Integer.toHexString(gw), idx);
		}

		if(cd || subtype != 0) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
		headerType = HeaderType.IEC61883;
	}

	/**
	 * Reads the 2-byte header after AVTP: a 2-bit tag and 6-bit channel, then two 4-bit fields.
	 * Only tag 1 reads the following 8 bytes. SID, DBC and format are stored when the top bits of
	 * the first of those bytes are 0 and bits 3–4 of the fifth equal 2. The walk ends here.
	 */
	private void decodeIec61883(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;
		int iec1 = buffer.get();
		int iec2 = buffer.get();
		int tag = (iec1 >>> 6) & 0x03;
		int channel = iec1 & 0x3f;
		int dbs = (iec2 >>> 4) & 0x0f;
		int fn = iec2 & 0x0f;
		stack.add("iec61883");
		sink.set("iec61883_offset", offset - startPosition, idx);
		sink.set("iec61883tag", tag, idx);
		sink.set("iec61883channel", channel, idx);
		if(tag == 1) {
			int iec3 = buffer.get();
			int sid = iec3 & 0x3f;
			int dbc = unsignedByte(buffer.get());
			buffer.get();
			buffer.get();
			int iec7 = buffer.get();
			buffer.get();
			buffer.getShort();
			if(((iec3 >>> 6) & 0x03) == 0) {
				if(((iec7 >>> 3) & 0x03) == 2) {
					sink.set("iec61883sid", sid, idx);
					sink.set("iec61883dbs", dbc, idx);
					sink.set("iec61883fmt", iec7 & 0x3f, idx);
				}
			}
		}
	}

	/**
	 * Reads the fixed BOOTP fields: four 1-byte fields, a 4-byte xid, 2-byte secs and flags, four
	 * IPv4 addresses and the 16-byte client hardware address field, then the server name. When
	 * hlen is 6, the first 6 bytes of that field are stored as a MAC and the other 10 skipped;
	 * otherwise all 16 are skipped. The walk ends after DHCP.
	 */
	private void decodeDhcp(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;

        stack.add("dhcp");
        sink.set("dhcp_offset", offset - startPosition, idx);
                
		int opcode = unsignedByte(buffer.get());
		int htype = unsignedByte(buffer.get());
		int hlen = unsignedByte(buffer.get());
		int hops = unsignedByte(buffer.get());
		long xid = unsignedInt(buffer.getInt());
		int secs = unsignedShort(buffer.getShort());
		int flags = unsignedShort(buffer.getShort());
		sink.set("dhcpopcode", opcode, idx);
		sink.set("dhcphtype", htype, idx);
		sink.set("dhcphlen", hlen, idx);
		sink.set("dhcphops", hops, idx);
		sink.set("dhcpxid", xid, idx);
		sink.set("dhcpsecs", secs, idx);
		sink.set("dhcpflags", bitString(flags,16), idx);
		IpV4Address ciaddr = new IpV4Address(buffer);
		IpV4Address yiaddr = new IpV4Address(buffer);
		IpV4Address siaddr = new IpV4Address(buffer);
		IpV4Address giaddr = new IpV4Address(buffer);
		sink.set("dhcpciaddr", ciaddr, idx);
		sink.set("dhcpyiaddr", yiaddr, idx);
		sink.set("dhcpsiaddr", siaddr, idx);
		sink.set("dhcpgiaddr", giaddr, idx);
		if(hlen == 6) {
			MacAddress macAddr = new MacAddress(buffer);
			sink.set("dhcpchaddr", macAddr, idx);
			buffer.position(buffer.position() + 10); // skip padding
		} else {
			buffer.position(buffer.position() + 16);
		}
		// The server name field is 64 bytes. Reading stops at the first zero byte or at the buffer
		// end, so a short sample yields a truncated name rather than an underflow.
		int maxLen = Math.min(64, buffer.limit() - buffer.position());
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < maxLen; i++) {
			int ch = unsignedByte(buffer.get());
			if(ch == 0) break; // stop at null terminator
			sb.append((char)ch);
		}
		sink.set("dhcpsname", sb.toString(), idx);
	}
	
	/**
	 * Classifies the first byte of a QUIC packet: bit 0x40 must be set, and bit 0x80 selects a
	 * long or a short header. Long headers store the 2-bit packet type from bits 4–5 and the
	 * 4-byte version as decimal text. Short headers are stored as "1-rtt" with spin bit 0x20. For
	 * 0xC3 the header is long and the type is 0, "initial". The walk ends here.
	 */
	private void decodeQuic(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;
		int b1 = unsignedByte(buffer.get());
		int udpIdx = headerCounts.get(HeaderType.UDP);
		isQuicPort((Integer)sink.get(udpIdx == 0 ? "udpdestinationport" : "udpdestinationport." + udpIdx));

		boolean header = (b1 & 0x80) != 0;
		boolean fixedBit = (b1 & 0x40) != 0;
		if(!fixedBit) return; // fixed bit must be set

		stack.add("quic");
		sink.set("quic_offset", offset - startPosition, idx);
		sink.set("quicheaderform", header ? "long" : "short", idx);
		if(header) {
			int packetType = (b1 >>> 4) & 0x03;
			switch(packetType) {
			case 0: sink.set("quictype", "initial", idx); break;
			case 1: sink.set("quictype", "0-rtt", idx); break;
			case 2: sink.set("quictype", "handshake", idx); break;
			case 3: sink.set("quictype", "retry", idx); break;
			}
			long version = unsignedInt(buffer.getInt());
			sink.set("quicversion", Long.toString(version), idx);
		} else {
			sink.set("quictype", "1-rtt", idx);
			boolean spinBit = (b1 & 0x20) != 0;
			sink.set("quicspinbit", spinBit, idx);
		}
	}

	/**
	 * Reads the 12-byte RTP fixed header and names the payload type from the static list; 96 and
	 * above are shown as "Dynamic(n)", and other unlisted values as decimal. Fields are stored
	 * only for version 2 with a non-zero sequence number and timestamp and no padding bit. This
	 * rules out much of the UDP traffic that reached here by port parity alone. The walk ends
	 * either way.
	 */
	private void decodeRtp(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;
		int field = unsignedByte(buffer.get());	
		int pt = unsignedByte(buffer.get());	
		// The sequence number is built from two bytes: 0x12 then 0x34 gives 4660.
		int seqNo = ((unsignedByte(buffer.get()) << 8) | unsignedByte(buffer.get()));	
		int timestamp = buffer.getInt();
		int ssrc = buffer.getInt();

		int version = ((field >>> 6) & 0x03);
		boolean padding = (field & 0x10) != 0;
		int payloadtype = pt & 0x7F;

		String payload;
		switch(payloadtype) {
		case 0: payload = "PCMU"; break;
		case 3: payload = "GSM"; break;
		case 4: payload = "G.723"; break;
		case 5: payload = "DVI4"; break;
		case 6: payload = "DVI4"; break;
		case 7: payload = "LPC"; break;
		case 8: payload = "PCMA"; break;
		case 9: payload = "G.722"; break;
		case 10: payload = "L16"; break;
		case 11: payload = "L16"; break;
		case 12: payload = "QCELP"; break;
		case 13: payload = "CN"; break;
		case 14: payload = "MPA"; break;
		case 15: payload = "G.728"; break;
		case 16: payload = "DVI4"; break;
		case 17: payload = "DVI4"; break;
		case 18: payload = "G.729"; break;
		case 25: payload = "CelB"; break;
		case 26: payload = "JPEG"; break;
		case 28: payload = "nv"; break;
		case 31: payload = "H.261"; break;
		case 32: payload = "MPV"; break;
		case 33: payload = "MP2T"; break;
		case 34: payload = "H.263"; break;
		default: 
			if(payloadtype >= 96) payload = "Dynamic(" + payloadtype + ')';
			else payload = Integer.toString(payloadtype);
		}

        // bit blunt
        if(version == 2 && seqNo != 0 && timestamp != 0
          && !padding && payload != null) {
            stack.add("rtp");
            sink.set("rtp_offset", offset - startPosition, idx);
            sink.set("rtppayload", payload, idx);
            sink.set("rtpssrc", Integer.toHexString(ssrc), idx);
        }
	}

	/**
	 * Accepts only version 2 sender or receiver reports (packet types 200 and 201) that have a
	 * non-zero length fitting before payloadLimit and at least one report block. Sender reports
	 * skip 20 bytes of sender information. The first reception report block is then read, and its
	 * fraction lost and jitter are stored.
	 */
	private void decodeRtcp(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;
		int field1 = unsignedByte(buffer.get());	
		int payload = unsignedByte(buffer.get());	
		int length = unsignedShort(buffer.getShort());
		int SSRC = buffer.getInt();

		int version = (field1 >>> 6) & 0x03;
		if(version != 2) return;
		// SR or RR?
		if(payload != 200 && payload != 201) return;
		if(length <= 0) return;
		// length counts 4-byte words, so a length of 7 needs 28 bytes between the header start and
		// payloadLimit.
		if((payloadLimit - offset) < (length*4)) return; // underflow
		int count = (field1 & 0x1f);
		if(count <= 0) return;
		
		// SR has extra fields
		if(payload == 200) {
			long NTPstamp = buffer.getLong();
			int RTPstamp = buffer.getInt();
			int packetcount = buffer.getInt();
			int octetcount = buffer.getInt();
		}

		// now active on first element of reception block...
		SSRC = buffer.getInt();
		// Fraction lost is an 8-bit fixed-point fraction, so 0x40 gives 0.25.
		float lost = unsignedByte(buffer.get()) / 256.0f;
		int cumulative = (unsignedByte(buffer.get()) << 16) | unsignedShort(buffer.getShort());
		int seqNumCycles = buffer.getInt();
		long jitter = unsignedInt(buffer.getInt());
		int lastSRtimestamp = buffer.getInt();
		int delaySinceLastSR = buffer.getInt();

        stack.add("rtcp");
        sink.set("rtcp_offset", offset - startPosition, idx);
		sink.set("rtcplostfraction", lost, idx);
		sink.set("rtcpjitter", jitter, idx);
	}

	/**
	 * Records the SPI and sequence number, both unsigned 32-bit values, then ends the walk after
	 * these 8 bytes.
	 */
	private void decodeEsp(int idx) {
		int offset = buffer.position();
		headerType = HeaderType.UNKNOWN;

        stack.add("esp");
        sink.set("esp_offset", offset - startPosition, idx);

        long spi = unsignedInt(buffer.getInt());
        long seqno = unsignedInt(buffer.getInt());
        
		sink.set("espspi", spi, idx);
		sink.set("espseqno", seqno, idx);
	}
	
	/**
	 * Reads the 8-byte NSH base and service path headers. The version must be 0, and the 6-bit
	 * length is in 4-byte words measured from the header start. The next protocol selects IPv4,
	 * IPv6, Ethernet, NSH or MPLS. The service path word splits into a 24-bit path id and an 8-bit
	 * index, so 0x00002AFF gives path 42 and index 255. The position is then set to offset +
	 * length*4, skipping any metadata; length 6 moves 24 bytes.
	 */
	private void decodeNsh(int idx) {
        int offset = buffer.position();
        int bitWord = buffer.getShort();
        int nshVersion = (bitWord >>> 14) & 0x03;
        if(nshVersion != 0) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        int length4byte = bitWord & 0x03F;
        int typeWord = buffer.getShort();
        int mdType = (typeWord >>> 8) & 0x0F;
        int nextProtocol = typeWord & 0xFF;
        switch(nextProtocol) {
            case 1: headerType = HeaderType.IPv4; break;
            case 2: headerType = HeaderType.IPv6; break;
            case 3: headerType = HeaderType.ETHERNET; break;
            case 4: headerType = HeaderType.NSH; break;
            case 5: headerType = HeaderType.MPLS; break;
            default: headerType = HeaderType.UNKNOWN;
        }
        int servicePathID = buffer.getInt();
        int spi = (servicePathID >>> 8) & 0x00FFFFFF;
        int si = servicePathID & 0x000000FF;
        stack.add("nsh");    
        sink.set("nsh_offset", offset - startPosition, idx);
        sink.set("nshversion", nshVersion, idx);
        sink.set("nshflags", bitString((bitWord >>> 12) & 0x03,2), idx);
        sink.set("nshmdtype", mdType, idx);
        sink.set("nshnextprotocol", nextProtocol, idx);
        sink.set("nshspi", spi, idx);
        sink.set("nshsi", si, idx);
        buffer.position(offset + length4byte * 4); // skip TLV options
    }

    /**
     * Rejects GRE headers whose reserved bits 3–7 or version are non-zero, then reads the optional
     * checksum, key and sequence fields in that order, as flagged. A key with no checksum or
     * sequence on protocol 0x6558 is split into a 24-bit VSID and an 8-bit flow id, so 0x00012300
     * gives VSID 291 and no flow id. Packets with the R bit stop here; otherwise the protocol type
     * picks IPv4, IPv6, Ethernet, or 802.11 for the range 0x8200–0x8370 in steps of 0x10.
     */
    private void decodeGre(int idx) {
        int offset = buffer.position();
        int flagsField = buffer.getShort();
        
        int reserved = (flagsField >>> 3) & 0x001F;
        int greVersion = flagsField & 0x0007;
        
        if(reserved != 0 || greVersion != 0) {
            headerType = HeaderType.UNKNOWN;
            return;
        }
        
        stack.add("gre");    
        sink.set("gre_offset", offset - startPosition, idx);
        
        boolean C = (flagsField & 0x8000) != 0;
        boolean R = (flagsField & 0x4000) != 0;
        boolean K = (flagsField & 0x2000) != 0;
        boolean S = (flagsField & 0x1000) != 0;

        int s = (flagsField >>> 8) & 0x0007;
        int protocolType = unsignedShort(buffer.getShort());
        
        // The checksum and the following 16 bits form one 4-byte field, present when either C or R
        // is set.
        if(C || R) {
            int csum = buffer.getShort();
            int reserved1 = buffer.getShort();
        }
        
        if(K) {
            int keyField = buffer.getInt();
            if(!C && !S && protocolType == 0x6558) {
                // NVGRE key: virtual subnet id and flow id
                int flowId = keyField & 0x000000FF;
                int vsid = (keyField >>> 8) & 0x00FFFFFF;
                if(flowId != 0) sink.set("greflowid", Integer.toString(flowId), idx);                
                sink.set("grevsid", vsid, idx);
            }
        }
        if(S) {
            // Sequence Number
            int seqNo = buffer.getInt();
        }
        sink.set("greversion", greVersion, idx);
        sink.set("greprotocoltype", protocolType, idx);
        if(R) {
            // Do not decode Routing information
            headerType = HeaderType.UNKNOWN;
            return;
        }
        switch(protocolType) {
        case 0x0800: 
            headerType = HeaderType.IPv4; 
            break;
        case 0x86dd:
            headerType = HeaderType.IPv6; 
            break;
        case 0x6558: // Ethernet
            headerType = HeaderType.ETHERNET;
            break;
        case 0x8200:
        case 0x8210:
        case 0x8220:
        case 0x8230:
        case 0x8240:
        case 0x8250:
        case 0x8260:
        case 0x8270:
        case 0x8280:
        case 0x8290:
        case 0x82a0:
        case 0x82b0:
        case 0x82c0:
        case 0x82d0:
        case 0x82e0:
        case 0x82f0:
        case 0x8300:
        case 0x8310:
        case 0x8320:
        case 0x8330:
        case 0x8340:
        case 0x8350:
        case 0x8360:
        case 0x8370:
            headerType = HeaderType.IEEE80211MAC;
            break;
        default:
            headerType = HeaderType.UNKNOWN; 
        }
    }
    
    /**
     * Accepts the 8-byte header only when the flags byte is exactly 0x08 and both reserved parts
     * are zero. It stores the 24-bit VNI and continues with the inner Ethernet frame; a second
     * word of 0x00138800 gives VNI 5000.
     */
    private void decodeVxlan(int idx) {
    	int offset = buffer.position();
    	int flagsWord = buffer.getInt();
    	int flags = ((flagsWord >>> 24) & 0x0FF);
    	int reserved = (flagsWord & 0x00FFFFFF);
    	int vxVni = buffer.getInt();
    	int vni = (vxVni >>> 8) & 0x00FFFFFF;
    	int reserved2 = vxVni & 0x0FF;

        if(flags != 8 || reserved != 0 || reserved2 != 0) {
            headerType = HeaderType.UNKNOWN;
            return;
        }

        stack.add("vxlan");
        sink.set("vxlan_offset", offset - startPosition, idx);
        sink.set("vxlanvni", vni, idx);
       
        headerType = HeaderType.ETHERNET;
    }
    
    /**
     * Uses the same 8-byte layout as VXLAN, with a next-protocol byte in the first word; the 16
     * reserved bits and the last byte must be zero. When flag 0x04 is set, the next protocol
     * selects IPv4, IPv6, Ethernet, NSH or MPLS; otherwise Ethernet is assumed. The VNI is stored
     * only when flag 0x08 is set.
     */
    private void decodeVxlanGpe(int idx) {
    	int offset = buffer.position();
    	int flagsWord = buffer.getInt();
    	int flags = ((flagsWord >>> 24) & 0x0FF);
    	int reserved = ((flagsWord >>> 8) & 0x0FFFF);
    	int nextProtocol = flagsWord & 0x0FF;
    	int vxVni = buffer.getInt();
    	int vxReserved = vxVni & 0x0FF;
    	int vni = (vxVni >>> 8) & 0x00FFFFFF;

        if((reserved != 0) || (vxReserved != 0)) {
            headerType = HeaderType.UNKNOWN;
            return;
        }

		boolean nextProtocolValid = (flags & 0x04) != 0;

		if(nextProtocolValid) {
			switch(nextProtocol) {
				case 1: headerType = HeaderType.IPv4; break;
				case 2: headerType = HeaderType.IPv6; break;
				case 3: headerType = HeaderType.ETHERNET; break;
				case 4: headerType = HeaderType.NSH; break;
				case 5: headerType = HeaderType.MPLS; break;
				default: headerType = HeaderType.UNKNOWN; break;
			}
		} else {
			headerType = HeaderType.ETHERNET;
		}

        stack.add("vxlangpe");
        sink.set("vxlangpe_offset", offset - startPosition, idx);
		sink.set("vxlangpeversion", (flags >>> 4) & 0x03, idx);
		sink.set("vxlangpeflags", bitString((flags & 0x0F),4), idx);
		sink.set("vxlangpenextprotocol", nextProtocol, idx);
		boolean hasVNI = (flags & 0x08) != 0;
		if(hasVNI) sink.set("vxlangpevni", vni, idx);
    }

    /**
     * Requires flag 0x10 and stores the 3-bit version from the top of the first byte. Versions
     * other than 1 and 2 end the walk, and version 2 stores only the message type. For version 1
     * it stores the length and TEID, reads 4 optional bytes when any of the low three flag bits is
     * set, and walks the extension header chain. Message type 255 continues into IPv4 or IPv6,
     * chosen by the version nibble of the next byte.
     */
    private void decodeGtp(int idx) {
    	int offset = buffer.position();
    	int flags1 = buffer.get();
    	// flag 0x10 must be set
    	boolean e = (flags1 & 0x10) != 0;
    	if(!e) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
    	int version = (flags1 >>> 5) & 0x07;

        stack.add("gtp");
        sink.set("gtp_offset", offset - startPosition, idx);
        sink.set("gtpversion", version, idx);
        
        if(version != 1 && version != 2) {
			headerType = HeaderType.UNKNOWN;
			return;
        }
        int messagetype = unsignedByte(buffer.get());

        sink.set("gtpmsgtype", messagetype, idx);
        if(version != 1) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
        // the following applies to version 1 only
        int msglen = unsignedShort(buffer.getShort());
        sink.set("gtpmsglength", msglen, idx);
        long teid = unsignedInt(buffer.getInt());
        sink.set("gtptied", teid, idx);  
 
        // process optional header
        int optionalheader = flags1 & 0x07;
        if(optionalheader != 0) {
     	   int sequencenumber = unsignedShort(buffer.getShort());
     	   int npdunumber = unsignedByte(buffer.get());
     	   int nextexthdrtype = unsignedByte(buffer.get());
     	   if((flags1 & 0x04) != 0) {
     		   // skip extension headers, each length is in 4 byte units
     		   do {
     			   // Each extension header's length byte counts 4-byte units that include the
     			   // length byte itself and the trailing next-type byte. So extlen 4 skips 2
     			   // content bytes before reading the next type. A next type of 0 ends the chain,
     			   // and a zero length ends the walk.
     			   int extlen = unsignedByte(buffer.get()) * 4;
     			   if(extlen == 0) {
     				   headerType = HeaderType.UNKNOWN;
     				   return;
     			   }
     			   buffer.position(buffer.position() + extlen - 2);
     		   } while(unsignedByte(buffer.get()) != 0);
     	   }
        }

        // decode headers
        switch(messagetype) {
        	case 255: {
                int next = buffer.get(buffer.position()) ;
                switch((next >>> 4) & 0x0F) {
                    case 4: 
                        headerType = HeaderType.IPv4; 
                        break;
                    case 6: 
                        headerType = HeaderType.IPv6; 
                        break;
                    default:
                        headerType = HeaderType.UNKNOWN;
                }
           }
        	break;
         default:
           headerType = HeaderType.UNKNOWN;
        }
    }

    /**
     * Reads the 8-byte header: version and a 6-bit option length in 4-byte words, a flags byte
     * whose low 6 bits must be 0, the protocol type, and a VNI word whose low byte must be 0. The
     * protocol type selects the next layer, and the options are skipped so that this layer starts
     * after them; optlen 2 skips 8 bytes.
     */
    private void decodeGeneve(int idx) {
    	int offset = buffer.position();
    	int field = unsignedByte(buffer.get());
    	int tunProtoVer = (field >>> 6) & 0x03;
    	int optlen = field & 0x03f;
    	field = unsignedByte(buffer.get());
    	int flags = field & 0x03f;
    	int neExtraHdr = field >>> 6 & 0x03;
    	int protocolType = unsignedShort(buffer.getShort());	
    	
    	int vni = buffer.getInt();
  	
    	if(tunProtoVer != 0 || flags != 0 || (vni & 0xff) != 0) {
    		headerType = HeaderType.UNKNOWN;
    		return;
    	}
        stack.add("geneve");
        sink.set("geneve_offset", offset - startPosition, idx);
        sink.set("geneveprotocoltype", protocolType, idx);
        sink.set("genevevni", (vni >>> 8) & 0x00FFFFFF, idx);

        switch (protocolType) {
		case 0x0800: headerType = HeaderType.IPv4; break;
		case 0x0806: headerType = HeaderType.ARP; break;
		case 0x86dd: headerType = HeaderType.IPv6; break;
		case 0x8847: headerType = HeaderType.MPLS; break;
		case 0x88a2: headerType = HeaderType.AOE; break;
		case 0x8906: headerType = HeaderType.FCOE; break;
		case 0x6558: headerType = HeaderType.ETHERNET; break;
		case 0x22f3: headerType = HeaderType.TRILL; break;
		default: headerType = HeaderType.UNKNOWN; break;
        }
        for(int l = 0; l < optlen; l++) {
            buffer.getInt(); // skip options
        }
    }

	/**
	 * Reads the CAPWAP preamble byte, which must be 0, and three header bytes. The 5-bit value at
	 * bits 1–5 of the second byte must be 1, and some flag combinations are rejected. Optional
	 * length-prefixed fields flagged by t and k in the third byte are skipped, with padding from
	 * SflowCounterDecoder.paddingLength. Bit 0x01 of the second byte then chooses an 802.11 inner
	 * frame over Ethernet.
	 */
	private void decodeCapwap(int idx) {
        int offset = buffer.position();
        stack.add("capwap");
        sink.set("capwap_offset", offset - startPosition, idx);

		int version = buffer.get();
		if(version != 0) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
		int b1 = unsignedByte(buffer.get());
		int radioid = b1 >>> 5;
		int b2 = unsignedByte(buffer.get());
		int b3 = unsignedByte(buffer.get());
		int headerlength = ((b1 & 0x07) << 2) + ((b2 >>> 6) & 0x03);
		int hlen = (b2 >>> 1) & 0x1f;
		if(hlen != 1) {
			headerType = HeaderType.UNKNOWN;
			return;
		}
		boolean w = (b2 & 0x01) != 0;
		boolean f = (b3 & 0x80) != 0;
		boolean m = (b3 & 0x40) != 0;
		boolean k = (b3 & 0x20) != 0;
		boolean t = (b3 & 0x10) != 0;

		// Low three bits of the third byte that are non-zero are accepted only when f or bit 0x08
		// is also set.
		if((b3 & 0x07) != 0 && !f && (b3 & 0x08) == 0) {
			headerType = HeaderType.UNKNOWN;
			return;
		}

		int frbc = buffer.getShort();
		int contentlength = buffer.getShort();

        if(t) {
           int skiplength = unsignedByte(buffer.get());
           // A 6-byte field is read as a MAC address plus one pad byte, 8 bytes including the
           // length byte; other sizes are skipped by length plus padding.
           if(skiplength == 6) {
                // MAC address followed by a single padding byte
                MacAddress macAddress = new MacAddress(buffer);
                buffer.get();
            } else {
                int padding =  SflowCounterDecoder.paddingLength(skiplength + 1);
                buffer.position(buffer.position() + skiplength + padding);
            }
		}

        if(k) {
           int skiplength = unsignedByte(buffer.get());
           int padding =  SflowCounterDecoder.paddingLength(skiplength + 1);
           buffer.position(buffer.position() + skiplength + padding);
        }

        if(w) headerType = HeaderType.IEEE80211MAC;
        else headerType = HeaderType.ETHERNET;
	}
	
	/**
	 * Reads length-prefixed labels up to a zero length, appending each label followed by a dot, so
	 * 01 'a' 02 'b' 'c' 00 gives "a.bc.". Each byte is cast to char on its own.
	 */
	private String readDnsName() {
		StringBuilder sb = new StringBuilder();
        int len;
        while((len = unsignedByte(buffer.get())) > 0) {
        	for(int i=0;i < len;i++) {
        		sb.append((char)buffer.get());
        	}
            sb.append('.');
        }
        return sb.toString();
	}
	
	// DNS query type names
	private static String dnsTypeName(int qtype) {
		// Known types are returned as name plus number, so 28 gives "AAAA(28)"; unknown ones come
		// back as the bare number, such as "54".
		String name;
		switch(qtype)
		{
			case 1: name = "A"; break;
			case 2: name = "NS"; break;
			case 3: name = "MD"; break;
			case 4: name = "MF"; break;
			case 5: name = "CNAME"; break;
			case 6: name = "SOA"; break;
			case 7: name = "MB"; break;
			case 8: name = "MG"; break;
			case 9: name = "MR"; break;
			case 10: name = "NULL"; break;
			case 11: name = "WKS"; break;
			case 12: name = "PTR"; break;
			case 13: name = "HINFO"; break;
			case 14: name = "MINFO"; break;
			case 15: name = "MX"; break;
			case 16: name = "TXT"; break;
			case 17: name = "RP"; break;
			case 18: name = "AFSDB"; break;
			case 19: name = "X25"; break;
			case 20: name = "ISDN"; break;
			case 21: name = "RT"; break;
			case 22: name = "NSAP"; break;
			case 23: name = "NSAP-PTR"; break;
			case 24: name = "SIG"; break;
			case 25: name = "KEY"; break;
			case 26: name = "PX"; break;
			case 27: name = "GPOS"; break;
			case 28: name = "AAAA"; break;
			case 29: name = "LOC"; break;
			case 30: name = "NXT"; break;
			case 31: name = "EID"; break;
			case 32: name = "NIMLOC"; break;
			case 33: name = "SRV"; break;
			case 34: name = "ATMA"; break;
			case 35: name = "NAPTR"; break;
			case 36: name = "KX"; break;
			case 37: name = "CERT"; break;
			case 38: name = "A6"; break;
			case 39: name = "DNAME"; break;
			case 40: name = "SINK"; break;
			case 41: name = "OPT"; break;
			case 42: name = "APL"; break;
			case 43: name = "DS"; break;
			case 44: name = "SSHFP"; break;
			case 45: name = "IPSECKEY"; break;
			case 46: name = "RRSIG"; break;
			case 47: name = "NSEC"; break;
			case 48: name = "DNSKEY"; break;
			case 49: name = "DHCID"; break;
			case 50: name = "NSEC3"; break;
			case 51: name = "NSEC3PARAM"; break;
			case 52: name = "TLSA"; break;
			case 53: name = "SIMEA"; break;
			case 55: name = "HIP"; break;
			case 56: name = "NINFO"; break;
			case 57: name = "RKEY"; break;
			case 58: name = "TALINK"; break;
			case 59: name = "CDS"; break;
			case 60: name = "CDNSKEY"; break;
			case 61: name = "OPENPGPKEY"; break;
			case 63: name = "ZONEMD"; break;
			case 64: name = "SVCB"; break;
			case 65: name = "HTTPS"; break;

			case 99: name = "SPF"; break;
			case 100: name = "UINFO"; break;
			case 101: name = "UID"; break;
			case 102: name = "GID"; break;
			case 103: name = "UNSPEC"; break;
			case 104: name = "NID"; break;
			case 105: name = "L32"; break;
			case 106: name = "L64"; break;
			case 107: name = "LP"; break;
			case 108: name = "EUI48"; break;
			case 109: name = "EUI64"; break;

			case 249: name = "TKEY"; break;
			case 250: name = "TSIG"; break;
			case 251: name = "IXFR"; break;
			case 252: name = "AXFR"; break;
			case 253: name = "MAILB"; break;
			case 254: name = "MAILA"; break;
			case 255: name = "ANY"; break;

			case 256: name = "URI"; break;
			case 257: name = "CAA"; break;
			case 258: name = "AVC"; break;
			case 259: name = "DOA"; break;
			case 260: name = "AMTRELAY"; break;

			case 32768: name = "TA"; break;
			case 32769: name = "DLV"; break;

			default: name = null;
		}
		return name != null ? (name + '(' + qtype + ')') : Integer.toString(qtype);
	}
	
    /**
     * Records the DNS header and, when there is at least one question, the first question's name,
     * type and class. Over TCP a 2-byte length prefix comes first and must be between 12 and 512.
     * Flag bits are split out of the 16-bit field: 0x8180 is a response with recursion desired and
     * available, opcode 0 and rcode 0. One request is counted and the walk ends here.
     */
    private void decodeDns(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        // The last stack entry is the transport that led here, "tcp" or "udp".
        String protocol = stack.get(stack.size() - 1);
        if("tcp".equals(protocol)) {
            // check for DNS message length prefix
            int msglen = unsignedShort(buffer.getShort());
            if(msglen < 12 || msglen > 512) return; // must be in range 12-512
        }

        int identification = buffer.getShort();
        int flags = buffer.getShort();
        int qdcount = unsignedShort(buffer.getShort());
        int ancount = unsignedShort(buffer.getShort());
        int nscount = unsignedShort(buffer.getShort());
        int arcount = unsignedShort(buffer.getShort());

        boolean response = (flags & 0x8000) != 0;
        int opcode = (flags >>> 11) & 0x0F;
        boolean authoritative = (flags & 0x0400) != 0;
        boolean truncation = (flags & 0x0200) != 0;
        boolean recursive = (flags & 0x0100) != 0;
        boolean availability = (flags & 0x0080) != 0;
        int Z = (flags >>> 4) & 7;

        int rcode = (flags) & 0x0F;

        stack.add("dns");
        sink.put("requests", SflowCounterDecoder.ONE);
        sink.set("dns_offset", offset - startPosition, idx);
        sink.set("dnsid", unsignedShort((short)identification), idx);
        sink.set("dnsqr", response ? "true" : "false", idx);
        sink.set("dnsopcode", opcode, idx);
        sink.set("dnsaa", authoritative ? "true" : "false", idx);
        sink.set("dnstc", truncation ? "true" : "false", idx);
        sink.set("dnsrd", recursive ? "true" : "false", idx);
        sink.set("dnsra", availability ? "true" : "false", idx);
        sink.set("dnsz", Z, idx);
        sink.set("dnsrcode", rcode, idx);
        sink.set("dnsqdcount", qdcount, idx);
        sink.set("dnsancount", ancount, idx);
        sink.set("dnsnscount", nscount, idx);
        sink.set("dnsarcount", arcount, idx);
   
        if(qdcount > 0) {
        	String name = readDnsName();
        	int qtype = buffer.getShort();
        	int qclass = buffer.getShort();
        	sink.set("dnsqname", name, idx);
        	sink.set("dnsqtype", unsignedShort((short)qtype), idx);
        	sink.set("dnsqtypename", dnsTypeName(unsignedShort((short)qtype)), idx);
        	sink.set("dnsqclass", unsignedShort((short)qclass), idx);
        }
    }
    
    /**
     * Names the version INTEGER value: 0 gives "1", 1 gives "2c", 3 gives "3". Other values give
     * null, and decodeSnmp then stops without recording.
     */
    private static String snmpVersionName(byte snmpVersion) {
    	String name;
        switch(snmpVersion & 0xFF) {
	    	case 0: name = "1"; break;
	    	case 1: name = "2c"; break;
	    	case 2: name = "2u"; break;
	    	case 3: name = "3"; break;
	    	default: name = null;
    	}
    	return name;
    }

    /**
     * Names the PDU tag bytes 0xA0 to 0xA8; other values give null and no snmppdu key.
     */
    private static String snmpPduName(int pduValue) {
    	String name;
    	switch(pduValue) {
	    	case 0xA0: name = "get_req"; break;
	    	case 0xA1: name = "getnext_req"; break;
	    	case 0xA2: name = "get_resp"; break;
	    	case 0xA3: name = "set_req"; break;
	    	case 0xA4: name = "trap_req"; break;
	    	case 0xA5: name = "getbulk_req"; break;
	    	case 0xA6: name = "inform_req"; break;
	    	case 0xA7: name = "trapv2_req"; break;
	    	case 0xA8: name = "getreport"; break;
	    	default: name = null;
    	}
    	return name;
    }

    /**
     * Checks the BER structure step by step and stops quietly at the first mismatch: a SEQUENCE
     * with non-zero length, then an INTEGER version with a 1-byte length and a known value. Once
     * the version is known, it records the version and message length and counts a request.
     * Versions other than 3 then go on to read the OCTET STRING community and the PDU tag byte
     * that follows.
     */
    private void decodeSnmp(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        // start of SNMP packet, ASN.1 BER encoded
        byte asnTag = buffer.get();
		if(asnSequenceTag != asnTag) {
			return;
		}
        int length = readBerLength();
        if(length == 0) return;
        asnTag = buffer.get();
		if(asnIntegerTag != asnTag) return;
        // This is the INTEGER's length byte; only a single-byte version value is accepted.
        int lengthOfLength = buffer.get();
        if(1 != lengthOfLength) return;
        byte snmpVersion = buffer.get();
        String version = snmpVersionName(snmpVersion);
        if(version == null) return;

        stack.add("snmp");    
        sink.set("snmp_offset", offset - startPosition, idx);
        sink.put("requests", SflowCounterDecoder.ONE);
        sink.set("snmpversion", version, idx);
        sink.set("snmpbytes", length, idx);
        if("3".equals(version)) return;
        asnTag = buffer.get();
        if(asnOctetStringTag != asnTag) return;
        int communityLength = readBerLength();
        StringBuilder sb = new StringBuilder();
        // Community bytes are cast to char one by one. A length that readBerLength returned as 0
        // gives an empty community.
        for(int i=0;i < communityLength;i++) {
            byte ch = buffer.get();
            sb.append((char)ch);
        }
        sink.set("snmpcommunity", sb.toString(), idx);
        // let's see if we can get the SNMP PDU as well
        int pduType = buffer.get() & 0xFF;
        String pdu = snmpPduName(pduType);
        if(null != pdu) {
        	sink.set("snmppdu", pdu, idx);
        }
    }

	/**
	 * Splits the first byte into leap indicator, version and mode; 0x1B is leap 0, version 3, mode
	 * 3. Mode 6 with leap 0 is read as a control message and mode 7 as a private message, detailed
	 * only for version 2. All other cases are read as a standard packet, whose stratum and
	 * reference id are stored. Only control packets count a request.
	 */
	private void decodeNtp(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        int field = unsignedByte(buffer.get());
        int leapIndicator = (field >>> 6) & 0x03;
        int version = (field >>> 3) & 0x07;
        int mode = field & 0x07;
		if(leapIndicator == 0 && mode == 6) {
            stack.add("ntp");    
            sink.set("ntp_offset", offset - startPosition, idx);
            sink.put("requests", SflowCounterDecoder.ONE);
            sink.set("ntpversion", version, idx);
            sink.set("ntpmode", mode, idx);

            if(leapIndicator == 0) {
                int responseOperation = unsignedByte(buffer.get());
                // The response flag is bit 0x80 of the second byte, reached through the top three
                // bits masked with 0x04.
                boolean response = ((responseOperation >>> 5) & 0x07 & 0x04) != 0;
                int operation = responseOperation & 0x1F; 
                buffer.getShort(); // sequence
                buffer.getShort(); // status
                buffer.getShort(); // association
                int controlOffset = unsignedShort(buffer.getShort());
                int count = unsignedShort(buffer.getShort());
                sink.set("ntpctlresponse", response, idx);
                sink.set("ntpctloperation", operation, idx);
                sink.set("ntpctloffset", controlOffset, idx);
                sink.set("ntpctlbytes", count, idx);
            }
        } else if(mode == 7) {          
            stack.add("ntp");    
            sink.set("ntp_offset", offset - startPosition, idx);
            sink.set("ntpversion", version, idx);
            sink.set("ntpmode", mode, idx);
            // In mode 7 the leap-indicator bits are reused: bit 0x02 is the response flag and bit
            // 0x01 the more flag.
            if(version == 2) {
                boolean response = (leapIndicator & 0x02) != 0;
                boolean morebits = (leapIndicator & 0x01) != 0;
                int sequence = unsignedByte(buffer.get());
                int implementation = unsignedByte(buffer.get());
                int request = unsignedByte(buffer.get());
                int err = unsignedShort(buffer.getShort());
                int mbz = unsignedShort(buffer.getShort());
                err = err & 0x0FFF;
                mbz = mbz & 0x0FFF;
                sink.set("ntppvtresponse", response, idx);
                sink.set("ntppvtimpl", implementation, idx);
                sink.set("ntppvtreq", request, idx);
                sink.set("ntppvtbytes", mbz * err, idx);
            }
        } else {
            int stratum = unsignedByte(buffer.get());
            int poll = unsignedByte(buffer.get());
            int precision = unsignedByte(buffer.get());
            int rootdelay = buffer.getInt();
            int rootdispersion = buffer.getInt();
            StringBuilder sb = new StringBuilder();
            byte[] refidbytes = new byte[4];
            boolean refidtxt = false;
            boolean bytesdone = false;
            // The reference id is kept as text when its first byte is printable, its other bytes
            // are printable or zero, and no printable byte follows a zero. "GPS" padded with a
            // zero gives "GPS"; a first byte of 0x0A makes it an IPv4 address.
            for(int i = 0; i < 4; i++) {
            	byte b =  buffer.get();
            	if(b > 32 && b <= 126) {
            		if(i == 0) { 
            			sb.append((char)b);
            			refidtxt = true;
            		} else if(bytesdone == false) {
            			sb.append((char)b);
            		} else {
            			refidtxt = false;
            		}
            	} else if(b == 0) {
            		bytesdone = true;
            	} else {
            		refidtxt = false;
            	}
            	refidbytes[i] = b;
            }
            Object refid;
            if(refidtxt) refid = sb.toString();
            else refid = new IpV4Address(refidbytes);
            long reftimestamp = buffer.getLong();
            long originatetimestamp = buffer.getLong();
            long receivetimestamp = buffer.getLong();
            long transmittimestamp = buffer.getLong();

            stack.add("ntp");    
            sink.set("ntp_offset", offset - startPosition, idx);
            sink.set("ntpversion", version, idx);
            sink.set("ntpmode", mode, idx);
            sink.set("ntpstratum", stratum, idx);
            sink.set("ntpreferenceid", refid, idx);
        } 
    }
    
    /**
     * Stores all printable runs up to payloadLimit as the chargen value, counts a request, and
     * ends the walk.
     */
    private void decodeChargen(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        String str = readPrintable();
        stack.add("chargen");
        sink.set("chargen_offset", offset - startPosition, idx);
        sink.put("requests", SflowCounterDecoder.ONE);
        sink.set("chargen", str, idx);
        // readPrintable has consumed the payload, so the strings step in decodeHeaders later finds
        // nothing to add or overwrite.
        if(decodeStrings && str.length() > 0) sink.put("strings", str);
    }

    /**
     * Reads the printable text and records the start-line kind when it begins with a NOTIFY,
     * M-SEARCH or 200 OK line. Spaces are separators in readPrintable, so the start line is
     * rebuilt with single spaces and matches these prefixes.
     */
    private void decodeSsdp(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        String str = readPrintable();
        if(str.startsWith("NOTIFY * HTTP/1.1")) {
            // SSDP Notify
            stack.add("ssdp");
            sink.set("ssdp_offset", offset - startPosition, idx);
            sink.put("requests", SflowCounterDecoder.ONE);
            sink.set("ssdpstartline", "NOTIFY", idx);
        } else if(str.startsWith("M-SEARCH * HTTP/1.1")) {
            // SSDP Discovery
            stack.add("ssdp");
            sink.set("ssdp_offset", offset - startPosition, idx);
            sink.put("requests", SflowCounterDecoder.ONE);
            sink.set("ssdpstartline", "M-SEARCH", idx);
        } else if(str.startsWith("HTTP/1.1 200 OK")) {
            stack.add("ssdp");
            sink.set("ssdp_offset", offset - startPosition, idx);
            sink.put("requests", SflowCounterDecoder.ONE);
            sink.set("ssdpstartline", "HTTP", idx);
        }
        if(decodeStrings && str.length() > 0) sink.put("strings", str);
    }

    /**
     * Matched against readPrintable output, where words are separated by single spaces, so \s sees
     * exactly one space between method and URL.
     */
    static final Pattern httpRequestPattern = 
        Pattern.compile("^(GET|HEAD|POST|PUT|DELETE|OPTIONS)\\s(\\S+)");
    static final Pattern httpResponsePattern = 
        Pattern.compile("^HTTP/(\\S+)\\s(\\S+)");

    /**
     * Treats the payload as a request when the TCP destination port is an HTTP port, and as a
     * response otherwise. It stores the method and URL, or the protocol version and numeric
     * status, and counts a request. "HTTP/1.1 404 Not Found" gives protocol "1.1" and status 404;
     * a non-numeric status is not stored.
     */
    private void decodeHttp(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        String str = readPrintable();
        // Reads the key without an index suffix, which is the first TCP header's destination port.
        int destinationPort = (Integer)sink.get("tcpdestinationport");
        // guess - request directed at a port commonly used for HTTP
        if(isHttpPort(destinationPort)) {
            Matcher requestMatcher = httpRequestPattern.matcher(str);
            if(requestMatcher.find()) {
                String method = requestMatcher.group(1);
                String url = requestMatcher.group(2);
                stack.add("http");
                sink.set("http_offset", offset - startPosition, idx);
                sink.put("requests", SflowCounterDecoder.ONE);
                sink.set("httpmethod", method, idx);
                sink.set("httpurl", url, idx);
            }
        } else {
            Matcher responseMatcher = httpResponsePattern.matcher(str);
            if(responseMatcher.find()) {
                String protocol = responseMatcher.group(1);
                String status = responseMatcher.group(2);
                stack.add("http");
                sink.set("http_offset", offset - startPosition, idx);
                sink.put("requests", SflowCounterDecoder.ONE);
                sink.set("httpprotocol", protocol, idx);
                try {
                    long statusCode = Long.valueOf(status);
                    sink.set("httpstatus", statusCode, idx);
                } catch(java.lang.NumberFormatException ex) {}
            }
        }
        if(decodeStrings && str.length() > 0) sink.put("strings", str);
    }

	/**
	 * Checks for a TLS handshake record (content type 22) with record version 3.1 to 3.4, then
	 * steps through a client or server hello. Client hellos must carry version 3.3 or 3.4. The
	 * session id, cipher suites and compression methods are skipped by their length fields to
	 * reach the first extension type. The walk ends after this decoder.
	 */
	private void decodeTls(int idx) {
	    int offset = buffer.position();
	    headerType = HeaderType.UNKNOWN;
	    // type of message
	    byte msgtype = buffer.get();
	    if(msgtype != 22) return;
	    // TLS version
	    byte versionmajor = buffer.get();
	    byte versionminor = buffer.get();
	    if(versionmajor != 3 ) return;
	    if(versionminor < 1 || versionminor > 4 ) return;
	    // skip length
	    int length = unsignedShort(buffer.getShort());
	    // Handshake protocol
	    byte handshakeprotocol = buffer.get();
	    if(handshakeprotocol == 1) {
		   // client hello 
		   int handshakelength = (unsignedByte(buffer.get()) << 16) | buffer.getShort();
		   byte cliversionmajor = buffer.get();
		   byte cliversionminor = buffer.get();
		   if(cliversionmajor != 3 ) return;
		   if(cliversionminor < 3 || cliversionminor > 4 ) return;
		   int unixtime = buffer.getInt();
		   buffer.position(buffer.position() + 28); // skip 28 random bytes
		   int sesslen = unsignedByte(buffer.get());
		   buffer.position(buffer.position() + sesslen); // skip session id
		   int cipherlen = unsignedShort(buffer.getShort());
		   buffer.position(buffer.position() + cipherlen); // skip cipher suites
		   int complen = unsignedByte(buffer.get());
		   buffer.position(buffer.position() + complen); // skip compression methods
		   int extlen = unsignedShort(buffer.getShort());
		   if(extlen == 0) return;
		   int extprotocol = unsignedShort(buffer.getShort());
	    } else if(handshakeprotocol == 2) {
	        int handshakelength = (unsignedByte(buffer.get()) << 16) | buffer.getShort();
	        // server hello
	        byte smajor = buffer.get();
	        byte sminor = buffer.get();
		   if(versionmajor != 3 ) return;
		   if(versionminor < 1 || versionminor > 4 ) return;
	        int unixtime = buffer.getInt();
	        buffer.position(buffer.position() + 28); // skip 28 random bytes
	        int sesslen = unsignedByte(buffer.get());
	        buffer.position(buffer.position() + sesslen); // skip session id
	        int cipher = buffer.getShort();
		}
	}

    /**
     * The request line must be a listed method followed by a sip: URI, and the text after "sip:"
     * up to the next separator is the target. "INVITE sip:a@b SIP/2.0" gives INVITE and a@b.
     */
    static final Pattern sipRequestPattern = Pattern.compile("^(INVITE|ACK|BYE|REGISTER|CANCEL"
    		+ "|OPTIONS|PRACK|SUBSCRIBE|NOTIFY|PUBLISH|INFO|REFER|MESSAGE|UPDATE)\\ssip:(\\S+)");

    /**
     * Matches only SIP requests at the start of the printable payload; it stores the method and
     * target and counts a request. Responses and other text produce only the optional strings
     * output.
     */
    private void decodeSip(int idx) {
        int offset = buffer.position();
        headerType = HeaderType.UNKNOWN;
        String str = readPrintable();
        Matcher requestMatcher = sipRequestPattern.matcher(str);
        if(requestMatcher.find()) {
            String method = requestMatcher.group(1);
            String target = requestMatcher.group(2);
            stack.add("sip");
            sink.set("sip_offset", offset - startPosition, idx);
            sink.put("requests", SflowCounterDecoder.ONE);
            sink.set("sipmethod", method, idx);
            sink.set("siptarget", target, idx);
        }
        if(decodeStrings && str.length() > 0) sink.put("strings", str);
    }

}
