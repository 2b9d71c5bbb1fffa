import javax.microedition.lcdui.Graphics;

/**
 * Screen contract driven by per-frame updates, key events and commands, painted within set bounds.
 */
public interface Screen {
	
	boolean isActive(int key);
	int update(int key);
	void onKey(int key, int type);
	void paint(Graphics g);
	void setBounds(int width, int height);
	void onCommand(int key);
	String getTitle();
	
}
