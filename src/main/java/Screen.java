import javax.microedition.lcdui.Graphics;

public interface Screen {
	
	boolean isActive(int key);
	int getCode(int key);
	void paint(Graphics g);
	void setBounds(int width, int height);
	void onCommand(int key);
	String getTitle();
	
}
