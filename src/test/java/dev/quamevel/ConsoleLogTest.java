package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

class ConsoleLogTest {
    private static List<String> texts(ConsoleLog log) {
        return log.snapshot(Integer.MAX_VALUE).stream().map(ConsoleLog.Line::text).toList();
    }

    @Test
    void dropsEscapeSequencesAndControlCharacters() {
        final ConsoleLog log = new ConsoleLog(10);
        log.add("a\u001b[1;31mred\u001b[0m\u0007\tb\u001b]0;title\u0007c\u001b]8;;x\u001b\\d\u009b2Je\u0000", Level.INFO);
        assertEquals(List.of("ared\tbcde"), texts(log));
    }

    @Test
    void endsLinesAtCrLfAndCrlf() {
        final ConsoleLog log = new ConsoleLog(10);
        log.add("one\r\ntwo\rthree\n\nfive\n", Level.WARN);
        assertEquals(List.of("one", "two", "three", "", "five"), texts(log));
        assertEquals(Level.WARN, log.snapshot(1).getFirst().level());
    }

    @Test
    void truncatesLongLinesAndMessages() {
        final ConsoleLog log = new ConsoleLog(10);
        log.add("x".repeat(ConsoleLog.MAX_LINE_CHARS + 1), Level.INFO);
        final String line = texts(log).getFirst();
        assertEquals(ConsoleLog.MAX_LINE_CHARS, line.length());
        assertTrue(line.endsWith("x ... [line truncated]"));

        log.clear();
        log.add("y\n".repeat(ConsoleLog.MAX_MESSAGE_CHARS), Level.INFO);
        assertEquals(List.of("y", "y", "y", "y", "y", "y", "y", "y", "y", "... [message truncated]"), texts(log));
    }

    @Test
    void evictsTheOldestLinesAndSnapshotsTheNewest() {
        final ConsoleLog log = new ConsoleLog(2);
        log.add("1\n2", Level.INFO);
        final long revision = log.revision();
        log.add("3", Level.ERROR);
        assertEquals(revision + 1, log.revision());
        assertEquals(List.of("2", "3"), texts(log));
        assertEquals(List.of(new ConsoleLog.Line("3", Level.ERROR)), log.snapshot(1));
        assertEquals(3, log.totalLines());
    }
}
