import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface MenuWidget {
	
	void setLayout(int textHeight, int rows, int flags);
	void setSize(int width, int height);
	void activate();
	void setItemFlag(int index, int flag);
	void addItem(String text, Image image, int newRow);
	void addImageItem(int rows, int columns, String text, Image[] images, int flags);
	void addFullItem(int rows, int columns, String text, String title, Image[] images, int rowIndex, int flags);
	void paint(Graphics g, int x, int y);
	String getLabel(int key);
	int[] update(int key);
	void onKey(int x, int y);
	void select(int key);
	void setSelected(int index);
	int count();
	
}
