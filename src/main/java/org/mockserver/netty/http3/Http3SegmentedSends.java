/*
 * Wraps a QUIC segmented-datagram allocator and also acts as an outbound pipeline handler, so it
 * both sizes segmented (GSO) sends and watches how they complete. Until refused is set,
 * maxNumSegments and newPacket delegate to the wrapped allocator, and write attaches a failure
 * listener to each SegmentedDatagramPacket. The first failed segmented write on an active channel
 * sets the shared volatile refused flag, which turns segmentation off through maxNumSegments for
 * every later packet.
 */
package org.mockserver.netty.http3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.unix.SegmentedDatagramPacket;
import io.netty.handler.codec.quic.SegmentedDatagramPacketAllocator;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;

import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.slf4j.event.Level;

/**
 * {@code SegmentedDatagramPacketAllocator} segmentation (GSO) is an
 * optimisation, not a requirement: QUIC loss recovery re-sends anything that
 * wasn't delivered. When a segmented send fails (asynchronously, in the write
 * future) we disable segmentation for that listener and fall back to one
 * datagram per packet.
 */
public class Http3SegmentedSends extends ChannelOutboundHandlerAdapter implements SegmentedDatagramPacketAllocator {

    private final SegmentedDatagramPacketAllocator segmented;
    private final MockServerLogger mockServerLogger;
    private volatile boolean refused;

    public Http3SegmentedSends(SegmentedDatagramPacketAllocator segmented, MockServerLogger mockServerLogger) {
        this.segmented = segmented;
        this.mockServerLogger = mockServerLogger;
    }

    @Override
    public int maxNumSegments() {
        // Reporting 0 segments once refused stops segmentation, so each packet then goes out as
        // its own datagram.
        return refused ? 0 : segmented.maxNumSegments();
    }

    @Override
    public DatagramPacket newPacket(ByteBuf buffer, int segmentSize, InetSocketAddress remoteAddress) {
        return segmented.newPacket(buffer, segmentSize, remoteAddress);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Plain packets, and all packets written after refusal, pass through with no listener
        // attached.
        if (refused || !(msg instanceof SegmentedDatagramPacket)) {
            ctx.write(msg, promise);
            return;
        }
        // A void promise cannot take listeners, so unvoid yields the caller's promise itself or,
        // if it was void, a fresh one that can be observed.
        ChannelPromise sent = promise.unvoid();
        sent.addListener(future -> {
            if (!future.isSuccess()) {
                segmentedSendFailed(ctx.channel(), future.cause());
            }
        });
        ctx.write(msg, sent);
    }

    private void segmentedSendFailed(Channel channel, Throwable cause) {
        // A closed-channel error or inactive channel means the connection is shutting down rather
        // than GSO failing, so segmentation stays on; the refused check also keeps the warning to
        // one per listener.
        if (refused || cause instanceof ClosedChannelException || !channel.isActive()) {
            return; // already disabled, or the channel is closing
        }
        refused = true;
        mockServerLogger.logEvent(new LogEntry()
            .setLogLevel(Level.WARN)
            .setMessageFormat("segmented (GSO) send failed on HTTP/3 listener on:{}:{}:{}; sending one datagram per packet from now on, as QUIC resends what was lost; set useNativeTransport=false to use the NIO transport")
            .setArguments(channel.localAddress(), cause.getClass().getName(), cause.getMessage()));
    }
}
