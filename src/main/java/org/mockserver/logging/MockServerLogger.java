/*
 * Wraps an SLF4J logger named after the given class and emits each LogEntry at its own level, with
 * its format and arguments.
 */
package org.mockserver.logging;

import org.mockserver.log.model.LogEntry;
import org.slf4j.*;

public class MockServerLogger {

    private final Logger logger;

    public MockServerLogger(Class<?> loggerClass) {
        this.logger = LoggerFactory.getLogger(loggerClass);
    }

    public void logEvent(LogEntry logEntry) {
        logger.atLevel(logEntry.getLogLevel()).log(logEntry.getMessageFormat(), logEntry.getArguments());
    }
}
