/*
 * Feeds Log4j events into a ConsoleLog. attach builds and starts the appender, adds it to the root
 * logger of the current context's configuration, and refreshes the loggers. append then passes
 * each event's formatted text and level to ConsoleLog.add. detach removes the appender by its
 * name, refreshes again and only then stops it, so no event reaches a stopped appender.
 */
package dev.quamevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Hands every event that reaches the root logger to a {@link ConsoleLog}. */
final class ConsoleLogAppender extends AbstractAppender {
    private final ConsoleLog log;

    private ConsoleLogAppender(ConsoleLog log) {
        // The name is the key that detach removes by; the filter and layout are null, and the
        // final true lets Log4j handle exceptions thrown while appending.
        super("QuameVelConsole", null, null, true, Property.EMPTY_ARRAY);
        this.log = log;
    }

    /** Attaches a started appender to the root logger of the current logger context. */
    static ConsoleLogAppender attach(ConsoleLog log) {
        final ConsoleLogAppender appender = new ConsoleLogAppender(log);
        appender.start();
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // Loggers that already exist keep their old configuration until updateLoggers runs.
        context.updateLoggers();
        return appender;
    }

    void detach() {
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().removeAppender(getName());
        context.updateLoggers();
        stop();
    }

    @Override
    public void append(LogEvent event) {
        // Parameters are filled in first, so "Found {} mods" with 3 arrives as "Found 3 mods".
        log.add(event.getMessage().getFormattedMessage(), event.getLevel());
    }
}
