/*
 * Indexes gRPC service descriptors by their full name so a writer can find a method's descriptor,
 * whose output type drives the JSON-to-protobuf encoding.
 */
package org.mockserver.grpc;

import com.google.protobuf.Descriptors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GrpcProtoDescriptorStore {

    private final Map<String, Descriptors.ServiceDescriptor> services = new ConcurrentHashMap<>();

    public void addDescriptor(Descriptors.FileDescriptor fileDescriptor) {
        // A later file that declares a service with the same full name replaces the earlier entry.
        fileDescriptor.getServices().forEach(service -> services.put(service.getFullName(), service));
    }

    public Descriptors.MethodDescriptor findMethod(String serviceName, String methodName) {
        Descriptors.ServiceDescriptor service = services.get(serviceName);
        // Returns null for an unknown service, and findMethodByName returns null for an unknown
        // method; the writer answers UNIMPLEMENTED in either case.
        return service == null ? null : service.findMethodByName(methodName);
    }
}
