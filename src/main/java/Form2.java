/*
 * Lays out rows of text, images, sprites, sliders or options under an optional title, moves a
 * cursor or scrolls on keys, and reports results through a static latch. setLayout must come first
 * because it sizes every per-row array; rows are added next, then activate. onKey sets pendingKey,
 * and update consumes it once, returning {0, soft key id} or {1, command of the selected row}.
 * draw measures every row using wrapped lines cached for the current width, fits the gap, keeps
 * the cursor in view and paints. Fonts and row marks come from static defaults that every instance
 * shares.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu/page widget. Mode 0 = menu of selectable rows with a cursor, 1 = text page.
 * Layout flags: 1 = rows centred horizontally (setAlign overrides), 2 = content centred vertically.
 */
public class Form2 implements MenuWidget {
    /** Latched key: 0 none, -1 fire (or a changed slider/option), else the soft key id. */
    public static int pendingKey;

    private static BitmapFont defTitle, defItem, defSelected;
    private static Sprite normalMark, selectedMark;

    /** Colour behind the selected row. */
    public int backColor = 16777215;
    /** The row gap shrinks so that the rows fit the bounds. */
    public boolean compact;

    /**
     * Copied from the static defaults when the form is built; a later setDefaultFonts leaves
     * existing forms unchanged.
     */
    private BitmapFont titleFont = defTitle, itemFont = defItem, selFont = defSelected;
    private int mode, flags, align, style = 1, pad = 4, gap = 2;
    private int x, y, width, height;
    private int leftKey = -1, rightKey = -1;
    /**
     * cur is -1 when no row is selectable. wrapW is the width the cached lines were wrapped for;
     * -1 forces a rewrap on the next draw.
     */
    private int cur = -1, scroll, maxScroll, tick, wrapW = -1;
    private String title;
    private Image titleImage;
    // rows: type 0 empty, 1 text/images, 2 sprite, 3 slider, 4 option
    private int[] type, cmd, val, min, max;
    /**
     * True only for rows added with kind 0 while in menu mode (sliders and options included). The
     * cursor visits only these rows, and only these get marks and padding.
     */
    private boolean[] sel;
    private String[] text;
    private String[][] opts, lines;
    private Image[][] imgs;
    private Sprite[] icon;

    public static void setDefaultFonts(BitmapFont title, BitmapFont item, BitmapFont selected) {
        defTitle = title;
        defItem = item;
        defSelected = selected;
    }

    public static void bindSprites(Sprite normal, Sprite selected) {
        normalMark = normal;
        selectedMark = selected;
    }

    /**
     * Reallocates every row array, so all existing rows are dropped.
     */
    public void setLayout(int mode, int rows, int flags) {
        this.mode = mode;
        this.flags = flags;
        // Flag 1 sets centred alignment (2); setAlign can change it afterwards.
        align = (flags & 1) != 0 ? 2 : 0;
        type = new int[rows];
        cmd = new int[rows];
        val = new int[rows];
        min = new int[rows];
        max = new int[rows];
        sel = new boolean[rows];
        text = new String[rows];
        opts = new String[rows][];
        lines = new String[rows][];
        imgs = new Image[rows][];
        icon = new Sprite[rows];
    }

    public void setTitle(String text, Image image, int newRow) {
        title = text;
        titleImage = image;
        // Resetting tick restarts the title ticker from its first position.
        tick = 0;
    }

    private void setRow(int row, int t, int kind, String s, Sprite ic, int command) {
        // A negative kind makes the row empty (type 0), and empty rows are skipped by layout,
        // drawing and count.
        type[row] = kind < 0 ? 0 : t;
        sel[row] = kind == 0 && mode == 0;
        text[row] = s;
        icon[row] = ic;
        cmd[row] = command;
        imgs[row] = null;
        // Clearing the cached lines makes the next draw wrap the new text.
        lines[row] = null;
    }

    public void addImageItem(int row, int kind, String text, Image[] images, int command) {
        setRow(row, 1, kind, text, null, command);
        imgs[row] = images;
    }

