/*
 * Draws one frame of the console into a BufferedImage, in three bands. The header holds the title
 * and, when there is room, a line count. The clipped body holds wrapped log rows coloured by
 * level, and the footer holds a status text. render sizes the image by a pixel scale of 1 or 2 but
 * draws in logical coordinates. It relies on visibleRows to wrap the newest lines to the body
 * width and keep only as many rows as fit. fit shortens single-line text with an ellipsis.
 */
package dev.quamevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.List;

import org.apache.logging.log4j.Level;

/**
 * Rasterizes the retained log as a non-interactive panel.
 *
 * <p>The panel is returned as an image; uploading and drawing it is left to {@link ConsoleRenderer}.</p>
 */
final class ConsolePanel {
    static final Color BACKGROUND = new Color(0x101316);
    static final Color TEXT = new Color(0xc7cdd4);
    static final Color WARNING = new Color(0xf0be68);
    static final Color ERROR = new Color(0xf17c7c);
    private static final Color MUTED = new Color(0x84919d);
    private static final Color SEPARATOR = new Color(0x303940);
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    private static final int MARGIN = 16;
    /**
     * HEADER and FOOTER are band heights in logical pixels, and the body takes the rest. At a
     * height of 300 the body is 300 - 43 - 33 = 224 pixels, room for 224 / 15 = 14 rows.
     */
    private static final int HEADER = 43;
    private static final int FOOTER = 33;
    private static final int LINE_HEIGHT = 15;
    private final String title;

    ConsolePanel() {
        this("STARTUP CONSOLE / NeoForge 1.21.1");
    }

    ConsolePanel(String title) {
        this.title = title;
    }

    /** One wrapped display row and its associated level color. */
    record Row(String text, Level level) {}

