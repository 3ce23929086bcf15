/*
 * Exercises ConsolePanel in memory on AWT images: render doubles the size at scale 5, since the
 * scale is held to 1 or 2; wrapping breaks at whitespace and hard at the width; only the newest
 * rows are kept; colours follow the level.
 */
package dev.quamevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

class ConsolePanelTest {
    @Test
    void rendersAtScaleOneOrTwo() {
        final List<ConsoleLog.Line> lines = List.of(new ConsoleLog.Line("ready", Level.INFO));
        final BufferedImage single = new ConsolePanel().render(400, 300, 1, lines, "Loading", 1);
        // Scale 5 is clamped to 2, so 400x300 becomes 800x600.
        final BufferedImage clamped = new ConsolePanel().render(400, 300, 5, lines, "Loading", 1);
        assertEquals(List.of(400, 300, 800, 600),
                List.of(single.getWidth(), single.getHeight(), clamped.getWidth(), clamped.getHeight()));
        // A pixel on the right edge, below the first text row, still has the background colour.
        assertEquals(ConsolePanel.BACKGROUND.getRGB(), single.getRGB(399, 60));
    }

    @Test
    void wrapsAtWhitespaceAndKeepsTheNewestRows() {
        final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
                .getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // A row eight 'a' widths wide in 12-point monospaced, so each row holds eight characters.
        final int width = metrics.charWidth('a') * 8;
        final List<ConsoleLog.Line> lines = List.of(new ConsoleLog.Line("old", Level.INFO),
                new ConsoleLog.Line("ab cdefgh\tx", Level.WARN), new ConsoleLog.Line("abcdefghijk", Level.ERROR));
        // "ab cdefgh\tx" breaks after the space, and the tab's spaces are split over two rows;
        // "abcdefghijk" has no whitespace and is cut at eight characters. Asking for five rows
        // drops "old".
        assertEquals(List.of(new ConsolePanel.Row("ab ", Level.WARN), new ConsolePanel.Row("cdefgh  ", Level.WARN),
                        new ConsolePanel.Row("  x", Level.WARN), new ConsolePanel.Row("abcdefgh", Level.ERROR),
                        new ConsolePanel.Row("ijk", Level.ERROR)),
                ConsolePanel.visibleRows(lines, metrics, width, 5));
    }

    @Test
    void coloursRowsByLevel() {
        // FATAL shares the ERROR colour; INFO and DEBUG both use plain text.
        assertEquals(List.of(ConsolePanel.ERROR, ConsolePanel.ERROR, ConsolePanel.WARNING, ConsolePanel.TEXT, ConsolePanel.TEXT),
                List.of(Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG).stream()
                        .map(ConsolePanel::colorFor).toList());
    }
}
