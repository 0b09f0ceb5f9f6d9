/*
 * Holds a single flag saying whether data-plane responses get CORS headers, with a fluent setter
 * that returns the same instance for chaining.
 */
package org.mockserver.configuration;

public class Configuration {

    private boolean enableCORSForAllResponses;

    public boolean enableCORSForAllResponses() {
        return enableCORSForAllResponses;
    }

    public Configuration enableCORSForAllResponses(boolean enableCORSForAllResponses) {
        this.enableCORSForAllResponses = enableCORSForAllResponses;
        return this;
    }
}
