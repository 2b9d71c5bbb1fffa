/*
 * Keeps global status-message state. setStatus stores each message in a five-slot ring buffer,
 * makes it the current visible text, stamps its time and echoes it to standard output.
 */
import javax.microedition.lcdui.Font;

public class Config {

	private static String[] messages;
	private static int count;

	private static String text;
	private static String title;

	private static boolean visible;

	private static long startTime;
	private static long timeout;

	private static Font font;
	private static int level;

	static {
		messages = new String[5];
		count = 0;
		text = "";
		title = "";
		visible = false;
		startTime = 0;
		timeout = 1000 * 10;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		level = 0;
	}

	public static void setStatus(String message) {
		// count only grows, so slots are reused in turn: the seventh message, written while count
		// is 6, lands in slot 1.
		messages[count++ % 5] = message;
		text = message;
		startTime = System.currentTimeMillis();
		visible = true;
		System.out.println(message);
	}

}
