/*
 * Keeps the five highest totals. The constructor loads them from record store "hs" as a run of
 * ints, and record writes the whole table back there whenever a value gets a place. update returns
 * 1 once onKey has seen soft key 5 with k1 equal to 3, and returns 0 until then. paint lists the
 * five places and draws "-" where no score is held yet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Leaderboard {

    private static final int SIZE = 5;
    private int[] scores = new int[SIZE];
    private int count;
    private boolean leave;

    public Leaderboard() {
        byte[] data = Platform.loadRecord("hs");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // The int count is the length shifted right by two, so 12 bytes give 3 scores, and
                // count ends as the number of ints read.
                for (; count < data.length >> 2; count++) {
                    scores[count] = in.readInt();
                }
            } catch (IOException e) {
            }
        }
    }

    public String getSummary() {
        return BaseCanvas.getInstance().getLabelTable()[0][0];
    }

    public void reset(int board) {
        leave = false;
        Platform.addSoftKey(5, 0);
    }

    public int update(int ms) {
        return leave ? 1 : 0;
    }

    public void onKey(int k0, int k1) {
        if (k1 == 3 && k0 == 5) {
            leave = true;
        }
    }

    public void paint(Graphics g) {
        BitmapFont font = DCTuxedo.textFonts[0];
        int w = Platform.getWidth();
        int lh = font.getLineHeight() + 4;
        int y = Platform.getHeight() / 6;
        g.setColor(0);
        font.drawString(g, getSummary(), w >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += lh;
        for (int i = 0; i < SIZE; i++) {
            y += lh;
            // Place numbers sit at a quarter of the width and scores end at three quarters.
            font.drawString(g, (i + 1) + ".", w >> 2, y, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, i < count ? BaseCanvas.getInstance().formatNumber(0, 0, scores[i]) : "-", w - (w >> 2), y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Board 0 is the kept total table; a single game's score (board -1) is not kept.
    public void record(int board, int[] values, String name) {
        if (board != 0) {
            return;
        }
        int i = count;
        // Walks up from the end past lower scores; ties keep the older entry above. With {90, 50}
        // and value 60, i goes from 2 to 1.
        while (i > 0 && scores[i - 1] < values[0]) {
            i--;
        }
        // Only reached when the table is full and the value beats none of it.
        if (i == SIZE) {
            return;
        }
        // Shifts entries down one from i, dropping the lowest when full.
        System.arraycopy(scores, i, scores, i + 1, SIZE - 1 - i);
        scores[i] = values[0];
        if (count < SIZE) {
            count++;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            for (i = 0; i < count; i++) {
                dos.writeInt(scores[i]);
            }
        } catch (IOException e) {
        }
        Platform.saveRecord("hs", bos.toByteArray());
    }
}
