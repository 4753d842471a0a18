/*
 * Parses dotted IPv4 or colon-separated IPv6 text into a 4- or 16-byte array; the array length
 * alone decides which kind an address is. getAddress returns IPv4 as a packed int and IPv6 as the
 * byte array, and toString turns the bytes back into text. main runs an interactive parse loop on
 * standard input.
 */
package com.pelnotec.rt.controller.packet;

import com.pelnotec.rt.flow.util.AddressFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Pattern;

public class IpAddress {

    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    private static final Pattern COLON_PATTERN = Pattern.compile(":");

    private byte[] bytes;

    public IpAddress(String address) throws AddressFormatException {
        try {
            // The limit of -1 keeps trailing empty strings, so "1.2.3." gives four parts with an
            // empty last one, which parseInt rejects. Any text with exactly three dots takes the
            // IPv4 path.
            String[] parts = DOT_PATTERN.split(address.trim(), -1);
            if (parts.length == 4) {
                bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int octet = Integer.parseInt(parts[i]);
                    if (octet >= 0 && octet < 256) {
                        bytes[i] = (byte) (octet & 0xff);
                    } else {
                        throw new AddressFormatException("illegal IPv4 address: " + address);
                    }
                }
            } else {
                parts = COLON_PATTERN.split(address.trim(), -1);
                // IPv6 text must split into 3 to 8 colon-separated parts.
                if (parts.length >= 3 && parts.length <= 8) {
                    int sp = 0;
                    int ep = parts.length - 1;
                    // zc is the number of zero groups "::" must expand to. The n parts hold one
                    // empty part, so 8 - (n - 1) = 9 - n groups are missing; "1::2" gives 3 parts
                    // and 6 zero groups.
                    int zc = 9 - parts.length;
                    // A leading "::" gives two empty parts but stands for one gap, so one part is
                    // skipped and one more zero group is needed; "::1" gives sp=1, zc=7, so 7 zero
                    // groups plus one value fill 16 bytes.
                    if (parts[0].isEmpty() && parts[1].isEmpty()) {  // skip leading empty parts
                        sp += 1;
                        zc += 1;
                    }
                    // Same for a trailing "::". For "::", both rules apply: zc goes from 6 to 8
                    // and one empty part fills all 16 bytes.
                    if (parts[ep].isEmpty() && parts[ep - 1].isEmpty()) { // skip trailing empty parts
                        ep -= 1;
                        zc += 1;
                    }
                    bytes = new byte[16];
                    int idx = 0;
                    for (int i = sp; i <= ep; i++) {
                        if (parts[i].isEmpty()) { // handle consecutive colons
                            if (zc > 0) {
                                while (zc > 0) {
                                    bytes[idx++] = 0;
                                    bytes[idx++] = 0;
                                    zc -= 1;
                                }
                                // Clearing zc makes a second empty part throw; "1::2::3" has 5
                                // parts, and its first gap uses all 4 zero groups, so the second
                                // gap fails.
                                zc = 0;
                            } else {
                                throw new AddressFormatException("illegal IPv6 address: " + address);
                            }
                        } else { // parse text part
                            // Each group is parsed as hex and must fit in 16 bits; "10000" (65536)
                            // and "-1" fail the range check.
                            int value = Integer.parseInt(parts[i], 16);
                            if (value >= 0 && value <= 0xffff) {
                                // Written big-endian, so "abcd" becomes 0xab then 0xcd.
                                bytes[idx++] = (byte) ((value & 0xff00) >> 8);
                                bytes[idx++] = (byte) (value & 0xff);
                            } else {
                                throw new AddressFormatException("illegal IPv6 address: " + address);
                            }
                        }
                    }
                } else {
                    throw new AddressFormatException("illegal IP address: " + address);
                }
            }
        } catch(NumberFormatException e) {
            // A NumberFormatException from either path, for example non-numeric text or an empty
            // IPv4 part, becomes an AddressFormatException.
            throw new AddressFormatException("illegal IP address: " + address);
        }
    }

    public boolean isIPv4() {
        return bytes.length == 4;
    }

    public boolean isIPv6() {
        return bytes.length == 16;
    }

    public Object getAddress() {
        if(isIPv4()) {
            return            
                    ((bytes[0] & 0xff)<<24) 
                    | ((bytes[1] & 0xff) << 16) 
                    | ((bytes[2] & 0xff) << 8) 
                    | (bytes[3] & 0xff);
        } else {
            // Returns the internal array itself, so changes made by the caller change this
            // address.
            return bytes;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        if(isIPv4()) {
            for(int i=0; i < bytes.length; i++) {
                if(i > 0) buff.append('.');
                buff.append((bytes[i] & 0xff));
            }
        } else if(isIPv6()) {
            // Each pass handles one 16-bit group, and i += 1 moves to its low byte. The high byte
            // is printed unpadded only if it is non-zero, and then the low byte is padded to two
            // digits: 0x0a,0x05 gives "a05" and 0x00,0x05 gives "5". There is no "::" shortening,
            // so "::1" prints as 0:0:0:0:0:0:0:1.
            for(int i=0; i < bytes.length; i++) {
                if(i > 0) buff.append(':');
                boolean highByteWritten = bytes[i] != 0;
                if(highByteWritten) buff.append(Integer.toHexString((bytes[i] & 0xff)));
                i += 1;
                // the low byte needs two digits once the high byte has been written
                if(highByteWritten) buff.append(String.format("%02x", bytes[i] & 0xff));
                else buff.append(Integer.toHexString((bytes[i] & 0xff)));
            }            
        } else {
            buff.append("UNKNOWN: ").append(Arrays.toString(bytes));
        }
        return buff.toString();
    }

    /**
     * Reads lines until end of input, printing each parsed address or the parse error message; the
     * loop ends when readLine returns null.
     */
    public static void main(String[] args) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            String input = null;
            do {
                System.out.print("address: ");
                System.out.flush();
                input = reader.readLine();
                if(input != null) {
                    try {
                        IpAddress addr = new IpAddress(input);
                        System.out.println("*Read: " + addr);
                    } catch (AddressFormatException e) {
                        System.out.println("!Error: " + e.getLocalizedMessage());
                    }
                }

            } while(input != null);
        } catch (IOException e) {
            System.out.println("!IOException: " + e.getMessage());
        } finally {
            try { reader.close(); } catch (IOException e) { }
        }
    }
}
