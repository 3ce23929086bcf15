/*
 * Shows that the attached appender fills in message parameters, that the log strips the colour
 * escapes and splits the newline into two WARN lines, and that nothing arrives after detach.
 */
package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

class ConsoleLogAppenderTest {
    @Test
    void handsLoggedEventsToTheLogUntilDetached() {
        // Root level INFO lets WARN events through to the appender.
        Configurator.setRootLevel(Level.INFO);
        final Logger logger = LogManager.getLogger("Mods");
        final ConsoleLog log = new ConsoleLog(10);
        final ConsoleLogAppender appender = ConsoleLogAppender.attach(log);
        logger.warn("Found {} \u001b[33mmods\u001b[0m\nskipping one", 3);
        appender.detach();
        logger.warn("after");
        assertEquals(List.of(new ConsoleLog.Line("Found 3 mods", Level.WARN), new ConsoleLog.Line("skipping one", Level.WARN)),
                log.snapshot(10));
    }
}
