/*
 * Adds the response write hooks to the HTTP/3 gRPC writer by routing each write through a
 * TransformingWrites instance, which calls back into the superclass when it actually writes. Error
 * paths and the deadline share one claim with TransformingWrites. A deadline or error that takes
 * the claim first stops a transform that finishes later from writing a success. Error writes are
 * always performed on the stream's own event loop.
 */
package org.mockserver.netty.http3;

import io.netty.channel.ChannelHandlerContext;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.responsewriter.TransformingWrites;
import org.mockserver.scheduler.Scheduler;

/**
 * Http3GrpcResponseWriter that applies the control plane and data plane
 * response write hooks.
 */
public class TransformingHttp3GrpcResponseWriter extends Http3GrpcResponseWriter implements TransformingWriter {

    /**
     * Kept here to test and reach the stream's executor when an error write arrives from another
     * thread.
     */
    private final ChannelHandlerContext ctx;
    private final TransformingWrites writes;

    public TransformingHttp3GrpcResponseWriter(Configuration configuration,
                                                MockServerLogger mockServerLogger,
                                                ChannelHandlerContext ctx,
                                                GrpcProtoDescriptorStore descriptorStore,
                                                String grpcService,
                                                String grpcMethod,
                                                WebSocketClientRegistry webSocketClientRegistry,
                                                Scheduler scheduler,
                                                DataPlaneHooks hooks) {
        super(configuration, mockServerLogger, ctx, descriptorStore, grpcService, grpcMethod, webSocketClientRegistry);
        this.ctx = ctx;
        // The callbacks give TransformingWrites the unhooked superclass write and this writer's
        // data plane header adder; the last argument is a supplier that always returns false.
        this.writes = new TransformingWrites(hooks, scheduler, mockServerLogger,
            this::writeWithoutHooks,
            this::addDataPlaneResponseHeaders,
            () -> false);
    }

    /**
     * Calls the superclass directly, because the overridden writeResponse would send the response
     * back through the hooks.
     */
    private void writeWithoutHooks(HttpRequest request, HttpResponse response, boolean apiResponse) {
        super.writeResponse(request, response, apiResponse);
    }

    @Override
    boolean claimForDeadline() {
        // Takes the failure claim only after the superclass has accepted the deadline; its result
        // is not checked, as the deadline has already committed the stream to failing.
        if (!super.claimForDeadline()) return false;
        // the deadline commits the stream to failing: a transform that completes
        // later must not overwrite this error with a successful response object
        writes.claimForFailure();
        return true;
    }

    @Override
    void writeErrorResponseIfUnanswered(GrpcStatusMapper.GrpcStatusCode statusCode, String message) {
        // may be called off the stream's event loop, so the write is moved
        // to the stream's own event loop when needed
        if (writes.claimForFailure()) {
            writeErrorOnStreamLoop(statusCode, message);
        }
    }

    private void writeErrorOnStreamLoop(GrpcStatusMapper.GrpcStatusCode statusCode, String message) {
        if (ctx.executor().inEventLoop()) {
            // Goes straight to the superclass so the claim already taken in the override is not
            // attempted again.
            super.writeErrorResponseIfUnanswered(statusCode, message);
        } else {
            Http3ResponseWriter.executeOnStreamEventLoop(ctx, mockServerLogger,
                () -> super.writeErrorResponseIfUnanswered(statusCode, message));
        }
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        writes.writeResponse(request, response, apiResponse);
    }

    @Override
    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // The preflight response is written through the superclass without any hook applied to it.
        writes.untransformed(() -> super.writeDataPlanePreflightResponse(request));
    }

    public void markDataPlane(HttpRequest request) {
        writes.markDataPlane(request);
    }

    public void markGenerated() {
        writes.markGenerated();
    }

    public boolean isClaimed() {
        return writes.isClaimed();
    }

    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        writes.writeUntransformed(request, response);
    }

    public void failUnanswered(Throwable throwable) {
        // Any unanswered failure is reported as a gRPC INTERNAL status carrying the message; the
        // request argument is not used here.
        writes.failUnanswered(throwable, (request, message) ->
            writeErrorOnStreamLoop(GrpcStatusMapper.GrpcStatusCode.INTERNAL, message));
    }
}
