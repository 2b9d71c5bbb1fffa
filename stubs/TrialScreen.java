// Stand-in for the upsell screen (the trial / "buy the full version" purchase prompt of the phone's billing service),
// which cannot be had. It always answers unpaid: one page saying buying is not available here, dismissed with OK.
import javax.microedition.lcdui.Graphics;

public class TrialScreen implements Screen {

    private static boolean paid;
    private boolean done;

    // For tests only.
    public static void setPaid(boolean value) {
        paid = value;
    }

    public boolean isActive(int key) {
        return !paid && key >= 2 && key <= 4;
    }

    public String getTitle() {
        return paid ? null : "Full version";
    }

    public int update(int ms) {
        if (done) {
            done = false;
            return 1;
        }
        Platform.addSoftKey(1, 0);
        return 0;
    }

    public void onKey(int k0, int k1) {
        if (k1 == 3 && k0 == 1 || k1 == 0 && Platform.keyToAction(k0) == 53) {
            done = true;
        }
    }

    public void paint(Graphics g) {
        BitmapFont font = DCTuxedo.textFonts[0];
        int w = Platform.getWidth();
        int lh = font.getLineHeight() + 2;
        String[] lines = Form2.wrapText("This is the trial version of Tuxedo.\\nBuying the full version is not available here.", font, w - 20);
        int y = Platform.getHeight() - lines.length * lh >> 1;
        g.setColor(0);
        font.drawString(g, getTitle(), w >> 1, y - 2 * lh, 17);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], w >> 1, y + i * lh, 17);
        }
    }

    public void setBounds(int width, int height) {
    }

    public void onCommand(int key) {
    }
}
