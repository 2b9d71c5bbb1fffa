/*
 * Draws text from glyph cells cut out of an image, using metrics read from a stream, or falls back
 * to the system font when no metrics are loaded. charWidth gives each character's advance, and
 * both stringWidth and drawString are built on it, so measured and drawn widths agree.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyph font drawn from an image. Metrics: s16 line height, s16 glyph count, then per glyph
 * char (u16), s16 x, s16 y (its cell in the image), u8 width. Empty metrics, or no image or stream:
 * the system font draws, in the given colour.
 */
public class BitmapFont {
    /**
     * Non-null only once metrics are loaded; every method branches on it to choose glyph or
     * system-font drawing.
     */
    private Image image;
    private Font font;
    private int color, spacing, height;
    private String chars;
    /**
     * Two entries per glyph: the cell's x at 2i and its y at 2i+1. They are parallel to chars and
     * widths by glyph index.
     */
    private short[] cells;
    private byte[] widths;

    public BitmapFont(Image image, DataInputStream in, Font font, int color, int spacing) throws IOException {
        this.font = font;
        this.color = color;
        this.spacing = spacing;
        height = font.getHeight();
        // With an empty stream, the font stays in fallback mode and the line height stays the
        // system font's.
        if (image != null && in != null && in.available() > 0) {
            this.image = image;
            height = in.readShort();
            int n = in.readShort();
            char[] c = new char[n];
            cells = new short[n * 2];
            widths = new byte[n];
            for (int i = 0; i < n; i++) {
                c[i] = in.readChar();
                cells[i * 2] = in.readShort();
                cells[i * 2 + 1] = in.readShort();
                widths[i] = in.readByte();
            }
            chars = new String(c);
        }
    }

    public int getLineHeight() {
        return height;
    }

    public int charWidth(char c) {
        if (image == null) {
            return font.charWidth(c);
        }
        int i = chars.indexOf(c);
        // Width is read as an unsigned byte (0 to 255). A character missing from the table
        // advances height/3 plus spacing and is drawn as a gap. For example, height 15 and spacing
        // 1 give 6 px.
        return (i < 0 ? height / 3 : widths[i] & 0xff) + spacing;
    }

    public int stringWidth(String s) {
        if (image == null) {
            return font.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** anchor as Graphics.drawString: LEFT/HCENTER/RIGHT with TOP/BASELINE/BOTTOM. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (image == null) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(s, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring shifts left by half the width, rounded down: a width of 41 moves x by 20.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        // BASELINE and BOTTOM both put y at the bottom of the glyph cell, one line height up.
        if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM)) != 0) {
            y -= height;
        }
        for (int i = 0; i < s.length(); i++) {
            int k = chars.indexOf(s.charAt(i));
            if (k >= 0) {
                // In image mode the colour is not applied; glyphs keep the pixels of their cells.
                g.drawRegion(image, cells[k * 2], cells[k * 2 + 1], widths[k] & 0xff, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(s.charAt(i));
        }
    }
}
