/*
 * Writes gRPC replies over an HTTP/3 stream. A 200 response whose body is JSON is parsed into the
 * method's protobuf output type, given the 5-byte gRPC prefix, and sent as headers, a data frame
 * and a grpc-status 0 trailer. Non-200 responses go through the plain HTTP/3 writer, and failures
 * become a headers-only reply carrying grpc-status and grpc-message. The normal write, the
 * deadline task and the failure path all share the answered flag, so whichever claims it first is
 * the only one to write.
 */
package org.mockserver.netty.http3;

import com.google.protobuf.*;
import com.google.protobuf.util.JsonFormat;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http3.DefaultHttp3Headers;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper.GrpcStatusCode;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.*;

import static org.mockserver.model.HttpResponse.response;

public class Http3GrpcResponseWriter extends Http3ResponseWriter {

    /**
     * Resolved once at construction; null when the store lacks the service or the method.
     */
    private final Descriptors.MethodDescriptor method;
    private final AtomicBoolean answered = new AtomicBoolean();

    public Http3GrpcResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx, GrpcProtoDescriptorStore descriptorStore,
            String grpcService, String grpcMethod, WebSocketClientRegistry webSocketClientRegistry) {
        super(configuration, mockServerLogger, ctx);
        this.method = descriptorStore.findMethod(grpcService, grpcMethod);
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        // The flag is claimed before any branch, so a deadline that fires during parsing cannot
        // write as well.
        if (!answered.compareAndSet(false, true)) {
            return;
        }
        if (response.getStatusCode() != 200) {
            super.writeResponse(request, response, apiResponse);
            return;
        }
        if (method == null) {
            writeStatus(GrpcStatusCode.UNIMPLEMENTED, "unknown service or method");
            return;
        }
        DynamicMessage.Builder message = DynamicMessage.newBuilder(method.getOutputType());
        try {
            // The body must be the JSON form of the output message; for a StringValue output, the
            // quoted JSON string "hi" parses to the value hi.
            JsonFormat.parser().merge(response.getBody(), message);
        } catch (InvalidProtocolBufferException exception) {
            writeStatus(GrpcStatusCode.INTERNAL, exception.getMessage());
            return;
        }
        byte[] bytes = message.build().toByteArray();
        // Uncompressed (0), then the length as 4 bytes big-endian.
        byte[] framed = ByteBuffer.allocate(5 + bytes.length).put((byte) 0).putInt(bytes.length).put(bytes).array();
        // For a 4-byte message the data frame holds 0,0,0,0,4 and then the bytes; the grpc-status
        // 0 trailer follows it.
        writeFrames(headers(response).set("content-type", "application/grpc"), framed, new DefaultHttp3Headers().add("grpc-status", "0"));
    }

    /**
     * Runs on the stream's event loop after the timeout and answers DEADLINE_EXCEEDED (4) only if
     * nothing has answered by then.
     */
    void scheduleDeadline(long timeoutMillis) {
        ctx.executor().schedule(() -> {
            if (claimForDeadline()) {
                writeStatus(GrpcStatusCode.DEADLINE_EXCEEDED, "deadline exceeded");
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    boolean claimForDeadline() {
        return answered.compareAndSet(false, true);
    }

    /**
     * Used by failure paths; does nothing once a reply has been claimed.
     */
    void writeErrorResponseIfUnanswered(GrpcStatusCode statusCode, String message) {
        if (answered.compareAndSet(false, true)) {
            writeStatus(statusCode, message);
        }
    }

    /**
     * Sends a single headers frame: status 200 from the default response, plus grpc-status and
     * grpc-message, with no body and no trailers, so that frame ends the stream.
     */
    private void writeStatus(GrpcStatusCode statusCode, String message) {
        writeFrames(headers(response().withHeader("content-type", "application/grpc")
            .withHeader("grpc-status", String.valueOf(statusCode.code)).withHeader("grpc-message", message)), null, null);
    }
}
