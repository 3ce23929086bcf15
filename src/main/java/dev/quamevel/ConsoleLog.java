package dev.quamevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.Level;

/**
 * Thread-safe bounded store of log lines.
 *
 * <p>A single line can be far wider than any display, so the text is wrapped only when it
 * is rasterized.  The deque retains logical lines and older output is evicted first.</p>
 */
public final class ConsoleLog {
    /** Maximum number of characters processed from one log message. */
    static final int MAX_MESSAGE_CHARS = 256 * 1024;
    /** Maximum retained number of characters of a logical line. */
    static final int MAX_LINE_CHARS = 4096;
    private static final String LINE_TRUNCATED = " ... [line truncated]";
    private static final String MESSAGE_TRUNCATED = "... [message truncated]";

    private final int maxLines;
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    private long revision;
    private long totalLines;

    /** An immutable logical line retained in the buffer. */
    public record Line(String text, Level level) {
        public Line {
            Objects.requireNonNull(text, "text");
            Objects.requireNonNull(level, "level");
        }
    }

    public ConsoleLog(int maxLines) {
        if (maxLines < 1) {
            throw new IllegalArgumentException("maxLines must be positive");
        }
        this.maxLines = maxLines;
    }

    public synchronized void add(String text, Level level) {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(level, "level");
        final int limit = Math.min(text.length(), MAX_MESSAGE_CHARS);
        StringBuilder line = new StringBuilder(256);
        boolean lineTruncated = false;
        boolean afterBreak = false;
        int escapeState = 0;

        for (int i = 0; i < limit; i++) {
            final char ch = text.charAt(i);
            if (escapeState == 1) {
                escapeState = ch == '[' ? 2 : ch == ']' ? 3 : 0;
                continue;
            }
            if (escapeState == 2) {
                if (ch >= '@' && ch <= '~') {
                    escapeState = 0;
                }
                continue;
            }
            if (escapeState == 3 || escapeState == 4) {
                if (ch == '\u0007' || ch == '\u009c'
                        || (escapeState == 4 && ch == '\\')) {
                    escapeState = 0;
                } else {
                    escapeState = ch == '\u001b' ? 4 : 3;
                }
                continue;
            }
            if (ch == '\u001b') {
                escapeState = 1;
                continue;
            }
            if (ch == '\u009b' || ch == '\u009d') {
                // C1 CSI/OSC singles are equivalent to ESC[ and ESC].
                escapeState = ch == '\u009b' ? 2 : 3;
                continue;
            }
            if (ch == '\r' || ch == '\n') {
                appendLine(line, lineTruncated, level);
                line.setLength(0);
                lineTruncated = false;
                afterBreak = true;
                if (ch == '\r' && i + 1 < limit && text.charAt(i + 1) == '\n') {
                    i++;
                }
                continue;
            }
            // Control characters other than tabs are dropped instead of drawing replacement glyphs.
            if (ch == '\t' || !Character.isISOControl(ch)) {
                afterBreak = false;
                if (line.length() < MAX_LINE_CHARS) {
                    line.append(ch);
                } else {
                    lineTruncated = true;
                }
            }
        }
        if (!afterBreak) {
            appendLine(line, lineTruncated, level);
        }
        if (text.length() > limit) {
            appendLine(new StringBuilder(MESSAGE_TRUNCATED), false, level);
        }
        revision++;
    }

    /** Returns the newest retained lines, at most {@code maxLines}, oldest to newest. */
    public synchronized List<Line> snapshot(int maxLines) {
        if (maxLines < 0) {
            throw new IllegalArgumentException("maxLines must not be negative");
        }
        final int count = Math.min(maxLines, lines.size());
        final ArrayList<Line> result = new ArrayList<>(count);
        int skip = lines.size() - count;
        for (Line line : lines) {
            if (skip > 0) {
                skip--;
            } else {
                result.add(line);
            }
        }
        return List.copyOf(result);
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized long totalLines() {
        return totalLines;
    }

    public synchronized void clear() {
        lines.clear();
        revision++;
    }

    private void appendLine(StringBuilder text, boolean truncated, Level level) {
        if (truncated) {
            text.setLength(MAX_LINE_CHARS - LINE_TRUNCATED.length());
            if (!text.isEmpty() && Character.isHighSurrogate(text.charAt(text.length() - 1))) {
                text.setLength(text.length() - 1);
            }
            text.append(LINE_TRUNCATED);
        }
        if (lines.size() == maxLines) {
            lines.removeFirst();
        }
        lines.addLast(new Line(text.toString(), level));
        totalLines++;
    }
}