    public void addFullItem(int row, int kind, String text, String title, Image[] images, int rowIndex, int command) {
        // The title is joined to the text with the two-character separator that wrapText breaks
        // on, so it becomes its own line.
        addImageItem(row, kind, title == null ? text : title + "\\n" + text, images, command);
    }

    public void addSpriteItem(int row, int kind, String text, Sprite icon, int command) {
        setRow(row, 2, kind, text, icon, command);
    }

    public void addSliderItem(int row, String text, Sprite icon, int lo, int hi, int command) {
        setRow(row, 3, 0, text, icon, command);
        min[row] = lo;
        max[row] = hi;
    }

    public void addOptionItem(int row, String text, Sprite icon, String[] options, Image[] optionImages, int command) {
        setRow(row, 4, 0, text, icon, command);
        opts[row] = options;
        min[row] = 0;
        // An option's value indexes options, so it ranges from 0 to length - 1.
        max[row] = options.length - 1;
    }

    public void setSoftKey(int softKeyId, int slot) {
        if (slot == 0) {
            leftKey = softKeyId;
        } else {
            rightKey = softKeyId;
        }
    }

    /**
     * Replaces the platform soft keys with this form's, then clears the latch and scroll, so stale
     * input from another form is not reported.
     */
    public void activate() {
        Platform.clearSoftKeys();
        if (leftKey >= 0)
            Platform.addSoftKey(leftKey, 0);
        if (rightKey >= 0)
            Platform.addSoftKey(rightKey, 0);
        pendingKey = 0;
        scroll = 0;
    }

    public void onKey(int k0, int k1) {
        // A soft key with a nonzero id is latched as is. A soft key with id 0 falls through and
        // acts as fire (53). Releases and other kinds are ignored.
        if (k1 == 3 && k0 != 0) {
            pendingKey = k0;
            return;
        }
        if (k1 != 0 && k1 != 3)
            return;
        int a = k1 == 3 ? 53 : Platform.keyToAction(k0); // soft key 0 ("Select") = fire
        int c = getSelected();
        if (a == 50 || a == 56) {
            int d = a == 50 ? -1 : 1;
            // With no selectable row, the content scrolls by one item line, clamped to the
            // maxScroll of the last draw.
            if (c < 0) {
                scroll = Math.max(0, Math.min(maxScroll, scroll + d * itemFont.getLineHeight()));
            } else {
                // Wraps around and ends because c is itself selectable. For example, with 5 rows,
                // c 0 and d -1, the next index is (0 - 1 + 5) % 5 = 4.
                do {
                    c = (c + d + type.length) % type.length;
                } while (!sel[c]);
                cur = c;
            }
        } else if ((a == 52 || a == 54) && c >= 0 && type[c] >= 3) {
            change(c, a == 52 ? -1 : 1);
        } else if (a == 53) {
            // Fire advances an option by one step; it latches -1 for every row type.
            if (c >= 0 && type[c] == 4)
                change(c, 1);
            pendingKey = -1;
        }
    }

    private void change(int row, int d) {
        // Options wrap around: with max 2, value 2 plus 1 gives (3 + 3) % 3 = 0. Sliders do not
        // wrap; a step past min or max is ignored. Only a real change latches -1.
        int v = val[row] + d;
        if (type[row] == 4)
            v = (v + max[row] + 1) % (max[row] + 1);
        if (v >= min[row] && v <= max[row] && v != val[row]) {
            val[row] = v;
            pendingKey = -1;
        }
    }

    /**
     * Advances the ticker clock even when nothing is latched.
     */
    public int[] update(int ms) {
        tick += ms;
        int k = pendingKey;
        if (k == 0)
            return null;
        // Clearing the latch here means each key press yields exactly one result.
        pendingKey = 0;
        if (k > 0)
            return new int[] { 0, k };
        int c = getSelected();
        if (c >= 0)
            return new int[] { 1, cmd[c] };
        // Fire with no selectable row falls back to the left soft key, or to nothing if none is
        // set.
        return leftKey >= 0 ? new int[] { 0, leftKey } : null;
    }

    public int getSelected() {
        // Revalidates cur, so a cursor left on a row that was emptied or made unselectable moves
        // to the first selectable row.
        setSelected(cur);
        return cur;
    }

