/*
 * Replays a pcap file as if its sFlow datagrams were arriving now. run reads the global header,
 * takes byte order and timestamp unit from the magic, then loops over records, sleeping to keep
 * the capture's spacing. packet strips the Ethernet, VLAN, IP and UDP headers and passes the
 * payload to SflowCounterDecoder.parseHeader and then decodeDatagram. A file-level IOException
 * ends the thread with a SEVERE log, while a malformed packet is only skipped.
 */
package com.pelnotec.rt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a classic pcap capture (Ethernet, optionally VLAN tagged; IPv4 or IPv6; UDP) and hands
 * every UDP datagram sent to the sFlow port to the engine, as the UDP receiver does, with the
 * packet's IP source as the datagram's source address, at the pace of the capture: each record
 * waits until as much time has passed since reading started as its timestamp lies after the
 * first record's. The thread ends at the end of the file.
 */
public final class PcapReader extends Thread {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt");

    private static final int MAGIC = 0xa1b2c3d4;
    private static final int MAGIC_NANO = 0xa1b23c4d;
    private static final int LINKTYPE_ETHERNET = 1;

    private final String file;
    private final int port;
    /**
     * Used only on this thread; counts datagrams whose header parsed.
     */
    private long datagrams = 0;

    public PcapReader(String file, int port) {
        this.file = file;
        this.port = port;
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer hb = ByteBuffer.wrap(header);
            // Read big-endian first; a file written little-endian reads back byte-swapped and
            // matches neither magic. The header is then read little-endian, and that order is kept
            // for every record header.
            int magic = hb.getInt();
            if (magic != MAGIC && magic != MAGIC_NANO) {
                hb.order(ByteOrder.LITTLE_ENDIAN);
                magic = hb.getInt(0);
                if (magic != MAGIC && magic != MAGIC_NANO) {
                    throw new IOException("not a pcap file");
                }
            }
            int linkType = hb.getInt(20);
            if (linkType != LINKTYPE_ETHERNET) {
                throw new IOException("unsupported link type " + linkType);
            }
            // Turns the fraction field into milliseconds: 1500 microseconds / 1000 gives 1 ms, and
            // 1500000 nanoseconds / 1000000 also gives 1 ms.
            long fractionsPerMilli = magic == MAGIC_NANO ? 1000000L : 1000L;
            long started = SflowCounterDecoder.nowMillis();
            long first = -1;
            byte[] rec = new byte[16];
            while (!isInterrupted()) {
                try {
                    // End of file at a record boundary ends the loop normally; a frame cut short
                    // makes the readFully below throw, which ends in the SEVERE log.
                    in.readFully(rec);
                } catch (EOFException e) {
                    break;
                }
                ByteBuffer rb = ByteBuffer.wrap(rec).order(hb.order());
                int inclLen = rb.getInt(8);
                byte[] frame = new byte[inclLen];
                in.readFully(frame);
                // Unsigned seconds and fraction in milliseconds: 10 seconds with 250000
                // microseconds gives 10250.
                long stamp = (rb.getInt(0) & 0xffffffffL) * 1000L + (rb.getInt(4) & 0xffffffffL) / fractionsPerMilli;
                if (first < 0) {
                    first = stamp;
                }
                // With the first record at 10250, this one at 12250 and 500 ms gone since start,
                // the wait is 1500 ms; records already due, or stamped before the first, go out at
                // once.
                long wait = started + (stamp - first) - SflowCounterDecoder.nowMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the replay, as the loop condition does
                        // between records.
                        break;
                    }
                }
                packet(ByteBuffer.wrap(frame));
            }
        } catch (IOException e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "pcap file {0} error {1}", new Object[]{file, e.getMessage()});
            }
        }
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "pcap file {0} done, {1} sFlow datagrams", new Object[]{file, datagrams});
        }
    }

    private void packet(ByteBuffer buf) {
        try {
            // The EtherType follows the two 6-byte MAC addresses.
            buf.position(12);
            int type = buf.getShort() & 0xffff;
            // Skips any number of stacked 802.1Q or 802.1ad tags, each a 2-byte tag control field
            // followed by the next EtherType.
            while (type == 0x8100 || type == 0x88a8) {
                buf.getShort();
                type = buf.getShort() & 0xffff;
            }
            byte[] src;
            int protocol;
            int ipEnd;
            if (type == 0x0800) {
                int start = buf.position();
                int ihl = (buf.get(start) & 0x0f) * 4;
                int totalLength = buf.getShort(start + 2) & 0xffff;
                // The mask keeps the more-fragments flag and the fragment offset, so every
                // fragment is dropped, the first one included.
                int fragment = buf.getShort(start + 6) & 0x3fff;
                if (fragment != 0) {
                    return; // only whole datagrams
                }
                protocol = buf.get(start + 9) & 0xff;
                src = Arrays.copyOfRange(buf.array(), start + 12, start + 16);
                ipEnd = start + totalLength;
                buf.position(start + ihl);
            } else if (type == 0x86dd) {
                int start = buf.position();
                int payloadLength = buf.getShort(start + 4) & 0xffff;
                // Only the fixed header's next-header field is read, so a packet with IPv6
                // extension headers is skipped as not UDP.
                protocol = buf.get(start + 6) & 0xff;
                src = Arrays.copyOfRange(buf.array(), start + 8, start + 24);
                ipEnd = start + 40 + payloadLength;
                buf.position(start + 40);
            } else {
                return;
            }
            if (protocol != 17) {
                return;
            }
            int udp = buf.position();
            int dstPort = buf.getShort(udp + 2) & 0xffff;
            int udpLength = buf.getShort(udp + 4) & 0xffff;
            if (dstPort != port) {
                return;
            }
            // Bounding by both lengths and by the frame drops Ethernet padding and bytes not
            // captured; a frame too short for the UDP header makes copyOfRange throw, and the
            // packet is skipped.
            int end = Math.min(Math.min(udp + udpLength, ipEnd), buf.capacity());
            ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(buf.array(), udp + 8, end));
            long now = SflowCounterDecoder.nowMillis();
            Datagram dgram = SflowCounterDecoder.parseHeader(payload, InetAddress.getByAddress(src));
            if (dgram != null) {
                // Rewinds so decodeDatagram reads from the datagram's first byte, whatever
                // position parseHeader left.
                payload.rewind();
                SflowCounterDecoder.decodeDatagram(dgram, payload, now);
                datagrams++;
            }
        } catch (RuntimeException | IOException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "pcap packet skipped, {0}", e.toString());
            }
        }
    }
}
