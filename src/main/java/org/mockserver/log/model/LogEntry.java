/*
 * A mutable log event holding an SLF4J level, a message format and its arguments. Each setter
 * returns the entry so calls chain, and MockServerLogger reads all three fields to emit it.
 */
package org.mockserver.log.model;

import org.slf4j.event.Level;

public class LogEntry {

    private Level logLevel;
    private String messageFormat;
    private Object[] arguments;

    public Level getLogLevel() {
        return logLevel;
    }

    public LogEntry setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public LogEntry setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
        return this;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /**
     * SLF4J treats a trailing Throwable among the arguments as the event's exception.
     */
    public LogEntry setArguments(Object... arguments) {
        this.arguments = arguments;
        return this;
    }
}