    public void setSelected(int row) {
        cur = row;
        if (row < 0 || row >= sel.length || !sel[row]) {
            cur = -1;
            // Scans from the bottom, so the last assignment is the lowest selectable index. cur
            // stays -1 if no row is selectable.
            for (int i = sel.length - 1; i >= 0; i--) {
                if (sel[i])
                    cur = i;
            }
        }
    }

    public void select(int row) {
        setSelected(row);
    }

    public String getLabel(int row) {
        return text[row];
    }

    /**
     * Counts every non-empty row, selectable or not.
     */
    public int count() {
        int n = 0;
        for (int i = 0; i < type.length; i++) {
            if (type[i] != 0)
                n++;
        }
        return n;
    }

    public int getValue(int row) {
        return val[row];
    }

    /**
     * Not range-checked; for an option row the value is later used as an index into its options.
     */
    public void setItemValue(int row, int v) {
        val[row] = v;
    }

    public void setFonts(BitmapFont title, BitmapFont item, BitmapFont selected) {
        if (title != null)
            titleFont = title;
        if (item != null)
            itemFont = item;
        if (selected != null)
            selFont = selected;
        // New fonts change character widths, so the cached wraps are invalidated.
        wrapW = -1;
    }

    public void setPadding(int p) {
        pad = p;
    }

    /** which 0 = side margin, 1 = gap between rows. */
    public void setPadding(int v, int which) {
        if (which == 0) {
            pad = v;
        } else {
            gap = v;
        }
    }

    /** 0 left, 2 centred. */
    public void setAlign(int a) {
        align = a;
    }

