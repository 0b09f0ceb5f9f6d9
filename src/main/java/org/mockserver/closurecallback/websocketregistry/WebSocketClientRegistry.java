/*
 * Declares a registry class that holds no state and defines no methods.
 */
package org.mockserver.closurecallback.websocketregistry;

public class WebSocketClientRegistry {
}
