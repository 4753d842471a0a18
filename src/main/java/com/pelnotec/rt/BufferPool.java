/*
 * Recycles fixed-size receive buffers through a bounded static free list, so the receive path need
 * not allocate one per datagram.
 */
package com.pelnotec.rt;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Receive buffers of SFlowForwarder.MAX_BYTES bytes, reused from the receiver to the workers and
 * back. At most as many buffers as the worker queues hold are kept; more are left to the garbage
 * collector.
 */
final class BufferPool {

    /**
     * The capacity is at least 1 even when the queue size or the worker count is zero.
     */
    private static final ArrayBlockingQueue<ByteBuffer> FREE
            = new ArrayBlockingQueue<>(Math.max(1, SFlowForwarder.MAX_QUEUE * SFlowForwarder.WORKERS));

    private BufferPool() { }

    /**
     * A cleared buffer of SFlowForwarder.MAX_BYTES bytes: a datagram that fills it is oversized.
     */
    static ByteBuffer acquire() {
        ByteBuffer buf = FREE.poll();
        if(buf == null) return ByteBuffer.allocate(SFlowForwarder.MAX_BYTES);
        buf.clear();
        return buf;
    }

    static void release(ByteBuffer buf) {
        // Buffers of any other capacity are never pooled, and offer silently drops a buffer when
        // the free list is full.
        if(buf != null && buf.capacity() == SFlowForwarder.MAX_BYTES) FREE.offer(buf);
    }
}
