import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen contract: callers configure it with setLayout, setTitle, addImageItem, setSoftKey
 * and setSize, activate it, then call update each frame until it returns an array holding the
 * pressed key at position 1.
 */
public interface MenuWidget {
	
	void setLayout(int mode, int rows, int flags);
	void setSize(int width, int height);
	void activate();
	void setSoftKey(int softKeyId, int slot);
	void setTitle(String text, Image image, int newRow);
	void addImageItem(int row, int kind, String text, Image[] images, int command);
	void addFullItem(int row, int kind, String text, String title, Image[] images, int rowIndex, int command);
	void paint(Graphics g, int x, int y);
	String getLabel(int row);
	int[] update(int ms);
	void onKey(int key, int type);
	void select(int row);
	void setSelected(int row);
	int count();
	
}
