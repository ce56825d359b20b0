import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**A bitmap font drawn from a glyph sheet, and the static access to the loaded text.
 * Text is kept as glyph indices (see GameCanvas.loadFonts): 0 ends a string, 1 breaks a line,
 * 2 is a space. The metrics file holds the height, the ascent, then one width per glyph index;
 * glyphs stand side by side in the sheet in index order.
 */
public final class BitmapFont {
    public byte height;
    public byte ascent;
    public int lineHeight;
    private Image sheet;
    private byte[] widths;
    private int[] sheetX;

    public BitmapFont(String imagePath, String metricsPath) {
        sheet = GameImages.loadImage(imagePath);
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(metricsPath));
            height = stream.readByte();
            ascent = stream.readByte();
            // The glyph count is one unsigned byte, so at most 255 widths follow it.
            widths = new byte[stream.readUnsignedByte()];
            stream.readFully(widths);
            stream.close();
        } catch (Exception e) {
            try {
                if (stream != null) stream.close();
            } catch (Exception error) {
            }
        }
        lineHeight = height;
        sheetX = new int[widths.length];
        // sheetX[i] is the sum of the widths before glyph i, which is its left edge in the sheet.
        // Widths 0, 0, 3, 5 give 0, 0, 0, 3.
        for (int i = 1; i < widths.length; i++) {
            sheetX[i] = sheetX[i - 1] + widths[i - 1];
        }
    }

    public static int getOffset(int id) {
        return GameCanvas.textOffsets[id];
    }

    /** The string from offset to its terminator, one character per byte. */
    public static String getString(int offset) {
        StringBuffer text = new StringBuffer();
        // Stops at the terminator, or at the end of the shared text if no terminator follows.
        for (int i = offset; i < GameCanvas.textBytes.length && GameCanvas.textBytes[i] != 0; i++) {
            text.append((char) GameCanvas.indexToChar[GameCanvas.textBytes[i]]);
        }
        return text.toString();
    }

    public static String getText(int id) {
        return getString(getOffset(id));
    }

    public static String getLabel(int id) {
        return getText(id);
    }

    /** The glyph indices of text id, without the terminator. */
    public static byte[] getTextBytes(int id) {
        int offset = getOffset(id);
        byte[] text = new byte[lengthOf(GameCanvas.textBytes, offset)];
        System.arraycopy(GameCanvas.textBytes, offset, text, 0, text.length);
        return text;
    }

    /** A message title; -1 gives no title. */
    public static byte[] getMessage(int id) {
        // Any negative id gives an empty title.
        return id < 0 ? new byte[0] : getTextBytes(id);
    }

    /** Text id followed by its terminator. */
    public static byte[] newEntry(int id) {
        byte[] text = getTextBytes(id);
        // The last byte stays 0, the default of a new array, and so terminates the entry.
        byte[] entry = new byte[text.length + 1];
        System.arraycopy(text, 0, entry, 0, text.length);
        return entry;
    }

    /** A typed string as glyph indices, followed by a terminator. */
    public static byte[] encode(String text) {
        // The extra byte stays 0 and acts as the terminator. Callers measure and draw only
        // text.length() glyphs.
        byte[] bytes = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) GameCanvas.charToIndex[text.charAt(i)];
        }
        return bytes;
    }

    public static int lengthOf(byte[] text) {
        return lengthOf(text, 0);
    }

    private static int lengthOf(byte[] text, int offset) {
        int end = offset;
        while (end < text.length && text[end] != 0) {
            end++;
        }
        return end - offset;
    }

    public int lineSpacing() {
        return lineHeight;
    }

    private int glyphWidth(int index) {
        // Indices outside the metrics, including negative bytes, have width 0 and are not drawn.
        return index >= 0 && index < widths.length ? widths[index] : 0;
    }

    private int bytesWidth(byte[] text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += glyphWidth(text[i]);
        }
        return width;
    }

    public int stringWidth(String text) {
        return bytesWidth(encode(text), 0, text.length());
    }

    /** The width of text id. */
    public int charWidth(int id) {
        byte[] text = getTextBytes(id);
        return bytesWidth(text, 0, text.length);
    }

    public int iconWidth(int id) {
        return charWidth(id);
    }

    /** Draws glyphs from..to with its left edge at x; glyph 0 to 2 leave their space empty. */
    private void drawRange(Graphics g, int x, int y, byte[] text, int from, int to) {
        // clipRect only narrows the clip, so the caller's clip is saved here and put back after
        // every glyph.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        for (int i = from; i < to; i++) {
            int index = text[i];
            int w = glyphWidth(index);
            // Glyphs 0 to 2 still move x on by their width, so a space leaves a gap.
            if (index > 2 && w > 0 && sheet != null) {
                g.clipRect(x, y, w, height);
                // The whole sheet is drawn shifted left by the glyph's offset, and the clip above
                // lets only that glyph's cell show.
                g.drawImage(sheet, x - sheetX[index], y, Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += w;
        }
    }

    private void drawLine(Graphics g, int x, int y, byte[] text, int from, int to, boolean centred) {
        drawRange(g, centred ? x - (bytesWidth(text, from, to) >> 1) : x, y, text, from, to);
    }

    private void drawCentred(Graphics g, int x, int y, byte[] text) {
        drawLine(g, x, y, text, 0, lengthOf(text), true);
    }

    /** Text id centred on x. */
    public void draw(Graphics g, int x, int y, int id) {
        drawCentred(g, x, y, getTextBytes(id));
    }

    public void drawGlyph(Graphics g, int x, int y, int id) {
        draw(g, x, y, id);
    }

    public void drawText(Graphics g, int x, int y, int id) {
        draw(g, x, y, id);
    }

    public void drawText(Graphics g, int x, int y, byte[] text) {
        drawCentred(g, x, y, text);
    }

    public void drawBytes(Graphics g, int x, int y, byte[] text) {
        drawCentred(g, x, y, text);
    }

    public void drawText(Graphics g, int x, int y, StringBuffer text) {
        drawCentred(g, x, y, encode(text.toString()));
    }

    public void drawLabel(Graphics g, int x, int y, String text) {
        drawCentred(g, x, y, encode(text));
    }

    public void drawCenteredString(Graphics g, int x, int y, String text) {
        drawCentred(g, x, y, encode(text));
    }

    /** Text id with its left edge at x. */
    public void drawSymbol(Graphics g, int x, int y, int id) {
        byte[] text = getTextBytes(id);
        drawRange(g, x, y, text, 0, text.length);
    }

    public void drawIcon(Graphics g, int x, int y, int id) {
        drawSymbol(g, x, y, id);
    }

    /** A string with its left edge at x. */
    public void drawText(Graphics g, int x, int y, String text) {
        drawRange(g, x, y, encode(text), 0, text.length());
    }

    public void drawString(Graphics g, int x, int y, String text) {
        drawText(g, x, y, text);
    }

    /** Lines firstLine to firstLine + maxLines - 1 of text id, split at its newline glyphs. */
    public void drawFrame(Graphics g, int x, int y, int maxLines, int id, int firstLine, boolean centred,
            int lineStep) {
        byte[] text = getTextBytes(id);
        int line = 0, start = 0;
        // Going on to i == text.length draws the last line, which has no newline after it. The
        // loop stops once maxLines lines are drawn.
        for (int i = 0; i <= text.length && line < firstLine + maxLines; i++) {
            if (i == text.length || text[i] == 1) {
                // Lines before firstLine are skipped and take no vertical space.
                if (line >= firstLine) {
                    drawLine(g, x, y, text, start, i, centred);
                    y += lineStep;
                }
                line++;
                start = i + 1;
            }
        }
    }

    public void drawRow(Graphics g, int x, int y, int maxLines, int id, int firstLine, boolean centred,
            int lineStep) {
        drawFrame(g, x, y, maxLines, id, firstLine, centred, lineStep);
    }

    /** The lines of text broken at newlines and between words so that each fits width. */
    private Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets the text after the last newline form a line. Empty text gives one empty
        // line, and a trailing newline gives an empty last line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            int lineStart = start;
            while (stringWidth(text.substring(lineStart, end)) > width) {
                int cut = end;
                // Walks back to the last space whose preceding text fits width.
                while (cut > lineStart && (text.charAt(cut - 1) != ' '
                        || stringWidth(text.substring(lineStart, cut - 1)) > width)) {
                    cut--;
                }
                // With no such space, the rest of the paragraph stays as one line wider than
                // width.
                if (cut == lineStart) break;
                // The space at cut - 1 is dropped, and the next line starts after it.
                lines.addElement(text.substring(lineStart, cut - 1));
                lineStart = cut;
            }
            lines.addElement(text.substring(lineStart, end));
            start = end + 1;
        }
        return lines;
    }

    public int wrapLineCount(String text, int width) {
        return wrap(text, width).size();
    }

    /** Lines firstLine to firstLine + lineCount - 1 of the wrapped text, left edge at x (anchor -1). */
    public void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int firstLine,
            int lineCount) {
        Vector lines = wrap(text, width);
        for (int i = firstLine; i < lines.size() && i < firstLine + lineCount; i++) {
            drawText(g, x, y, (String) lines.elementAt(i));
            y += lineSpacing();
        }
    }

    /** The decimal digits of value as glyph indices from offset, then a terminator; returns the count. */
    public int toDigits(int value, byte[] buffer, int offset) {
        // encode adds the terminator, and it is copied too. For -42 this writes four bytes and
        // returns 3, so buffer needs room for the digits plus one.
        byte[] digits = encode(String.valueOf(value));
        System.arraycopy(digits, 0, buffer, offset, digits.length);
        return digits.length - 1;
    }
}