    /** 0 = plain highlight, else also the bound row sprites. */
    public void setStyle(int s) {
        style = s;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A whole screen at x, y: background, then the content above the soft-key bar. */
    public void paint(Graphics g, int x, int y) {
        // Ten gradient bands fill the whole height, while rows stop above the soft-key footer.
        fillGradient(g, x, y, width, height, 16746538, 16774535, 10);
        draw(g, x, y, width, height - Platform.getFooterHeight());
    }

    /** The content inside the bounds. */
    public void paint(Graphics g) {
        draw(g, x, y, width, height);
    }

    private void draw(Graphics g, int x, int y, int w, int h) {
        // Saved because clipRect only narrows the clip; it is restored after the title and after
        // the rows.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // Margin m = pad + 4 on each side. With width 176 and pad 4, m is 8, so left is x + 8 and
        // iw is 160.
        int m = pad + 4;
        int left = x + m;
        int iw = w - (m << 1);
        int top = y + 4;
        g.setColor(0);
        if (titleImage != null) {
            g.drawImage(titleImage, x + (w >> 1), top, Graphics.TOP | Graphics.HCENTER);
            top += titleImage.getHeight() + 2;
        }
        if (title != null) {
            int lh = titleFont.getLineHeight();
            int tw = titleFont.stringWidth(title);
            int tx = x + ((w - tw) >> 1);
            if (tw > iw) { // too wide: ticker
                // The ticker moves 1 px per 20 ms over a cycle of tw + iw. With tw 200 and iw 160,
                // p 100 gives left - 100 (scrolling out on the left). p 250 gives left + 160 + 200
                // - 250 = left + 110 (coming in from the right).
                int p = (tick / 20) % (tw + iw);
                tx = p < tw ? left - p : left + iw + tw - p;
            }
            g.clipRect(left, top, iw, lh);
            titleFont.drawString(g, title, tx, top, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
            top += lh + 4;
        }
        int n = type.length;
        // Width of the wider mark plus 2, reserved only on selectable rows. Binding a normal mark
        // also requires a selected mark.
        int mark = style != 0 && normalMark != null ? Math.max(normalMark.getWidth(), selectedMark.getWidth()) + 2 : 0;
        if (wrapW != iw) {
            lines = new String[n][];
            wrapW = iw;
        }
        int[] rh = new int[n];
        int total = 0;
        int count = 0;
        for (int r = 0; r < n; r++) {
            if (type[r] != 0) {
                rh[r] = rowHeight(r, iw - (sel[r] ? mark : 0));
                total += rh[r];
                count++;
            }
        }
        // Height left for rows below the title, keeping a 4 px bottom margin.
        int view = y + h - 4 - top;
        int gp = gap;
        // With compact set, the gap shrinks to fit. For example, view 100, rows totalling 97 and 4
        // rows with gap 2 give 103 > 100, so gp = (100 - 97) / 3 = 1. It never goes below 0.
        if (compact && count > 1 && total + gap * (count - 1) > view)
            gp = Math.max(0, (view - total) / (count - 1));
        if (count > 0)
            total += gp * (count - 1);
        // Centres content vertically only with flag 2 and only when it is shorter than the view.
        int oy = (flags & 2) != 0 && total < view ? (view - total) >> 1 : 0;
        maxScroll = Math.max(0, total - view);
        int c = getSelected();
        // rowTop sums the heights and gaps of the non-empty rows above. scroll moves only as far
        // as needed to show the selected row in full.
        if (c >= 0) { // keep the cursor in view
            int rowTop = 0;
            for (int r = 0; r < c; r++) {
                if (type[r] != 0)
                    rowTop += rh[r] + gp;
            }
            if (rowTop < scroll)
                scroll = rowTop;
            if (rowTop + rh[c] > scroll + view)
                scroll = rowTop + rh[c] - view;
        }
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        g.clipRect(x, top, w, view);
        int ry = top + oy - scroll;
        for (int r = 0; r < n; r++) {
            if (type[r] != 0) {
                drawRow(g, r, left, ry, iw, rh[r], sel[r] ? mark : 0, r == c);
                ry += rh[r] + gp;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // The arrows sit in the right margin and show which directions still have hidden content.
        if (maxScroll > 0) {
            int ax = x + w - (m >> 1);
            int bottom = top + view;
            g.setColor(0);
            if (scroll > 0)
                g.fillTriangle(ax - 3, top + 4, ax + 3, top + 4, ax, top);
            if (scroll < maxScroll)
                g.fillTriangle(ax - 3, bottom - 4, ax + 3, bottom - 4, ax, bottom);
        }
    }

    /**
     * Narrows the wrap width exactly as drawRow does: the icon plus 4, then a third for a slider
     * or option value. Height is the tallest image plus the text lines, at least the icon's
     * height. Selectable rows are at least one line and get 4 more px.
     */
    private int rowHeight(int r, int w) {
        int lh = itemFont.getLineHeight();
        int h = 0;
        if (imgs[r] != null) {
            for (int i = 0; i < imgs[r].length; i++) {
                if (imgs[r][i] != null)
                    h = Math.max(h, imgs[r][i].getHeight());
            }
        }
        if (icon[r] != null)
            w -= icon[r].getWidth() + 4;
        if (type[r] >= 3)
            w -= w / 3;
        if (text[r] != null) {
            if (lines[r] == null)
                lines[r] = wrapText(text[r], itemFont, w);
            h += lines[r].length * lh;
        }
        if (icon[r] != null)
            h = Math.max(h, icon[r].getHeight());
        return sel[r] ? Math.max(h, lh) + 4 : h;
    }

    private void drawRow(Graphics g, int r, int lx, int ry, int w, int h, int mark, boolean selected) {
        BitmapFont f = selected ? selFont : itemFont;
        // Line height comes from the item font even for the selected row, so drawing matches
        // rowHeight's measurement.
        int lh = itemFont.getLineHeight();
        int cy = ry + (h >> 1);
        if (selected) {
            g.setColor(backColor);
            // The highlight extends 2 px past the row on each side.
            g.fillRect(lx - 2, ry, w + 4, h);
        }
        g.setColor(0);
        if (mark > 0) {
            (selected ? selectedMark : normalMark).draw(g, lx + (mark >> 1), cy);
            lx += mark;
            w -= mark;
        }
        if (icon[r] != null) {
            int iw = icon[r].getWidth();
            icon[r].draw(g, lx + (iw >> 1), cy);
            lx += iw + 4;
            w -= iw + 4;
        }
        if (type[r] >= 3) {
            // The value takes the right third of the row. A slider fill with vw 60, range 0 to 10
            // and value 5 is 56 * 5 / 10 = 28 px.
            int vw = w / 3;
            w -= vw;
            int vx = lx + w;
            if (type[r] == 3) {
                g.drawRect(vx, cy - 4, vw - 1, 8);
                // Skipped when max equals min, so the division never has a zero divisor.
                if (max[r] > min[r])
                    g.fillRect(vx + 2, cy - 2, (vw - 4) * (val[r] - min[r]) / (max[r] - min[r]), 5);
            } else {
                f.drawString(g, opts[r][val[r]], vx + vw, cy - (lh >> 1), Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Selectable rows start 2 px down, half of the 4 px that rowHeight adds.
        int ty = ry + (sel[r] ? 2 : 0);
        if (imgs[r] != null) {
            int sum = 0;
            int ih = 0;
            for (int i = 0; i < imgs[r].length; i++) {
                if (imgs[r][i] != null) {
                    sum += imgs[r][i].getWidth();
                    ih = Math.max(ih, imgs[r][i].getHeight());
                }
            }
            // Images are centred as one strip, and text starts below the tallest of them.
            int ix = lx + ((w - sum) >> 1);
            for (int i = 0; i < imgs[r].length; i++) {
                if (imgs[r][i] != null) {
                    g.drawImage(imgs[r][i], ix, ty, Graphics.TOP | Graphics.LEFT);
                    ix += imgs[r][i].getWidth();
                }
            }
            ty += ih;
        } else if (lines[r] != null) {
            // Rows with text but no images centre their lines vertically on the row's middle.
            ty = cy - (lines[r].length * lh >> 1);
        }
        if (lines[r] != null) {
            for (int i = 0; i < lines[r].length; i++) {
                if (align == 2) {
                    f.drawString(g, lines[r][i], lx + (w >> 1), ty, Graphics.TOP | Graphics.HCENTER);
                } else {
                    f.drawString(g, lines[r][i], lx, ty, Graphics.TOP | Graphics.LEFT);
                }
                ty += lh;
            }
        }
    }

    /** Wraps text to width; the two characters backslash-n break a line. */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector out = new Vector();
        int len = text.length();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            if (end == -1)
                end = len;
            while (true) {
                int i = start;
                int w = 0;
                int space = -1;
                // w includes the character that overflows, so i stops at the first character that
                // makes the line too wide.
                while (i < end && (w += font.charWidth(text.charAt(i))) <= width) {
                    if (text.charAt(i) == ' ')
                        space = i;
                    i++;
                }
                if (i >= end) {
                    out.addElement(text.substring(start, end));
                    break;
                }
                // Breaks at the last space only when the overflowing character is not itself a
                // space and that space lies beyond the line start.
                if (text.charAt(i) != ' ' && space > start) {
                    i = space;
                } else if (i == start) {
                    i++;
                }
                out.addElement(text.substring(start, i));
                // Skips just one space at the break; any further spaces begin the next line.
                start = i < end && text.charAt(i) == ' ' ? i + 1 : i;
                if (start >= end)
                    break;
            }
            if (end >= len)
                break;
            // Steps over both characters of the separator.
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Vertical gradient from c1 (top) to c2 (bottom) in the given number of bands. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int bands) {
        // Dividing by bands - 1 makes the last band exactly c2. With 10 bands, band i gets c1 +
        // (c2 - c1) * i / 9 per channel.
        int d = bands > 1 ? bands - 1 : 1;
        for (int i = 0; i < bands; i++) {
            int y0 = y + h * i / bands;
            int y1 = y + h * (i + 1) / bands;
            g.setColor(mix(c1, c2, 16, i, d) | mix(c1, c2, 8, i, d) | mix(c1, c2, 0, i, d));
            g.fillRect(x, y0, w, y1 - y0);
        }
    }

    /**
     * Interpolates one 8-bit channel and shifts it back into place. Integer division rounds each
     * step toward zero.
     */
    private static int mix(int c1, int c2, int shift, int i, int d) {
        int a = c1 >> shift & 255;
        int b = c2 >> shift & 255;
        return a + (b - a) * i / d << shift;
    }
}