    /**
     * width and height are logical pixels. The scale only multiplies the image size, because the
     * graphics transform maps all drawing back to logical coordinates.
     */
    BufferedImage render(int width, int height, int scale, List<ConsoleLog.Line> lines, String footer, long totalLines) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("The console must have a positive size");
        }
        final int pixelScale = Math.clamp(scale, 1, 2);
        final BufferedImage image = new BufferedImage(width * pixelScale, height * pixelScale,
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try {
            // Scaling the context first keeps every later coordinate logical, while text is
            // rasterized at the higher resolution.
            g.scale(pixelScale, pixelScale);
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(FONT);
            final FontMetrics metrics = g.getFontMetrics();
            final int availableWidth = Math.max(1, width - MARGIN * 2);
            final String count = totalLines + " lines  /  LIVE";
            final int countX = width - MARGIN - metrics.stringWidth(count);
            // The count is shown only if at least 240 pixels remain between the left margin and
            // where it starts. For example, at width 400 with a count 130 pixels wide, countX is
            // 254, leaving 238, so the count is hidden and the title gets the full width.
            final boolean showCount = countX - MARGIN >= 240;
            // When the count is shown, the title is cut one margin short of it to keep a gap.
            final int titleWidth = showCount ? countX - MARGIN - MARGIN : availableWidth;

            // Draw each band separately: independently wrapped log rows must never paint over the chrome.
            g.setClip(MARGIN, 0, availableWidth, HEADER - 8);
            g.setColor(TEXT);
            g.drawString(fit(title, metrics, titleWidth), MARGIN, 24);
            if (showCount) {
                g.setColor(MUTED);
                g.drawString(count, countX, 24);
            }
            g.setClip(null);
            g.setColor(SEPARATOR);
            g.drawLine(MARGIN, HEADER - 8, width - MARGIN, HEADER - 8);
            g.drawLine(MARGIN, height - FOOTER + 1, width - MARGIN, height - FOOTER + 1);

            // Integer division drops a partial last row, and a window too short for the bands
            // gives zero rows.
            final int rowCount = Math.max(0, (height - HEADER - FOOTER) / LINE_HEIGHT);
            final List<Row> rows = visibleRows(lines, metrics, availableWidth, rowCount);
            g.setClip(MARGIN, HEADER, availableWidth, Math.max(0, height - HEADER - FOOTER));
            // The first baseline sits one ascent below the header, so the top of the first row
            // meets the body's upper edge.
            int y = HEADER + metrics.getAscent();
            if (rows.isEmpty()) {
                g.setColor(MUTED);
                g.drawString("Waiting for startup log messages...", MARGIN, y);
            } else {
                for (Row row : rows) {
                    g.setColor(colorFor(row.level()));
                    // Rows are pre-wrapped and drawn as they are.
                    g.drawString(row.text(), MARGIN, y);
                    y += LINE_HEIGHT;
                }
            }
            g.setClip(MARGIN, height - FOOTER + 2, availableWidth, FOOTER - 2);
            g.setColor(MUTED);
            // The footer baseline is 12 pixels above the bottom edge, inside the footer clip.
            g.drawString(fit(footer, metrics, availableWidth), MARGIN, height - 12);
        } finally {
            // dispose releases the graphics context even if drawing throws.
            g.dispose();
        }
        return image;
    }

    /** Newest wrapped rows, at most {@code maxRows}, oldest first. */
    static List<Row> visibleRows(List<ConsoleLog.Line> lines, FontMetrics metrics, int maxWidth, int maxRows) {
        // Wraps each line greedily by code-point width. A row breaks after its last whitespace
        // when it has one, and mid-word otherwise. addRow drops the oldest row when the deque is
        // full, so only the newest maxRows rows survive.
        if (maxRows <= 0) {
            return List.of();
        }
        final ArrayDeque<Row> rows = new ArrayDeque<>(maxRows);
        // A line can occupy multiple rows; only the newest hundred lines are wrapped rather than
        // every line passed in.
        final int first = Math.max(0, lines.size() - 100);
        for (int i = first; i < lines.size(); i++) {
            final ConsoleLog.Line line = lines.get(i);
            // Tabs become four spaces, so they are measured and drawn as ordinary spaces.
            final String text = line.text().replace("\t", "    ");
            int start = 0;
            int cursor = 0;
            int width = 0;
            int lastBreak = -1;
            while (cursor < text.length()) {
                final int codePoint = text.codePointAt(cursor);
                final int next = cursor + Character.charCount(codePoint);
                final int charWidth = metrics.charWidth(codePoint);
                // A row breaks when the next code point would overflow it, but never before it
                // holds one code point. So a glyph wider than maxWidth still gets a row of its
                // own, and the loop cannot stall.
                if (width + charWidth > Math.max(1, maxWidth) && cursor > start) {
                    // lastBreak points just past the latest whitespace. With "ab cd" and room for
                    // four characters, "d" overflows, so the row becomes "ab " and wrapping
                    // resumes at "cd".
                    final int end = lastBreak > start ? lastBreak : cursor;
                    addRow(rows, new Row(text.substring(start, end), line.level()), maxRows);
                    start = end;
                    // cursor goes back to end, so characters after the break point are measured
                    // again for the new row.
                    cursor = end;
                    width = 0;
                    lastBreak = -1;
                    continue;
                }
                width += charWidth;
                cursor = next;
                if (Character.isWhitespace(codePoint)) {
                    lastBreak = cursor;
                }
            }
            // The remainder is always added, so an empty line still yields one empty row.
            addRow(rows, new Row(text.substring(start), line.level()), maxRows);
        }
        return List.copyOf(rows);
    }

    private static void addRow(ArrayDeque<Row> rows, Row row, int maxRows) {
        if (rows.size() == maxRows) {
            rows.removeFirst();
        }
        rows.addLast(row);
    }

    /**
     * isMoreSpecificThan includes equality, so ERROR and FATAL map to the error colour and WARN to
     * the warning colour. Null and less severe levels get the plain text colour.
     */
    static Color colorFor(Level level) {
        if (level != null && level.isMoreSpecificThan(Level.ERROR)) {
            return ERROR;
        }
        if (level != null && level.isMoreSpecificThan(Level.WARN)) {
            return WARNING;
        }
        return TEXT;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it returns the longest code-point prefix
     * whose width, plus the ellipsis, stays within maxWidth. If the ellipsis alone is too wide,
     * only "..." is returned.
     */
    private static String fit(String text, FontMetrics metrics, int maxWidth) {
        if (metrics.stringWidth(text) <= maxWidth) {
            return text;
        }
        int end = 0;
        int width = metrics.stringWidth("...");
        while (end < text.length()) {
            final int codePoint = text.codePointAt(end);
            final int charWidth = metrics.charWidth(codePoint);
            if (width + charWidth > maxWidth) {
                break;
            }
            width += charWidth;
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end) + "...";
    }
}
