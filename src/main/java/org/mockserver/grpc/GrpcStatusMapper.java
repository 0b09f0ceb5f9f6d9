/*
 * Lists the gRPC status codes the HTTP/3 gRPC writer sends as grpc-status, each with its numeric
 * value.
 */
package org.mockserver.grpc;

public class GrpcStatusMapper {

    public enum GrpcStatusCode {
        DEADLINE_EXCEEDED(4),
        UNIMPLEMENTED(12),
        INTERNAL(13);

        public final int code;

        GrpcStatusCode(int code) {
            this.code = code;
        }
    }
}
