/*
 * Receives sFlow datagrams on one UDP port, relays each to every destination whose agent filter
 * matches, and hands it to worker threads for decoding. A receiver takes a pooled buffer, reads
 * one datagram, parses its header, forwards it, and queues it on a worker chosen by hashing the
 * agent. Each agent is therefore always decoded by the same worker. Workers decode and then return
 * the buffer to the pool; a full queue drops the datagram rather than block. The destination table
 * is edited under the object lock and published to receivers as a volatile array snapshot. No
 * thread runs until start is called.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SFlowForwarder {
    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt");

    // parameters
    static final int MAX_BYTES
            = Main.getIntProperty("sflow.maxbytes", 2048, LOG);
    /**
     * Socket buffers hold this many datagrams of MAX_BYTES, by default 2048 * 1000 = 2048000
     * bytes.
     */
    static final int RCV_PKTS_BUFFER
            = Main.getIntProperty("sflow.rcvpktsbuffer", 1000, LOG);
    /**
     * Receivers beyond the first need SO_REUSEPORT to share the port.
     */
    static final int RECEIVERS
            = Main.getIntProperty("receivers.number", 1, LOG);
    public static final int WORKERS
            = Main.getIntProperty("workers.number", 4, LOG);
    /**
     * Capacity of each worker queue; once it is full, further datagrams for that worker are
     * dropped and counted.
     */
    static final int MAX_QUEUE
            = Main.getIntProperty("workers.maxqueue", 400, LOG);
    
    private final InetSocketAddress localAddress;
    
    /**
     * Named destinations, read and written only inside synchronized methods.
     */
    private final Map<String,ForwardDestination> forwarders;
    /**
     * Rebuilt from forwarders on every change. Receivers iterate it without locking and see either
     * the whole old array or the whole new one.
     */
    private volatile ForwardDestination[] destinations;

    /**
     * Incremented concurrently by receivers; the getters report their sums.
     */
    private final LongAdder droppedPackets;
    private final LongAdder oversizedPackets;

    private final ReceiverThread[] receivers;
    private final WorkerThread[] workers;

    /**
     * Installed on every worker and receiver, so a thread that dies logs its name and full stack
     * trace at SEVERE.
     */
    static final class ExitOnUncaughtException implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "{0} died, {1}", new Object[]{t.getName(), e.toString()});
                for (StackTraceElement ste : e.getStackTrace()) {
                    LOG.log(Level.SEVERE, ste.toString());
                }
                System.exit(1);
            }
        }
    }

    final class WorkerThread extends Thread {
        /**
         * offer never blocks the receiver; it fails once MAX_QUEUE items are pending.
         */
        private final BlockingQueue<PendingDatagram> queue
                = new ArrayBlockingQueue<>(MAX_QUEUE, false);

        boolean offer(PendingDatagram b) {
            return queue.offer(b);
        }        

        @Override
        public void run() {
            try {
                // take waits for work. An interrupt ends the loop and restores the thread's
                // interrupt flag.
                while(!isInterrupted()) {
                    PendingDatagram pd = queue.take();
                    pd.process();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    final class ReceiverThread extends Thread {
        final DatagramChannel channel;
        final DatagramSocket socket;
        boolean reusePort;

        /**
         * SO_REUSEPORT is tried only when several receivers share the port, and isReusePort tells
         * the constructor whether another may bind. The channel stays blocking, so receive waits
         * for a datagram.
         */
        ReceiverThread(InetSocketAddress localAddress, int bufferSize, boolean tryReusePort) throws IOException {
            channel = DatagramChannel.open();
            if(tryReusePort) {
                try {
                    channel.setOption(StandardSocketOptions.SO_REUSEPORT, true);
                    reusePort = true;
                } catch(IOException e) {
                    reusePort = false;
                }
            } else {
                reusePort = false;
            }
            channel.configureBlocking(true);
            socket = channel.socket();
            socket.setReceiveBufferSize(bufferSize);
            socket.setSendBufferSize(bufferSize);
            socket.bind(localAddress);
        }

        boolean isReusePort() {
            return reusePort;
        }

        /**
         * Send failures are logged at FINE and ignored, so one unreachable destination does not
         * stop reception or the other destinations.
         */
        void forward(ByteBuffer buff, InetSocketAddress forwarder) {
            try {
                channel.send(buff, forwarder);
            } catch (IOException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "forwarding exception {0}", e.getMessage());
                }
            }
        }

        /**
         * Every path releases the buffer exactly once. That happens here for oversized, senderless
         * or unparseable datagrams, in enqueue when the queue is full, or in the worker after
         * decoding.
         */
        private void receiveOne() throws IOException {
            ByteBuffer buff = BufferPool.acquire();
            SocketAddress remoteAddress = channel.receive(buff);
            // position is the count of bytes received.
            if (buff.position() >= MAX_BYTES) {
                oversizedPackets.increment();
                BufferPool.release(buff);
            } else if (remoteAddress == null) {
                // no sender address, discard and read again
                BufferPool.release(buff);
            } else {
            	InetAddress agentAddress = null;
                if (remoteAddress instanceof InetSocketAddress) {
                    agentAddress = ((InetSocketAddress) remoteAddress).getAddress();
                }

                long start
                        = SflowCounterDecoder.nowMillis();
                // flip limits the buffer to the received bytes for parsing; rewind then returns to
                // the start, so the whole datagram is sent and decoded.
                buff.flip();

                Datagram dgram = SflowCounterDecoder.parseHeader(buff, agentAddress);
                buff.rewind();

                if (dgram != null) {
                    // The volatile snapshot is read once per datagram, so an edit made meanwhile
                    // applies from the next datagram.
                    for(ForwardDestination f : destinations) {
                        if(f.matches(dgram.getAgent())) {
                            forward(buff, f.address());
                            // send moves the position to the limit, so it is rewound before the
                            // next destination and before the worker decodes.
                            buff.rewind();
                        }
                    }
                    // From here the buffer belongs to the queued work item.
                    enqueue(dgram, buff, start);
                } else {
                    BufferPool.release(buff);
                }                
            }
        }

        @Override
        public final void run() {
            try {
                while (!isInterrupted()) {
                    receiveOne();
                }
            } catch (IOException ex) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "receive sFlow datagram error {0}", ex.getMessage());
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Carries the parsed header, its pooled buffer and the receive time in milliseconds from
     * receiver to worker.
     */
    record PendingDatagram(
        Datagram datagram, 
        ByteBuffer buffer, 
        long timestamp
    ) {
        /**
         * Decoding must finish before release, since a receiver may reuse the buffer as soon as it
         * is back in the pool.
         */
        void process() {
            SflowCounterDecoder.decodeDatagram(datagram, buffer, timestamp);
            BufferPool.release(buffer);
        }

        public Datagram datagram() {
            return datagram;
        }

        public long timestamp() {
            return timestamp;
        }    
    }

    public record ForwardDestination(
        InetSocketAddress address,
        Set<AgentAddress> agents
    ) {
        /**
         * A null agent set forwards datagrams from every agent; otherwise only listed agents are
         * relayed.
         */
        boolean matches(AgentAddress f) {
            return (agents != null ? agents.contains(f) : true);
        }

        @Override
        public InetSocketAddress address() {
            return address;
        }

        @Override
        public Set<AgentAddress> agents() {
            return agents;
        }        
    }

    public SFlowForwarder(String host, int port) throws IOException {
        // A null host binds the wildcard address on the given port.
        localAddress = (host != null) ? new InetSocketAddress(host, port) : new InetSocketAddress(port);
        
        forwarders
                = new HashMap<>();
        destinations = new ForwardDestination[0];
        droppedPackets
                = new LongAdder();
        oversizedPackets
                = new LongAdder();

        // Workers are created here but run only after start.
        workers = new WorkerThread[WORKERS];
        for (int id=0; id < WORKERS; id++) {
            WorkerThread w = new WorkerThread();
            w.setName("sFlowWorker-" + id);
            w.setDaemon(true);
            w.setUncaughtExceptionHandler(new ExitOnUncaughtException());
            workers[id] = w;
        }
        List<ReceiverThread> rcvs = new ArrayList<>(RECEIVERS);
        int bufferSize = MAX_BYTES * RCV_PKTS_BUFFER;
        for (int id=0; id < RECEIVERS; id++) {
            // Binding here claims the port during construction. If a receiver could not enable
            // SO_REUSEPORT, the loop stops after it, because further receivers would need that
            // option to bind the same port.
            ReceiverThread r = new ReceiverThread(localAddress, bufferSize, RECEIVERS > 1);
            r.setName("sFlowReceiver-" + id);
            r.setPriority(Thread.MAX_PRIORITY);
            r.setDaemon(true);
            r.setUncaughtExceptionHandler(new ExitOnUncaughtException());
            rcvs.add(r);
            if(!r.isReusePort()) {
                if(RECEIVERS > 1 && LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "SO_REUSEPORT failed, started {0} of {1} requested receiver threads", new Object[]{id, RECEIVERS});
                }
                break;
            }
        }
        receivers = rcvs.toArray(n -> new ReceiverThread[n]);

    }

    /**
     * Hashing on the agent puts one agent's datagrams on one queue, so a single thread decodes
     * them in queue order.
     */
    void enqueue(Datagram dgram, ByteBuffer buff, long start) {
        PendingDatagram pd = new PendingDatagram(dgram, buff, start);
        AgentAddress agent = dgram.getAgent();
        // spread agents over the workers, one agent always goes to the same worker
        int h = agent.hashCode();
        // The shifts and multiplications mix high bits into low ones, so agents with similar hash
        // codes spread across workers. Clearing the sign bit keeps the index in 0..WORKERS-1: a
        // mixed value of 10 with 4 workers picks worker 2.
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        h &= 0x7fffffff;
        int idx = h % WORKERS;
        // When that worker's queue is full, the datagram is counted as dropped and its buffer goes
        // straight back to the pool.
        if(!workers[idx].offer(pd)) {
            droppedPackets.increment();
            BufferPool.release(buff);
        }
    }

    /**
     * Returns false and changes nothing when an agent string does not parse or the destination
     * would loop back here. Adding an existing name replaces its destination.
     */
    public synchronized boolean addForwarder(String name, String address, int port, Set<String> agents) {
        InetSocketAddress forwardAddress = new InetSocketAddress(address,port);

        // check agent addresses are valid
        Set agentSet = null;
        if(agents != null) {
            agentSet = new HashSet<>();
            for(String agent : agents) {
                AgentId agentId = AgentId.parse(agent);
                if(agentId != null) {
                    agentSet.add(agentId);
                } else {
                    if(LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Forwarder, bad agent {0}", agent);
                    }
                    return false;
                }
            }
        }            

        // check for possible packet loop
        if(forwardAddress.getPort() == localAddress.getPort()) {
            InetAddress inetAddress = forwardAddress.getAddress();
            try {
                Enumeration<NetworkInterface> nit = NetworkInterface.getNetworkInterfaces();
                while(nit.hasMoreElements()) {
                    NetworkInterface ni = nit.nextElement();
                    Enumeration<InetAddress> iat = ni.getInetAddresses();
                    while(iat.hasMoreElements()) {
                        InetAddress ia = iat.nextElement();
                        if(ia.equals(inetAddress)) {
                            // Block attempts to forward sflow to self
                            return false;
                        }
                    }
                }
            } catch(SocketException e) {
                if(LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "socket exception {0}", e.getMessage());
                }    
                return false;
            }
        }

        ForwardDestination dst 
                = new ForwardDestination(forwardAddress, agentSet);
        // The snapshot is rebuilt after each change, so receivers see the new table after one
        // volatile write.
        forwarders.put(name,dst);
        destinations = forwarders.values().toArray(n -> new ForwardDestination[n]);
        return true;
    }

    public synchronized void removeForwarder(String id) {
        // Unknown names are ignored, and the snapshot is rebuilt only when something was removed.
        if(forwarders.remove(id) != null)
            destinations = forwarders.values().toArray(n -> new ForwardDestination[n]);
    }

    /**
     * Returns null for an unknown name; otherwise address, port and, for filtered destinations,
     * the agents as strings. A resolved address goes through AgentId.format, while an unresolved
     * one falls back to the host name.
     */
    public synchronized Map<String,Object> getForwarder(String id) {
        Map<String,Object> fmap = null;
        ForwardDestination f = forwarders.get(id);
        if(f != null) {
            fmap = new HashMap<String,Object>();
            InetSocketAddress addr = f.address();
            InetAddress iaddr = addr.getAddress();
            fmap.put("address", iaddr != null ? AgentId.format(iaddr) : addr.getHostName());
            fmap.put("port", addr.getPort());
            Set<AgentAddress> agents = f.agents();
            if(agents != null) {
                List<String> slist = new ArrayList<>();
                for(AgentAddress a : agents) {
                    slist.add(a.toString());
                }
                fmap.put("agents", slist);
            }
        }
        return fmap;
    }

    /**
     * Builds the same per-destination maps as getForwarder, keyed by name; the result is empty
     * when no destinations are configured.
     */
    public synchronized Map<String,Map<String,Object>> getForwarders() {
        Map<String,Map<String,Object>> fmap = new HashMap<>();
        for(Map.Entry<String,ForwardDestination> entry : forwarders.entrySet()) {
            Map<String,Object> esub = new HashMap<>();

            ForwardDestination f = entry.getValue();
            InetSocketAddress addr = f.address();
            InetAddress iaddr = addr.getAddress();
            esub.put("address", iaddr != null ? AgentId.format(iaddr) : addr.getHostName());
            esub.put("port", addr.getPort());
            Set<AgentAddress> agents = f.agents();
            if(agents != null) {
                List<String> slist = new ArrayList<>();
                for(AgentAddress a : agents) {
                    slist.add(a.toString());
                }
                esub.put("agents", slist);
            }
            fmap.put(entry.getKey(), esub);
        }
        return fmap;
    }
    
    /**
     * Datagrams dropped because a worker queue was full.
     */
    public long getDroppedPackets() {
        return droppedPackets.sum();
    }
    
    /**
     * Datagrams discarded for reaching MAX_BYTES.
     */
    public long getOversizedPackets() {
        return oversizedPackets.sum();
    }
    
    /**
     * Workers start before receivers, so queues have consumers before the first datagram arrives.
     * This must run only once, since a thread cannot be started twice.
     */
    public void start() throws IOException {
        for(WorkerThread w : workers) w.start();
        for(ReceiverThread r : receivers) r.start();
    }
}
