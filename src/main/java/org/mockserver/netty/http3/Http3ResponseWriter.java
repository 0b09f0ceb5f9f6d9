/*
 * Turns an HttpResponse into HTTP/3 frames on a QUIC stream: headers, an optional data frame and
 * optional trailers. They are written on the stream's event loop; the last one is flushed and the
 * stream's output is then shut down. The responseStarted flag lets only the first write task that
 * runs reach the stream, and later calls are dropped. CORS headers always go on preflight replies,
 * and on data-plane responses only when the configuration enables them.
 */
package org.mockserver.netty.http3;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http3.*;
import io.netty.handler.codec.quic.QuicStreamChannel;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockserver.configuration.Configuration;
import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.*;
import org.slf4j.event.Level;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mockserver.model.HttpResponse.response;

public class Http3ResponseWriter {

    protected final Configuration configuration;
    protected final MockServerLogger mockServerLogger;
    protected final ChannelHandlerContext ctx;
    /**
     * Set inside the event-loop task rather than by the caller, so the order in which the tasks
     * run decides which response wins.
     */
    private final AtomicBoolean responseStarted = new AtomicBoolean();

    public Http3ResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx) {
        this.configuration = configuration;
        this.mockServerLogger = mockServerLogger;
        this.ctx = ctx;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        // The body is encoded as UTF-8; an empty body gives a headers-only reply.
        writeFrames(headers(response), response.getBody().getBytes(UTF_8), null);
    }

    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // A preflight reply is status 200 with the three CORS headers and no body.
        writeFrames(headers(withCorsHeaders(response())), null, null);
    }

    /**
     * Mutates the given response in place instead of returning a copy.
     */
    void addDataPlaneResponseHeaders(HttpResponse response) {
        if (configuration.enableCORSForAllResponses()) {
            withCorsHeaders(response);
        }
    }

    boolean isResponseStarted() {
        return responseStarted.get();
    }

    private static HttpResponse withCorsHeaders(HttpResponse response) {
        return response
            .withHeader("access-control-allow-origin", "*")
            .withHeader("access-control-allow-methods", "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS")
            .withHeader("access-control-allow-headers", "*");
    }

    static Http3Headers headers(HttpResponse response) {
        // Header names are lowercased for HTTP/3, so X-Id becomes x-id.
        Http3Headers headers = new DefaultHttp3Headers().status(String.valueOf(response.getStatusCode()));
        response.getHeaders().forEach((name, value) -> headers.add(name.toLowerCase(Locale.ROOT), value));
        return headers;
    }

    // Once per stream; the last frame ends it.
    void writeFrames(Http3Headers headers, byte[] body, Http3Headers trailers) {
        executeOnStreamEventLoop(ctx, mockServerLogger, () -> {
            if (!responseStarted.compareAndSet(false, true)) {
                return;
            }
            // A frame is written unflushed only when a later frame replaces it as last, so the
            // single flush carries them all and the final frame ends the stream.
            Http3Frame last = new DefaultHttp3HeadersFrame(headers);
            if (body != null && body.length > 0) {
                ctx.write(last);
                last = new DefaultHttp3DataFrame(Unpooled.wrappedBuffer(body));
            }
            if (trailers != null) {
                ctx.write(last);
                last = new DefaultHttp3HeadersFrame(trailers);
            }
            // SHUTDOWN_OUTPUT closes the stream's sending side once the flush completes.
            ctx.writeAndFlush(last).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);
        });
    }

    static void executeOnStreamEventLoop(ChannelHandlerContext ctx, MockServerLogger mockServerLogger, Runnable task) {
        try {
            // If the event loop refuses the task, the write is dropped with a warning and nothing
            // is thrown to the caller.
            ctx.executor().execute(task);
        } catch (RejectedExecutionException exception) {
            mockServerLogger.logEvent(new LogEntry().setLogLevel(Level.WARN).setMessageFormat("response write refused").setArguments(exception));
        }
    }
}
