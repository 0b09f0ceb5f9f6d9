/*
 * Routes each response of one stream through DataPlaneHooks on a scheduler thread, then hands the
 * result to the supplied write. API responses use the control-plane hook; other responses use the
 * data-plane hook only after markDataPlane and are otherwise written unchanged. The three-state
 * flag lets at most one of the hooked write, an unhooked write or a failure reach the stream. A
 * hook that finishes after a failure has taken the state discards its result.
 */
package org.mockserver.responsewriter;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.*;

import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.*;
import org.mockserver.scheduler.Scheduler;
import org.slf4j.event.Level;

import static org.mockserver.responsewriter.ControlPlaneFailureResponse.dataPlaneFailureResponse;

/**
 * The hook state of one response: OPEN, then TRANSFORMING while a hook runs, or DONE.
 */
public class TransformingWrites {

    public interface Write {
        void write(HttpRequest request, HttpResponse response, boolean apiResponse);
    }

    private enum State { OPEN, TRANSFORMING, DONE }

    private final DataPlaneHooks hooks;
    private final Scheduler scheduler;
    private final MockServerLogger mockServerLogger;
    private final Write write;
    /**
     * Applied to data-plane responses before their hook runs, so the hook sees those headers.
     */
    private final Consumer<HttpResponse> dataPlaneHeaders;
    /**
     * When it returns true, a response skips the hooks and goes straight to the write, still only
     * while the state is OPEN.
     */
    private final BooleanSupplier skipHooks;
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);
    /**
     * Null until markDataPlane is called; it is also the request handed to a failure writer.
     */
    private volatile HttpRequest dataPlaneRequest;
    private volatile boolean generated;

    public TransformingWrites(DataPlaneHooks hooks, Scheduler scheduler, MockServerLogger mockServerLogger,
            Write write, Consumer<HttpResponse> dataPlaneHeaders, BooleanSupplier skipHooks) {
        this.hooks = hooks;
        this.scheduler = scheduler;
        this.mockServerLogger = mockServerLogger;
        this.write = write;
        this.dataPlaneHeaders = dataPlaneHeaders;
        this.skipHooks = skipHooks;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        // A data-plane response with no marked request skips the hooks.
        if (skipHooks.getAsBoolean() || (!apiResponse && dataPlaneRequest == null)) {
            untransformed(() -> write.write(request, response, apiResponse));
        } else if (state.compareAndSet(State.OPEN, State.TRANSFORMING)) {
            if (!apiResponse) {
                dataPlaneHeaders.accept(response);
            }
            scheduler.submit(() -> {
                try {
                    // generated is read only when the hook runs, so markGenerated must be called
                    // before then for the hook to see it.
                    HttpResponse transformed = apiResponse ? hooks.onControlPlaneResponse(request, response) : hooks.onDataPlaneResponse(request, response, generated);
                    // Fails if a failure already took the state; the hooked result is then
                    // discarded.
                    if (state.compareAndSet(State.TRANSFORMING, State.DONE)) {
                        write.write(request, transformed, apiResponse);
                    }
                } catch (Exception exception) {
                    // A hook that throws leads to the 500 reply with the exception message as its
                    // body, unless another path already wrote.
                    failUnanswered(exception, (failed, message) -> write.write(request, dataPlaneFailureResponse(message), apiResponse));
                }
            });
        }
    }

    public boolean claimForFailure() {
        // Moves to DONE from either OPEN or TRANSFORMING, so it wins even over a hook that is
        // already running; it returns false only when another path has finished.
        return state.getAndSet(State.DONE) != State.DONE;
    }

    public void untransformed(Runnable writeUntransformed) {
        if (state.compareAndSet(State.OPEN, State.DONE)) {
            writeUntransformed.run();
        }
    }

    public void markDataPlane(HttpRequest request) {
        this.dataPlaneRequest = request;
    }

    public void markGenerated() {
        this.generated = true;
    }

    public boolean isClaimed() {
        // True once any path has taken the response, including while a hook is still running.
        return state.get() != State.OPEN;
    }

    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        untransformed(() -> write.write(request, response, false));
    }

    public void failUnanswered(Throwable throwable, BiConsumer<HttpRequest, String> writeFailure) {
        mockServerLogger.logEvent(new LogEntry().setLogLevel(Level.WARN).setMessageFormat("response failed").setArguments(throwable));
        if (claimForFailure()) {
            // The failure writer receives the marked data-plane request, which is null if none was
            // marked.
            writeFailure.accept(dataPlaneRequest, throwable.getMessage());
        }
    }
}
