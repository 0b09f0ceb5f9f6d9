/*
 * Tests the HTTP/3 writers against an embedded Netty channel, with the test class itself serving
 * as the hooks. Control responses gain hook: control, and data-plane responses gain hook:
 * generated followed by the flag. Each test writes a response; written() then waits for the
 * single-thread scheduler to drain, runs the channel's queued tasks and prints the outbound frames
 * one per line. The slow request blocks its hook on a latch, so a test can fail the stream while
 * that hook is still running.
 */
package org.mockserver.netty.http3;

import com.google.protobuf.*;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.unix.SegmentedDatagramPacket;
import io.netty.handler.codec.http3.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.*;

import org.junit.Test;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.*;
import org.mockserver.scheduler.Scheduler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

public class Http3ResponsePathTest implements DataPlaneHooks {

    private final MockServerLogger logger = new MockServerLogger(getClass());
    private final Scheduler scheduler = new Scheduler(1);
    /**
     * Counted down by the test that needs the slow hook to finish after the failure.
     */
    private final CountDownLatch hookReleased = new CountDownLatch(1);
    /**
     * Matched by identity in onDataPlaneResponse.
     */
    private final HttpRequest slow = request();
    private final EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
    private final ChannelHandlerContext ctx = channel.pipeline().firstContext();
    private final TransformingHttp3ResponseWriter writer = new TransformingHttp3ResponseWriter(new Configuration(), logger, ctx, scheduler, this);

    private TransformingHttp3GrpcResponseWriter grpcWriter() throws Exception {
        GrpcProtoDescriptorStore store = new GrpcProtoDescriptorStore();
        // Builds a descriptor in memory for service G with method M, both typed StringValue, and
        // resolves the wrappers dependency from the bundled descriptor.
        store.addDescriptor(Descriptors.FileDescriptor.buildFrom(TextFormat.parse("dependency: 'google/protobuf/wrappers.proto' service { name: 'G' method { name: 'M'"
            + " input_type: '.google.protobuf.StringValue' output_type: '.google.protobuf.StringValue' } }", DescriptorProtos.FileDescriptorProto.class), new Descriptors.FileDescriptor[]{StringValue.getDescriptor().getFile()}));
        // The null argument fills the web socket client registry parameter.
        return new TransformingHttp3GrpcResponseWriter(new Configuration(), logger, ctx, store, "G", "M", null, scheduler, this);
    }

    private String written() throws InterruptedException {
        CountDownLatch hooksRun = new CountDownLatch(1);
        // The scheduler has one thread, so this task runs only after every hook submitted before
        // it has finished.
        scheduler.submit(hooksRun::countDown);
        assertTrue(hooksRun.await(10, TimeUnit.SECONDS));
        // Frame writes sit queued on the channel's event loop until this call runs them.
        channel.runPendingTasks();
        StringBuilder frames = new StringBuilder();
        for (Object frame; (frame = channel.readOutbound()) != null; ) {
            // Data frames print as UTF-8 text; headers frames print their header list with a
            // fixed-length prefix of the toString output removed.
            frames.append(frame instanceof Http3DataFrame ? ((Http3DataFrame) frame).content().toString(UTF_8) : ((Http3HeadersFrame) frame).headers().toString().substring(19)).append('\n');
        }
        return frames.toString();
    }

    @Override
    public HttpResponse onControlPlaneResponse(HttpRequest request, HttpResponse response) {
        return response.withHeader("hook", "control");
    }

    @Override
    public HttpResponse onDataPlaneResponse(HttpRequest request, HttpResponse response, boolean generated) throws Exception {
        // Only the slow request waits here, and it waits until hookReleased is counted down.
        if (request == slow) {
            hookReleased.await();
        }
        return response.withHeader("hook", "generated " + generated);
    }

    @Test
    public void segmentedSendFailureTurnsSegmentationOff() {
        Http3SegmentedSends sends = new Http3SegmentedSends(SegmentedDatagramPacket::new, logger);
        // The outbound handler fails every write, and after one failed packet the test expects
        // maxNumSegments to be 0.
        EmbeddedChannel udp = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                promise.setFailure(new IOException());
            }
        }, sends);
        udp.writeOneOutbound(sends.newPacket(Unpooled.EMPTY_BUFFER, 1200, new InetSocketAddress(4433)));
        assertEquals(0, sends.maxNumSegments());
    }

    @Test
    public void dataPlaneHookRuns() throws Exception {
        writer.markDataPlane(request());
        writer.markGenerated();
        // X-Id comes out lowercased with the hook header after it, and generated true reflects
        // markGenerated.
        writer.writeResponse(request(), response().withHeader("X-Id", "7").withBody("hello"), false);
        assertEquals("[:status: 200, x-id: 7, hook: generated true]\nhello\n", written());
    }

    @Test
    public void controlPlaneHookRunsForApiResponses() throws Exception {
        // An API response needs no markDataPlane to reach the control-plane hook.
        writer.writeResponse(request(), response(), true);
        assertEquals("[:status: 200, hook: control]\n", written());
    }

    @Test
    public void preflightSkipsTheHooks() throws Exception {
        writer.markDataPlane(request());
        writer.writeDataPlanePreflightResponse(request());
        // The output ends with the third CORS header, so no hook header was appended.
        assertTrue(written().endsWith("access-control-allow-headers: *]\n"));
    }

    @Test
    public void unansweredRequestFailsWith500() throws Exception {
        writer.markDataPlane(slow);
        // The hook blocks on hookReleased, which leaves the state TRANSFORMING.
        writer.writeResponse(slow, response(), false);
        // The failure takes the state first, so the 500 reply with the message as its body is the
        // one written.
        writer.failUnanswered(new IOException("stream reset"));
        // Releasing the hook now lets it finish, and its result is discarded because the state is
        // already DONE.
        hookReleased.countDown();
        assertEquals("[:status: 500]\nstream reset\n", written());
    }

    @Test
    public void grpcResponseIsProtobuf() throws Exception {
        TransformingHttp3GrpcResponseWriter writer = grpcWriter();
        writer.markDataPlane(request());
        // The quoted JSON string is the JSON form of a StringValue.
        writer.writeResponse(request(), response().withBody("\"hi\""), false);
        // gRPC prefix, then field 1 of length 2
        assertEquals("[:status: 200, hook: generated false, content-type: application/grpc]\n\0\0\0\0\4\n\2hi\n[grpc-status: 0]\n", written());
    }

    @Test
    public void deadlineFailsUnansweredCall() throws Exception {
        // Nothing answers the call, so the deadline task claims it.
        grpcWriter().scheduleDeadline(100);
        // EmbeddedChannel runs scheduled tasks on a virtual clock, and advancing it by 100 ms
        // makes the deadline due.
        channel.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        channel.runScheduledPendingTasks();
        // 4 is the code of DEADLINE_EXCEEDED.
        assertTrue(written().contains("grpc-status: 4"));
    }

    @Test
    public void unansweredCallFailsWithInternal() throws Exception {
        grpcWriter().failUnanswered(new IOException("stream reset"));
        // With no write yet, the failure path claims the call and sends INTERNAL (13) with the
        // exception message.
        assertTrue(written().contains("grpc-status: 13, grpc-message: stream reset"));
    }
}
