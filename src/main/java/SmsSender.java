/*
 * Walks the user through sending one text message, as a state machine driven by update each frame.
 * State 0 asks for confirmation, 1 shows a phone-number form, 2 sends, 3 and 4 report success or
 * failure, 5 reports an empty number and -1 marks a cancel. Each state other than 1 shows the menu
 * screen at its own index. update returns 1 after a confirmed send and 2 on decline, failure or
 * cancel, and reset then clears everything.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements CommandListener, Runnable {

	private static MenuWidget[] screens;
	private static MenuWidget current;

	private static String phone;

	private static String message;

	private static String title;

	private static int state = 0;

	private static Form form;
	private static TextField phoneField;
	private static Command sendCommand;
	private static Command cancelCommand;
	private static SmsSender instance;

	private static MessageConnection connection;

	public static void setMessage(String pMessage) {
		message = pMessage;
	}

	public static int update(int ms) {

		BaseCanvas.beginUpdate();

		int ret = 0;

		if (state == -1) {
			reset();
			return 2;
		}

		if (screens == null) {
			initScreens();
		}

		// State changes are noticed here because current still holds the previous state's screen;
		// after sendSms sets 3, the next frame activates the result screen.
		if (current == null || current != screens[state]) {

			if (state == 1) {

				// The form is built only when arriving from another screen. Afterwards current is
				// null and state stays 1 until commandAction runs, so the frames in between do
				// nothing.
				if (current != null) {

					current = null;

					Platform.clearSoftKeys();
					Platform.setActive(false);

					phoneField = new TextField(Platform.getText(199), "", 15,
							TextField.PHONENUMBER);

					form = new Form(Platform.getText(34));

					form.append(phoneField);
					form.append(message);

					sendCommand = new Command(Platform.getText(200), Command.SCREEN, 0);
					cancelCommand = new Command(Platform.getText(60), Command.BACK, 0);

					form.addCommand(sendCommand);
					form.addCommand(cancelCommand);

					if (instance == null) {
						instance = new SmsSender();
					}

					form.setCommandListener(instance);
					BaseCanvas.show(form);

				}

			} else {

				// Entering state 2 first activates the sending screen; the send itself runs on the
				// following frame.
				current = screens[state];
				current.activate();
			}

		} else {

			if (state == 2) {

				try {

					phone = phoneField.getString();

					// An empty number shows screen 5, and its key press returns to the form.
					if (phone == null || phone.equals("")) {
						state = 5;
					} else {

						Platform.prepare();

						sendSms();

					}

				} catch (Exception e) {
				}

			} else {

				int[] b = current.update(ms);

				if (b != null) {

					if (state == 0) {

						// Key 5, the right soft key given to screen 0 in initScreens, declines;
						// any other key opens the form.
						if (b[1] == 5) {
							ret = 2;
						} else {
							state = 1;
						}
					}

					if (state == 3) {
						ret = 1;
					}

					if (state == 4) {
						ret = 2;
					}

					if (state == 5) {
						state = 1;
					}
				}
			}

		}

		if (ret != 0) {
			reset();
		}

		return ret;

	}

	public static void initScreens() {

		// - create title

		if (title == null) {
			title = Platform.getText(194);
		}

		// Screen 1 gets no label or soft keys because the form covers it while state is 1.
		screens = new MenuWidget[ 6];

		String menuTitle = Platform.getText(34);

		for (int i = 0; i < screens.length; i++) {

			String labelText = null;

			int leftCommand = -1;
			int rightCommand = -1;

			if (i == 0) {
				labelText = title;
				leftCommand = 1;
				rightCommand = 5;
			}

			if (i == 2) {
				labelText = Platform.getText(195);
			}

			if (i == 3) {
				labelText = Platform.getText(196);
				leftCommand = 1;
			}

			if (i == 4) {
				labelText = Platform.getText(197);
				leftCommand = 1;
			}

			if (i == 5) {
				labelText = Platform.getText(198);
				leftCommand = 1;
			}

			screens[i] = BaseCanvas.getInstance().createMenu();
			screens[i].setLayout( 1, 1, 0);
			screens[i].setTitle(menuTitle, null, 1);
			screens[i].addImageItem( 0, 1, labelText, null, 0);
			screens[i].setSize(Platform.getWidth(), Platform
					.getHeight());

			if (leftCommand != -1) {
				screens[i].setSoftKey( leftCommand, 0);
			}

			if (rightCommand != -1) {
				screens[i].setSoftKey( rightCommand, 1);
			}

		}

	}

	public static void paint(Graphics g) {
		if (current != null) {
			current.paint(g, 0, 0);
		}
	}

	public static void onKey(int key, int type) {
		if (current != null) {
			current.onKey(key, type);
		}
	}

	/**
	 * message and title are cleared as well, so setMessage must be called again before the next
	 * session.
	 */
	private static void reset() {

		Platform.clearSoftKeys();

		state = 0;
		screens = null;
		current = null;

		message = null;
		title = null;

		sendCommand = null;
		cancelCommand = null;

		form = null;
		phoneField = null;
		instance = null;
	}

	public void commandAction(Command c, Displayable d) {

		// Commands count only while the form is up; setActive(true) hands control back to the
		// canvas.
		if (state == 1) {

			if (c == sendCommand) {
				state = 2;
			} else {
				state = -1;
			}

			Platform.setActive(true);

		}

	}

	public void run() {
	}

	private static void sendSms() {

		try {

			connection = (MessageConnection) Connector.open("sms://" + phone);

			TextMessage m = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

			m.setAddress("sms://" + phone);
			m.setPayloadText(message);

			connection.send(m);

			state = 3;

		} catch (Exception ce) {
			state = 4;
		} finally {

			// Close failures are swallowed, including when open failed and connection is still
			// null.
			try {
				connection.close();
				connection = null;
			} catch (Exception ce) {
			}

		}

	}

}
